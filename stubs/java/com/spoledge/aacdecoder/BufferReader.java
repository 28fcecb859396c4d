/* Stand-in for the Spoledge AAC decoder library (native, not served): reads the stream for Decoder. */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the encoded stream in bulk, up to capacity bytes at a time, on the thread that runs it and
 * a few reads ahead of the Decoder, until the stream ends or closes or stop() is called.
 */
public class BufferReader implements Runnable {

	private final int mCapacity;
	private final InputStream mStream;
	private final BlockingQueue<byte[]> mChunks = new ArrayBlockingQueue<byte[]>(3);
	private volatile boolean mStopped;
	private volatile boolean mEnded;

	public BufferReader(int capacity, InputStream stream) {
		mCapacity = capacity;
		mStream = stream;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[mCapacity];
		try {
			for (int n; !mStopped && (n = mStream.read(buffer)) > 0;) {
				byte[] chunk = Arrays.copyOf(buffer, n);
				while (!mStopped && !mChunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) {
				}
			}
		} catch (IOException | InterruptedException e) {
			// A closed or failed stream ends the data as its end does.
		}
		mEnded = true;
	}

	public void stop() {
		mStopped = true;
	}

	/** What was read, as one stream that ends after the last read. */
	InputStream stream() {
		return new InputStream() {
			private byte[] mChunk = new byte[0];
			private int mPos;

			@Override
			public int read() throws IOException {
				try {
					while (mPos == mChunk.length) {
						boolean ended = mEnded || mStopped;
						byte[] next = ended ? mChunks.poll() : mChunks.poll(100, TimeUnit.MILLISECONDS);
						if (next != null) {
							mChunk = next;
							mPos = 0;
						} else if (ended) {
							return -1;
						}
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				return mChunk[mPos++] & 0xff;
			}
		};
	}
}
