/*
 * Decodes an MP3 stream into 16-bit PCM samples for PCMDecoder callers. The constructor decodes
 * the first frame on the calling thread to learn the channel count and sample rate. It then starts
 * a DecoderProc thread that keeps decoding frames and writes their samples as shorts into a
 * RingBuffer. getData reads shorts back out of that buffer through a DataInputStream, so the
 * thread is the producer and the caller is the consumer. close closes the encoded stream and the
 * read side, then joins the thread; any getData after that throws IllegalStateException.
 */
package com.dortevel.media.shoutcast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

class Mp3Decoder extends PCMDecoder {
	// Decoding components
	private final DecoderProc decoderProc;
	private boolean open = false;
	
	private int EXTRA_BUFFER_SIZE = 8192;
	
	Mp3Decoder(final InputStream encodedInputStream, int expectedKBitSecRate, int decodeBufferCapacityMs) throws IOException {
		super("Mp3Decoder", encodedInputStream, expectedKBitSecRate, decodeBufferCapacityMs);
		
		// inputBufferSize comes from PCMDecoder. For example, 128 kbit/s over 5000 ms gives
		// 128*5000/8 = 80000, and any result below 10000 is raised to 10000.
		log("inputBufferSize: " + inputBufferSize, false);
		
		// Set up the decoder
		log("Creating decoder:", false);
		decoderProc = new DecoderProc();
		log("starting decoder:", false);
		// init must run before start, because it creates the streams that run writes to and fills
		// in the format values copied below.
		decoderProc.init();

		// THis is a bit weird - we can't get sample rate without first priming the pump so
		// we prime the pump then get the sample rate... But we can't get sample rate if we
		// close the stream, so we have to keep the stream open and be ready to supply data
		// immediately
		log("decoder started. Parameters from decoder: " + decoderProc.getChannelCount() + " channels, " + decoderProc.getSampleFrequency() + " hz.", false);
		channels = decoderProc.getChannelCount();
		sampleRate = decoderProc.getSampleFrequency();
		
		// Start the decoding process (reads from the encoded stream, decodes, writes into a buffer)
		decoderProc.start();
		
		open = true; 
	}
	
	/**
	 * Reads exactly numShorts samples, one readShort each, so it either returns numShorts or
	 * throws. readShort throws EOFException if the input ends partway through a request.
	 */
	public int getData(short[] data, int numShorts) throws IOException {
		if (!open) throw new IllegalStateException("Decoder is closed.");
		
		log("Getting data from decoder. " + numShorts + " shorts requested.", true);
		
		// Pull data from the decoder worker process buffer
		DataInputStream dis = decoderProc.getDataInputStream();
		for (int i = 0; i < numShorts; ++i) {
			data[i] = dis.readShort();
		}
		
		log("Got data from decoder. " + numShorts + " shorts returned.", true);
		
		return numShorts;
	}
	
	public void close() throws IOException {
		if (open) {
			log("closing...", false);

			log("   closing input stream...", false);
			encodedStream.close();
			
			log("   stopping decoder...", false);
			try { decoderProc.getDataInputStream().close(); } catch( IOException e ) { log("WARNING: error closing decoder proc: ", e); }
			
			log("   waiting for reader...", false);
			try { decoderProc.join(); } catch( Exception e ) { /* squeltch */ }
			log("closed.", false);

			open = false;
		}
	}
	
	private class DecoderProc extends Thread {
		private DataInputStream dis;
		private DataOutputStream dos;
		private RingBuffer ringBuffer = null;
		private int sampleRate = -1;
		private int channels = -1;
		/**
		 * This initializer runs when DecoderProc is constructed, after the PCMDecoder constructor
		 * has already set encodedStream.
		 */
		private final Bitstream bitstream = new Bitstream(encodedStream);
		private final Decoder decoder = new Decoder();
		
		public int getSampleFrequency() { return sampleRate; }
		public int getChannelCount() { return channels; }
		
		private void init() throws IOException
		{
			try {
				// The first frame is only needed for its format, but its samples are still written
				// into the ring buffer so playback does not skip them.
				Header frameHeader = bitstream.readFrame();
				if (frameHeader == null) throw new IOException("Premature end of stream.");
				SampleBuffer output = (SampleBuffer)decoder.decodeFrame(frameHeader, bitstream);
				short[] buffer = output.getBuffer();
				channels = output.getChannelCount();
				sampleRate = output.getSampleFrequency();
				
				// Prime the ring buffer
				ringBuffer = new RingBuffer(inputBufferSize, true);
				dos = new DataOutputStream(new BufferedOutputStream(ringBuffer.getOutputStream(), EXTRA_BUFFER_SIZE));
				dis = new DataInputStream(new BufferedInputStream(ringBuffer.getInputStream(), EXTRA_BUFFER_SIZE));
				// writeShort writes big-endian, which matches readShort in getData.
				for (int i = 0; i < output.getBufferLength(); ++i) dos.writeShort(buffer[i]);
				dos.flush();
				
				bitstream.closeFrame();
			} catch (BitstreamException e) {
				try { if (dos != null) dos.close(); } catch (IOException e1) {}
				throw new IOException("Error decoding stream.");
			} catch (DecoderException e) {
				try { if (dos != null) dos.close(); } catch (IOException e1) {}
				throw new IOException("Error decoding stream.");
			}
		}
		
		public DataInputStream getDataInputStream() { return dis; }
		
		public void run() {
			setPriority(Thread.MAX_PRIORITY);
			try {
				try {
					// Process all the frames in the data stream
					while (true) {
						Header frameHeader = bitstream.readFrame();
						// A null header ends the loop with an IOException, which the outer catch
						// logs as a closed stream.
						if (frameHeader == null) throw new IOException("Premature end of stream.");
						SampleBuffer output = (SampleBuffer)decoder.decodeFrame(frameHeader, bitstream);
						short[] buffer = output.getBuffer();
						for (int i = 0; i < output.getBufferLength(); ++i) dos.writeShort(buffer[i]);
						dos.flush();
						bitstream.closeFrame();
					}
				} catch (BitstreamException e) {
					throw new IOException("Error decoding stream.");
				} catch (DecoderException e) {
					throw new IOException("Error decoding stream.");
				}
			} catch (EOFException e) {
				log("EOF", false);
			} catch (IOException ioe) {
				log("Stream closed.", ioe);
			} finally {
				// Closes the write side on every exit path, including EOF and decode errors, so it
				// is not left open after the thread ends.
				try { dos.close(); } catch (IOException e) {}
			}
		}
	}


}
