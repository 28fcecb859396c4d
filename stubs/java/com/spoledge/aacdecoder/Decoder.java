/* Stand-in for the Spoledge AAC decoder library (native, not served): decodes with JAAD (javasound-aac). */
package com.spoledge.aacdecoder;

import net.sourceforge.jaad.SampleBuffer;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

import java.io.IOException;

/** Decodes the ADTS frames a BufferReader reads into interleaved 16-bit samples. */
public class Decoder {

	/** The stream's channels and sample rate, and how many samples the last decode wrote. */
	public static class Info {
		private int mChannels;
		private int mSampleRate;
		private int mRoundSamples;

		public int getChannels() {
			return mChannels;
		}

		public int getSampleRate() {
			return mSampleRate;
		}

		public int getRoundSamples() {
			return mRoundSamples;
		}
	}

	private final Info mInfo = new Info();
	private final SampleBuffer mFrame = new SampleBuffer();
	private ADTSDemultiplexer mAdts;
	private net.sourceforge.jaad.aac.Decoder mAac;
	/** The last decoded frame, little-endian, and how much of it was handed out. */
	private byte[] mPcm;
	private int mPcmPos;

	public static Decoder create() {
		return new Decoder();
	}

	/** Blocks until the first frame is decoded; its samples come out of the first decode. */
	public Info start(BufferReader reader) {
		mFrame.setBigEndian(false);
		try {
			mAdts = new ADTSDemultiplexer(reader.stream());
			mAac = net.sourceforge.jaad.aac.Decoder.create(mAdts.getDecoderInfo());
			if (!nextFrame()) throw new IOException("No AAC frame in the stream.");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		mInfo.mChannels = mFrame.getChannels();
		mInfo.mSampleRate = mFrame.getSampleRate();
		return mInfo;
	}

	/** Writes up to n samples, fewer only at the end of the stream. */
	public Info decode(short[] data, int n) {
		int count = 0;
		while (count < n && (mPcmPos < mPcm.length || nextFrame())) {
			data[count++] = (short) ((mPcm[mPcmPos] & 0xff) | (mPcm[mPcmPos + 1] << 8));
			mPcmPos += 2;
		}
		mInfo.mRoundSamples = count;
		return mInfo;
	}

	/** Nothing native to free; the BufferReader's stream ends the decoding. */
	public void stop() {
	}

	private boolean nextFrame() {
		try {
			mAac.decodeFrame(mAdts.readNextFrame(), mFrame);
		} catch (IOException e) {
			return false;
		}
		mPcm = mFrame.getData();
		mPcmPos = 0;
		return true;
	}
}
