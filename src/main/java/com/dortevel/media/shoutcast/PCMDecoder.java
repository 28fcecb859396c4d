package com.dortevel.media.shoutcast;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Abstraction that represents a decoder that provides 16-bit PCM data. An implementation of this class wraps an
 * encoded input stream along with an implementation of a Decoder.
 * 
 */
abstract class PCMDecoder implements PCMProvider {
	// TODO: it would be nice if this could be set once for the entire jar
	private boolean DEBUG = false;
	
	public static enum DecoderType { AAC, MP3 };
	protected final InputStream encodedStream;
	/**
	 * Set by subclass constructors after the first frame has been decoded.
	 */
	protected int channels;
	protected int sampleRate;
	protected final int expectedKBitSecRate;
	protected final int decodeBufferCapacityMs;
	/**
	 * Measured in bytes and used to size the input or ring buffer.
	 */
	protected final int inputBufferSize;
	private final String logName;
	
	PCMDecoder(final String logName, final InputStream encodedInputStream, final int expectedKBitSecRate, final int decodeBufferCapacityMs) {
		encodedStream = encodedInputStream;
		this.expectedKBitSecRate = expectedKBitSecRate;
		this.decodeBufferCapacityMs = decodeBufferCapacityMs;
		this.inputBufferSize = computeInputBufferSize(expectedKBitSecRate, decodeBufferCapacityMs);
		this.logName = logName;
	}
	
	public int getChannels() { return channels; }
	public int getSampleRate() { return sampleRate; }
	
	/**
	 * kbit/s × ms gives bits, and dividing by 8 gives bytes. For example, 128 × 2000 / 8 = 32000.
	 * The result is never below 10000. The int product overflows above about 2.1 billion, e.g. 320
	 * × 7,000,000.
	 */
	protected static int computeInputBufferSize(int kbitSec, int durationMs) {
		if (kbitSec <= 0 || durationMs <= 0) throw new IllegalArgumentException();
		return Math.max((kbitSec * durationMs) / 8, 10000);
	}
	
	/**
	 * Debug messages are logged only when DEBUG is set. All other messages always go to info.
	 */
	protected void log(String message, boolean debug) {
		if (debug) {
			if (DEBUG) Log.d(logName, message);
		} else {
			Log.i(logName, message);
		}
	}
	
	protected void log(String message, Exception e) {
		Log.w(logName, message, e);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Errors from close are ignored so finalization still proceeds. Subclass close does
		// nothing once the decoder is already closed.
		try { close(); } catch (Throwable t) {}
		super.finalize();
	}

	@Override
	public abstract void close() throws IOException;

	@Override
	public abstract int getData(short[] data, int numShorts) throws IOException;

}
