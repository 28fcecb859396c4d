package com.dortevel.media.shoutcast;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A very basic decoder for HTTP chunked transfer encoding.
 * 
 * <p>
 * Additionally, this will ignore trailing headers.
 * 
 * <p>
 * Here's a visual aid for how this implementation is used...<br>
 *  <pre>
 * final InputStream inputStream;
 * final Charset charSet;
 * InputStream httpStream = (InputStream)conn.getContent();
 * final byte[] dataBuffer;
 * 
 * if ("chunked".equalsIgnoreCase(conn.getHeaderField("transfer-encoding"))) {
 * 	inputStream = new ChunkedDecoderInputStream(httpStream);
 * } else {
 * 	inputStream = httpStream;
 * }
 * 
 * for (;;) {
 *     int len = inputStream.read(dataBuffer);
 *
 *     if (len == -1) {
 *         break;
 *     }
 *
 *     // Do something with the data.
 * }
 * 
 *  </pre>
 * 
 */
public class ChunkedDecoderInputStream extends InputStream {
	/**
	 * chunkIndex counts bytes already returned from the current chunk. Starting with both at 0
	 * forces the first read to parse a size line. A parsed size of 0 is the last chunk and means
	 * end of stream.
	 */
	private InputStream inputStream;
	private long chunkSize = 0;
	private long chunkIndex = 0;
	private boolean firstTime = true;

	/**
	 * The wrapped stream must be positioned at the first chunk-size line, because the first parse
	 * expects no leading CRLF.
	 */
	public ChunkedDecoderInputStream(final InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public int read() throws IOException {
		int retVal;
		if (chunkIndex < chunkSize) {
			++chunkIndex;
			retVal = inputStream.read();
		} else {
			readChunkSize();
			// After a new nonzero size is read, the call recurses to return the new chunk's first
			// byte.
			retVal = (chunkSize == 0) ? -1 : read();
		}
		return retVal;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int retVal;
		int toRead = length;
		if (chunkIndex == chunkSize) {
			readChunkSize();
		}
		if (chunkSize == 0) {
			retVal = -1;
		} else {
			// Reads are clamped so they never run into the CRLF and size line that follow a chunk.
			// For example, a 0x100 chunk with 250 bytes consumed reads at most 6, even if length
			// is 4096.
			if (toRead > (chunkSize - chunkIndex)) {
				toRead = (int)(chunkSize - chunkIndex);
			}

			retVal = inputStream.read(buffer, offset, toRead);
			if (retVal != -1) {
				chunkIndex += retVal;
			}
		}
		return retVal;
	}
	
	@Override
	public int available() throws IOException {
		// Never reports bytes beyond the current chunk's boundary.
		return (int)Math.min(chunkSize - chunkIndex, inputStream.available());
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	private void readChunkSize() throws IOException {
		// In between every chunk there is a CRLF, but the first time around
		// there isn't, so let's track our first time around.
		if (!firstTime) {
			// Consumes the CRLF that ends the previous chunk's data.
			int cr = inputStream.read();
			int lf = inputStream.read();
			if (cr == -1 || lf == -1) {
				throw new IOException("Unexpected end of stream.");
			}
			if (cr != '\r' && lf != '\n') {
				throw new IOException("Unexpected stream boundary.");
			}
		} else {
			firstTime = false;
		}

		// Limit the chunk "header" to 1k; if it is that big something's
		// wrong here.
		int maxHeaderSize = 1024;

		StringBuilder sb = new StringBuilder();
		int c;
		boolean haveCR = false;
		boolean success = false;
		for (int i = 0; i < maxHeaderSize; ++i) {
			c = inputStream.read();
			if (c == -1) {
				throw new IOException("Unexpected end of stream.");
			}
			sb.append((char) c);
			if (c == '\n' && haveCR) {
				// Successful loop exit, we've read a sane-ish sized header
				sb.setLength(sb.length() - 2);
				success = true;
				break;
			}
			haveCR = (c == '\r');
		}
		if (!success) {
			throw new IOException("Chunk \"header\" too long. Chunked encoded data was garbled.");
		}
		
		// Got the header, clip off any extra parameters, ignore them
		
		String s;
		// Chunk extensions after ';' are dropped. An empty or non-hex size makes Long.parseLong
		// throw NumberFormatException, not IOException.
		int idx = sb.indexOf(";");
		if (idx != -1) {
			s = sb.substring(0, idx);
		} else {
			s = sb.toString();
		}
		
		// Parse from hex
		chunkSize = Long.parseLong(s.trim(), 16);
		chunkIndex = 0;
	}
}
