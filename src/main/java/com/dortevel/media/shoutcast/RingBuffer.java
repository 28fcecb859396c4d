package com.dortevel.media.shoutcast;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RingBuffer {

    private boolean open = true;
    private final byte[] buffer;
    private final boolean dieWhenInputIsEmpty;
    private int readIndex;
    private int writeIndex;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    // The backing array has one slot more than the usable size so that a full
    // buffer can be told apart from an empty one: equal read and write
    // indices always mean the buffer is empty.

    /**
     * Constructs a new ring buffer of the specified <code>size</code>, where
     * a size of <code>size</code> means that up to <code>size</code> elements
     * will fit in the buffer. If <code>dieWhenInputIsEmpty</code> is set to
     * <code>true</code>, then the input stream's single-byte read will stop
     * providing data if the buffer becomes empty. Otherwise, the read will wait
     * until more data is written or another thread calls the stream's
     * <code>close()</code> method.
     *
     */
    public RingBuffer(int size, boolean dieWhenInputIsEmpty) {
        // The backing array gets size + 1 slots, so size counts usable bytes.
        if (size < 2) {
            throw new RuntimeException("Size must be at least 2");
        }

        buffer = new byte[size + 1];
        this.dieWhenInputIsEmpty = dieWhenInputIsEmpty;
        readIndex = 0;
        writeIndex = 0;
        inputStream = new MyInputStream();
        outputStream = new MyOutputStream();
    }

    /**
     * Waits until at least <code>bytes</code> bytes can be read, the timeout
     * in milliseconds has passed (0 waits without limit) or the buffer is
     * closed. Returns the number of readable bytes, or -1 if closed.
     */
    public int waitUntilCanRead(int bytes, long timeout) {
        // All index and open-flag state is guarded by the buffer's monitor, and every change calls
        // notifyAll to wake the other side.
        synchronized (buffer) {
            long start = System.currentTimeMillis();
            while (availableToRead() < bytes && open) {
                try {
                    // With no timeout, the loop only leaves once enough bytes are readable or the
                    // buffer closes; interrupts are ignored.
                    if (timeout == 0) {
                        buffer.wait(0);
                        continue;
                    }
                    // Measured from the start, so wakeups do not stretch the total wait. On
                    // timeout the current count is returned even when it is below bytes.
                    long remaining = start + timeout - System.currentTimeMillis();
                    if (remaining <= 0) {
                        return availableToRead();
                    }
                    buffer.wait(remaining);
                } catch (InterruptedException ie) {
                    // Ignore
                }
            }
            return open ? availableToRead() : -1;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public final int availableToRead() {
        // With 11 slots, write 7 and read 2: 5 writable, so 11 - 5 - 1 = 5 readable.
        return buffer.length - availableToWrite() - 1;
    }

    public final int getBufferSize() {
        return buffer.length - 1;
    }

    private final int availableToWrite() {
        int pointerDiff = writeIndex - readIndex;
        // Wrapped case, 11 slots, write 2 and read 7: -(-5) - 1 = 4 writable, 6 readable.
        return (pointerDiff == 0) ? (buffer.length - 1) :
               ((pointerDiff > 0) ? (buffer.length - (pointerDiff) - 1) : (-pointerDiff) - 1);
    }

    public final int availableToWriteTesting() {
        return availableToWrite();
    }

    private final int availableToWriteContiguous() {
        // Capped at the array end so a single arraycopy can fill it.
        return Math.min(availableToWrite(), buffer.length - writeIndex);
    }

    public final int availableToWriteContiguousTesting() {
        return availableToWriteContiguous();
    }

    private class MyInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            int ret = -1;
            synchronized (buffer) {
                // With dieWhenInputIsEmpty, an empty buffer closes the whole ring. This read
                // returns -1, and writers then get EOFException.
                while (readIndex == writeIndex && open) {
                    if (dieWhenInputIsEmpty) {
                        open = false;
                        buffer.notifyAll();
                    } else {
                        try {
                            buffer.wait(250);
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                }

                if (open) {
                    ret = buffer[readIndex] & 0xff;
                    readIndex++;
                    if (readIndex == buffer.length) {
                        readIndex = 0;
                    }
                    buffer.notifyAll();
                }

            }
            return ret;
        }

        @Override
        public int read(byte[] b, int offset, int length) {
            synchronized (buffer) {
                // The bulk read always waits for data, whatever dieWhenInputIsEmpty is set to.
                while (readIndex == writeIndex && open) {
                    try {
                        buffer.wait(250);
                    } catch (InterruptedException ie) {
                        // Ignore
                    }
                }

                // Once closed, -1 is returned even if unread bytes remain.
                if (open) {
                    // If the write pointer is greater than the read pointer,
                    // then we just have to read everything between the
                    // read pointer and the write pointer; if it's less, then
                    // we can either read to the end of the buffer, or read
                    // to the write pointer, depending on the amount requested.

                    if (writeIndex > readIndex) {
                        if (length > (writeIndex - readIndex)) {
                            length = writeIndex - readIndex;
                        }
                    } else {
                        // Never crosses the array end. A read over the wrap point returns a short
                        // count, and the rest comes on the next call.
                        if (length > (buffer.length - readIndex)) {
                            length = buffer.length - readIndex;
                        }
                    }

                    System.arraycopy(buffer, readIndex, b, offset, length);
                    readIndex += length;

                    if (readIndex == buffer.length) {
                        readIndex = 0;
                    }

                    buffer.notifyAll();
                } else {
                    length = -1;
                }
            }

            return length;
        }

        @Override
        public void close() throws IOException {
            synchronized (buffer) {
                open = false;
                buffer.notifyAll();
            }
        }
    }

    private class MyOutputStream extends OutputStream {

        @Override
        public void write(final int value) throws IOException {
            synchronized (buffer) {
                // A full buffer blocks the writer, polling every 250 ms. Closing makes it throw
                // rather than drop the byte.
                while (availableToWrite() == 0 && open) {
                    try {
                        buffer.wait(250);
                    } catch (InterruptedException ie) {
                        // Ignore
                    }
                }

                if (!open) {
                    throw new EOFException();
                }

                buffer[writeIndex] = (byte) value;
                writeIndex++;

                if (writeIndex == buffer.length) {
                    writeIndex = 0;
                }
                buffer.notifyAll();
            }
        }

        @Override
        public void write(byte[] b, int offset, int length) throws IOException {
            synchronized (buffer) {
                while (length > 0) {

                    // Waiting releases the monitor so the reader can drain.
                    while (availableToWriteContiguous() == 0 && open) {
                        // Wait for the reading thread to free up space
                        try {
                            buffer.wait(250);
                        } catch (InterruptedException ie) {
                            // Ignore
                        }
                    }

                    // On close part of b may already be stored when EOFException is thrown.
                    if (!open) {
                        throw new EOFException();
                    }

                    int write = Math.min(length, availableToWriteContiguous());
                    System.arraycopy(b, offset, buffer, writeIndex, write);
                    writeIndex += write;

                    if (writeIndex == buffer.length) {
                        writeIndex = 0;
                    }

                    length -= write;
                    offset += write;
                    buffer.notifyAll();
                }
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (buffer) {
                // Closing either stream closes the ring for both sides.
                open = false;
                buffer.notifyAll();
            }
        }
    }
}
