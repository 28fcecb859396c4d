/*
 * Opens an HTTP or HTTPS audio stream, following redirects, and reads the response header one byte
 * at a time to learn the content type, bitrate, sample rate and channels. It then starts a thread
 * that copies the body into a RingBuffer sized from that bitrate. Consumers read the ring buffer's
 * input stream while the thread writes its output stream. When the socket ends or fails, the
 * thread calls close, which shuts both ends and the socket. The header getters already hold their
 * values once the constructor returns, because the header is parsed before the buffer exists.
 */
package com.dortevel.media.shoutcast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ShoutcastSocketReader {

  private final boolean DEBUG = false;

  private static final int MAX_REDIRECT = 3;
  private static final String CRLF = "\r\n";
  
  private Socket socket = null;
  /**
   * contentType stays null, and bitRate, sampleRate and channels stay -1, unless the header
   * supplies them; kBitPerSec keeps 64 unless icy-br or ice-bitrate overrides it.
   */
  private String contentType = null;
  private int bitRate = -1;
  private int kBitPerSec = 64;
  private int sampleRate = -1;
  private int channels = -1;
  /**
   * True only while the response header is being read; the debug wrapper echoes bytes only while
   * it is set.
   */
  private boolean inHeader = false; 
  
  private final RingBuffer ringBuffer;
  private InputStream pis;
  private OutputStream pos;
  
  ShoutcastSocketReader(float maxBufferSizeInSeconds, URI uri) 
      throws UnknownHostException, IOException {
    boolean success = false;
    try {
      final SocketAndInput si = openRedirectedConnection(uri, 0);
      this.socket = si.socket;

      // We assume the bitrate is 64kbit/sec, until the stream tells
      // us otherwise. This is OK because making the buffer too big is
      // just a very small amount of wasted memory, but making it too
      // small will kill the connection.
      final int bitrateBestGuess = kBitPerSec;

      // Notes:
      //  bytes = kbits/8 * bytes/kbit =  bits/8 * bytes/bit
      final int bufferSizeInBytes = (int) (1000.0f * maxBufferSizeInSeconds * bitrateBestGuess / 8.0f);

      // openRedirectedConnection has already parsed the header, so the guess is the stream's own
      // bitrate when one is given: 5 seconds at icy-br 128 gives 1000*5*128/8 = 80000 bytes, and
      // at the default 64 gives 40000.
      ringBuffer = new RingBuffer(bufferSizeInBytes, true);
      pis = ringBuffer.getInputStream();
      pos = ringBuffer.getOutputStream();

      // We start a thread that does the network IO and copies what it
      // reads from the socket into the ring buffer.
      Thread writer = new Thread() {
          public void run() {
            // MAX_PRIORITY - 3 is 7, which ranks the copying thread above the normal priority of
            // 5.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 3);
            byte[] buffer = new byte[1024];
            try {
              while (true) {
                // Blocks for up to the 10-second socket timeout; a timeout surfaces as an
                // IOException, which ends the loop just like end of stream.
                int read = si.is.read(buffer, 0, buffer.length);
                if (read > 0) {
                  pos.write(buffer, 0, read);
                } else {
                  // A read of -1 or 0 ends copying; pending data is flushed into the ring buffer
                  // first.
                  pos.flush();
                  break;
                }
              }
            } catch (IOException e) {}

            // Whether the stream ended or failed, closing here releases the socket and both
            // ring-buffer ends so a reader is not left waiting.
            try {
              close();
            } catch (IOException e) {}
          }
        };
      writer.start();
      
      success = true;
    } finally {
      // If anything after the connection was opened throws, the socket is closed so it does not
      // leak; success is set only after the thread has started.
      if (!success) {
        if (socket != null) {
          try {
            socket.close();
          } catch (IOException e) {}
        }
      }
    }
  }

  int waitUntilCanRead(int bytes, int timeout) {
    return ringBuffer.waitUntilCanRead(bytes, timeout);
  }

  int availableToRead() {
    return ringBuffer.availableToRead();
  }
  
  String getContentType() {
    return contentType;
  }

  int getBitrate() {
    return bitRate;
  }

  int getkBitPerSecBestGuess() {
    return kBitPerSec;
  }
  
  int getChannels() {
    return channels;
  }

  int getSampleRate() {
    return sampleRate;
  }

  /**
   * The consumer side of the ring buffer, fed by the copying thread.
   */
  public InputStream getInputStream() {
    return pis;
  }

  public void close() throws IOException {
    // Each close sits in its own try so that one failing, or a field still null because the
    // constructor failed early, does not stop the rest.
    try {
      pos.close();
    } catch (Exception e) {}
    try {
      socket.close();
    } catch (Exception e) {}
    try {
      pis.close();
    } catch (Exception e) {}
  }

  /**
   * Wraps a stream so that header bytes are printed to standard output as they pass, for tracing.
   */
  private InputStream debug(final InputStream is) {
    return new InputStream() {
      public int read() throws IOException {
        int c = is.read();
        if (inHeader) {
          System.out.print((char) c);
        }
        return c;
      }
      public void close() throws IOException {
        is.close();
      }
    };
  }

  /**
   * Releases the socket and buffer as a last resort if close was never called.
   */
  protected void finalize() throws Throwable {
    try {
      close();
    } catch (Throwable t) {}
    super.finalize();
  }

  /**
   * redirectDepth is 0 for the first request; a redirect recurses with redirectDepth + 1.
   */
  private SocketAndInput openRedirectedConnection(URI uri, int redirectDepth) 
      throws UnknownHostException, IOException {
    boolean needReset = false;

    // A URI with no explicit port returns -1, so the scheme's default port is used instead; any
    // other scheme is rejected.
    int port = uri.getPort();
    if (port > 0) {
      // Okay
    } else if (uri.getScheme().equals("http")) {
      port = 80;
    } else if (uri.getScheme().equals("https")) {
      port = 443;
    } else {
      throw new IOException("Unknown port number or scheme.");
    }

    Socket socket = uri.getScheme().equals("https") ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port) : new Socket(uri.getHost(), port);
    // Reads on this socket, in both header parsing and the copying thread, fail after 10 seconds
    // without data.
    socket.setSoTimeout(10000);
    // The TLS handshake checks the certificate chain; SSLSocket leaves the host name to be checked
    // here.
    if (socket instanceof SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), ((SSLSocket) socket).getSession())) {
      socket.close();
      throw new SSLPeerUnverifiedException("Certificate does not match host " + uri.getHost());
    }

    InputStream is = socket.getInputStream();
    if (needReset) {
      is = new BufferedInputStream(is);
      is.mark(10*1024);
    }
    
    inHeader = true;

    PrintWriter pw = new PrintWriter(socket.getOutputStream());

    // An empty path, as in http://host:8000, asks for the root.
    String path = uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
    if (uri.getRawQuery() != null) {
      path += "?" + uri.getRawQuery();
    }
    if (uri.getRawFragment() != null) {
      path += "#" + uri.getRawFragment();
    }
    // Connection: close makes the server end the stream after the body, so end of stream marks
    // completion for the copying thread.
    pw.print("GET " + path + " HTTP/1.1\r\n");
    pw.print("Host: " + uri.getHost() + ":" + port + CRLF);
    pw.print("User-Agent: Mozilla/9.876 (X11; U; Linux 2.2.12-20 i686, en; rv:2.0)\r\n");
    pw.print("Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.3\r\n");
    pw.print("Connection: close\r\n");
    pw.print(CRLF);
    pw.flush();

    StringBuilder b = new StringBuilder();
    {
      // The header ends with an empty line.
      String endPattern = CRLF + CRLF;
      // Counts how many characters of the CRLFCRLF terminator have been matched in a row; any byte
      // that does not match resets it.
      int endPatternPosition = 0;
      int count = 0;
      int r;
      while (true) {
        // Reading one byte at a time leaves every body byte unread in the stream, so the copying
        // thread starts exactly at the body.
        r = is.read();
        if (r == -1) {
          break;
        }
        if (r == endPattern.charAt(endPatternPosition)) {
          endPatternPosition++;
        } else {
          endPatternPosition = 0;
        }
        b.append((char) r);

        if (endPatternPosition == endPattern.length()) {
          // Done reading header.
          break;
        }
        // The check runs before count is incremented, so a header with no terminator fails after
        // about 10 KiB rather than growing without limit.
        if (count > 10*1024) {
          throw new IOException("Header is too large.");
        }
        count++;
      }
      if (r == -1) {
        throw new IOException("Unexpected end of header.");
      }
    }

    inHeader = false;

    // Drops the terminating empty line so that split yields only header lines.
    String header = b.substring(0, b.length() - CRLF.length() * 2);
    boolean redirect = false;
    boolean chunked = false;
    URI redirectLocation = null;
    for (String line : header.split(CRLF)) {
      if (line.startsWith("HTTP/")) {
        // With limit 3, "HTTP/1.1 302 Found" splits into version, code and reason, so index 1 is
        // the code.
        String[] beyonHttp = line.split(" ", 3);
        try {
          int responseNumber = Integer.parseInt(beyonHttp[1]);
          // Codes 301 to 399 mark a redirect and 200 to 300 pass; the check on redirectDepth lets
          // four redirects be followed and throws on a fifth.
          if (responseNumber > 300 && responseNumber < 400) {
            redirect = true;
            if (redirectDepth > MAX_REDIRECT) {
              throw new IOException("Too many redirects.");
            }
          } else if (responseNumber < 200 || responseNumber > 300) {
            throw new IOException("Server responded with bad response code: " + responseNumber);
          }
        } catch (NumberFormatException e) {
          throw new IOException("Could not parse header line (expected numberic response code): " + line);
        }
      } else {
        // Splitting on a colon plus any spaces, limited to two parts, accepts both "icy-br:128"
        // and "icy-br: 128" and keeps colons inside values, such as a Location URL, whole; lines
        // without a colon are ignored.
        String[] toParse = line.split(": *", 2);
        if (toParse.length >= 2) {
          if (toParse[0].equalsIgnoreCase("Content-Type")) {
            contentType = toParse[1].trim();
          } else if (toParse[0].equalsIgnoreCase("Transfer-Encoding")) {
            if (toParse[1].trim().equalsIgnoreCase("chunked")) {
              chunked = true;
            } else {
              throw new IOException("Unknown encoding: " + toParse[1].trim());
            }
          } else if (toParse[0].equalsIgnoreCase("icy-br")) {
            // A shoutcast format.
            try {
              bitRate = Integer.parseInt(toParse[1].trim());
              kBitPerSec = bitRate;
            } catch (NumberFormatException e) {
              throw new IOException("Could not parse header line (expected numeric bitrate): " + line);
            }
          } else if (toParse[0].equalsIgnoreCase("ice-audio-info")) {
            // An icecast format.
            try {
              // For example "ice-samplerate=44100;ice-bitrate=128;ice-channels=2" sets sampleRate
              // to 44100, bitRate and kBitPerSec to 128, and channels to 2; pairs without exactly
              // one '=' and unknown keys are skipped.
              for (String pair : toParse[1].trim().split(";")) {
                String[] kv = pair.split("=");
                if (kv.length == 2) {
                  if (kv[0].equalsIgnoreCase("ice-bitrate")) {
                    bitRate = Integer.parseInt(kv[1].trim());
                    kBitPerSec = bitRate;
                  } else if (kv[0].equalsIgnoreCase("ice-samplerate")) {
                    sampleRate = Integer.parseInt(kv[1].trim());
                  } else if (kv[0].equalsIgnoreCase("ice-channels")) {
                    channels = Integer.parseInt(kv[1].trim());
                  }
                }
              }
            } catch (NumberFormatException e) {
              throw new IOException("Could not parse header line (expected numeric bitrate): " + line);
            }
          } else if (toParse[0].equalsIgnoreCase("Location")) {
            try {
              redirectLocation = new URI(toParse[1].trim());
            } catch (URISyntaxException e) {
              throw new IOException("Could not parse header line (expected valid URL in redirect): " + toParse[1].trim());
            }
          }
        }
      }
    }

    if (needReset) {
      is.reset();
    }

    final SocketAndInput result;
    if (redirect) {
      // Each redirected connection is closed before the next one opens, so a chain of redirects
      // does not pile up open sockets.
      is.close();
      socket.close();

      if (redirectLocation == null) {
        throw new IOException("Redirect requested but no location given.");
      }

      result = openRedirectedConnection(redirectLocation, redirectDepth + 1);
    } else {
      // The header has already been consumed, so the ChunkedDecoderInputStream wrapper starts at
      // the first chunk.
      if (chunked) {
        is = new ChunkedDecoderInputStream(is);
      }
      result = new SocketAndInput(socket, is);
    }
    return result;
  }

  /**
   * Pairs the open socket with the stream positioned at the start of the body; the socket is kept
   * so it can be closed later.
   */
  private class SocketAndInput {
    final Socket socket;
    final InputStream is;

    SocketAndInput(Socket s, InputStream is) {
      this.socket = s;
      this.is = is;
    }
  }

}
