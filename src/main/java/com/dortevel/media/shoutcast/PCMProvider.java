/*
 * Source of 16-bit PCM samples, plus their sample rate and channel count.
 */
package com.dortevel.media.shoutcast;

import java.io.IOException;

interface PCMProvider {
    int getData(short[] buf, int size) throws IOException;
    int getSampleRate();
    int getChannels();
    void close() throws IOException;
}
