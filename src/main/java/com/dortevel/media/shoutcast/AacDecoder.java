package com.dortevel.media.shoutcast;

import com.spoledge.aacdecoder.BufferReader;
import com.spoledge.aacdecoder.Decoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes AAC to PCM. A BufferReader thread reads the encoded stream, and Decoder turns its
 * contents into 16-bit samples in the caller's array.
 */
class AacDecoder extends PCMDecoder {
	// Decoding components
	private final BufferReader bufferReader;
	private Thread readerThread;
	private Decoder decoder;
	private boolean open = false;
	
	AacDecoder(final InputStream encodedInputStream, int expectedKBitSecRate, int decodeBufferCapacityMs) {
		super("AacDecoder", encodedInputStream, expectedKBitSecRate, decodeBufferCapacityMs);
		
		log("inputBufferSize: " + inputBufferSize, false);

		// Set up the reader that reads data from the input stream, and
		// the thread that runs it.
		bufferReader = new BufferReader(inputBufferSize, encodedStream);
		// The reader thread must be running before decoder.start, which pulls from bufferReader to
		// learn channels and sample rate.
		readerThread = new Thread(bufferReader);
		readerThread.setPriority(Thread.MAX_PRIORITY);
		readerThread.start();
		
		// Set up the decoder
		log("Creating decoder:", false);
		decoder = Decoder.create();
		log("starting decoder:", false);
		Decoder.Info info = decoder.start(bufferReader);

		// THis is a bit weird - we can't get sample rate without first priming the pump so
		// we prime the pump then get the sample rate... But we can't get sample rate if we
		// close the stream, so we have to keep the stream open and be ready to supply data
		// immediately
		log("decoder started. Parameters from decoder: " + info.getChannels() + " channels, " + info.getSampleRate() + " hz.", false);
		channels = info.getChannels();
		sampleRate = info.getSampleRate();
		
		open = true; 
	}
	
	public int getData(short[] data, int numShorts) throws IOException {
		if (!open) throw new IllegalStateException("Decoder is closed.");
		
		log("Getting data from decoder. " + numShorts + " shorts requested.", true);
		Decoder.Info info = decoder.decode(data, numShorts);
		log("Got data from decoder. " + info.getRoundSamples() + " shorts returned.", true);
		
		// This can be fewer than numShorts, so callers must use the returned count.
		return info.getRoundSamples();
	}
	
	public void close() throws IOException {
		if (open) {
			log("closing...", false);

			log("   closing input stream...", false);
			// The encoded stream is closed before stopping and joining the reader. join has no
			// timeout, so the reader must be able to finish.
			encodedStream.close();
			
			log("   stopping decoder...", false);
			decoder.stop();
			
			log("   stopping reader...", false);
			bufferReader.stop();
			
			log("   waiting for reader...", false);
			// Failures from join are ignored and open is still cleared, so a second close does
			// nothing.
			try { readerThread.join(); } catch( Exception e ) { /* squeltch */ }
			log("closed.", false);

			open = false;
		}
	}

}
