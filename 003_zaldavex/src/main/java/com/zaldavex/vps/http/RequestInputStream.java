/*
 * Reads an HTTP request head from a source stream through one shared buffer, where count marks the
 * valid bytes and position the next byte to use. readRequestLine runs first. Then readHeader is
 * called once per header line until it reports nameEnd 0. Both parse straight from buffer and
 * refill it through read(), which calls fillBuffer, and they store bytes as chars into the
 * caller's RequestLine or RequestHeader arrays, enlarging them in place. Bytes left unread in
 * buffer are still returned by read() afterwards, so a body can be read through the same stream.
 */
package com.zaldavex.vps.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a fixed buffer of bufferSize bytes that splits the request line and header lines out
 * of the raw stream. With recording on, whole chunks read from the source are kept until at least
 * BUFFER_SIZE bytes are held, so error messages can quote the start of the request.
 */
public class RequestInputStream extends InputStream {

    private static final byte CR = (byte) '\r';
    private static final byte LF = (byte) '\n';
    private static final byte SPACE = (byte) ' ';
    private static final byte TAB = (byte) '\t';
    private static final byte COLON = (byte) ':';
    private static final int BUFFER_SIZE = 4096;

    /**
     * Shared read window; only indexes below count hold data from the last fill.
     */
    protected byte[] buffer;
    /**
     * Number of valid bytes in buffer; a fill that reads nothing sets it to 0, which makes read()
     * return -1.
     */
    protected int count;
    /**
     * Index of the next unread byte; the parsers step it back by one to unread a byte that read()
     * has just consumed.
     */
    protected int position;
    protected InputStream source;
    private ByteArrayOutputStream recorder;
    /**
     * Total bytes recorded so far; the chunk that crosses BUFFER_SIZE is kept whole, so with
     * 3000-byte reads the first two chunks are recorded (3000, then 6000) and the third is not.
     */
    private int recordedLength;

    public RequestInputStream(InputStream is, int bufferSize, boolean record) {
        this.source = is;
        if (record) {
            this.recorder = new ByteArrayOutputStream(BUFFER_SIZE);
        }
        // A zero-length buffer makes source.read return 0, so read() would report end of stream at
        // once.
        this.buffer = new byte[bufferSize];
    }

    /**
     * Fills method/methodEnd with the method, uri/uriEnd with the URI and
     * protocol/protocolEnd with the protocol. Blank lines before the request line are skipped. Each
     * char buffer grows by doubling and the call throws once the next doubling would pass its cap:
     * 1024 for the method, 32768 for the URI, 1024 for the protocol.
     */
    public void readRequestLine(RequestLine requestLine) throws IOException {
        // Only a RequestLine that was already filled, shown by a nonzero methodEnd, is cleared, so
        // the same object can be reused.
        if (requestLine.methodEnd != 0) {
            requestLine.clear();
        }
        int c = 0;
        // Leading CR and LF bytes are skipped; read() returns -1 at end of stream, which the check
        // below turns into EOFException.
        do {
            c = read();
        } while (c == CR || c == LF);
        if (c == -1) {
            throw new EOFException("End of request");
        }
        // Unreads the first method byte so that the loop below, which inspects buffer[position]
        // directly, sees it again; this works because read() has just advanced position within the
        // current buffer.
        position--;
        int i = 0, j = requestLine.method.length;
        int ended = 0;
        // The terminating space is stored as well, so methodEnd is i - 1. For example, "GET "
        // stores 4 chars and methodEnd becomes 3.
        while (ended == 0) {
            // Growth is checked before each store; an array of 512 chars doubles to 1024, while at
            // 1024 the next doubling would give 2048, which passes the cap and throws.
            if (i >= j) {
            	if (2 * j > RequestLine.MAX_METHOD_SIZE) {
            		throw new IOException("Request METHOD is loo long.");
            	}
                char[] newBuf = new char[2 * j];
                System.arraycopy(requestLine.method, 0, newBuf, 0, j);
                requestLine.method = newBuf;
                j = requestLine.method.length;
            }
            // When the window is used up, read() refills it and returns its first byte with
            // position already at 1; resetting position to 0 makes the loop examine that byte
            // again from buffer.
            if (position >= count) {
                c = read();
                if (c == -1) {
                    String message = null;
                    if (recorder != null) {
                        // The message quotes everything recorded so far, decoded as ISO-8859-1 so
                        // that each byte becomes one char.
                        message = "Invalid request method: " + recorder.toString("ISO-8859-1");
                    } else {
                        message = "Error in reading request method.";
                    }
                    throw new IOException(message);
                }
                position = 0;
            }
            // Only a space ends the method; CR or LF are stored as part of the method and scanning
            // continues into the next line.
            if (buffer[position] == SPACE) {
                ended = 1;
            }
            requestLine.method[i++] = (char) buffer[position];
            position++;
        }
        requestLine.methodEnd = i - 1;
        // parse URI
        i = 0;
        j = requestLine.uri.length;
        ended = 0;
        boolean endOfLine = false;
        while (ended == 0) {
            if (i >= j) {
            	if (2 * j > RequestLine.MAX_URI_SIZE) {
            		throw new IOException("Request URI is loo long.");
            	}
                char[] newBuf = new char[2 * j];
                System.arraycopy(requestLine.uri, 0, newBuf, 0, j);
                requestLine.uri = newBuf;
                j = requestLine.uri.length;
            }
            if (position >= count) {
                c = read();
                if (c == -1) {
                    String message = null;
                    if (recorder != null) {
                        message = "Invalid request uri: " + recorder.toString("ISO-8859-1");
                    } else {
                        message = "Error in reading request uri.";
                    }
                    throw new IOException(message);
                }
                position = 0;
            }
            // A space ends the URI and leads on to the protocol, while CR or LF ends the line with
            // no protocol, as in "GET /", so protocolEnd stays 0.
            if (buffer[position] == SPACE) {
                ended = 1;
            } else if (buffer[position] == CR || buffer[position] == LF) {
                endOfLine = true;
                ended = 1;
            }
            requestLine.uri[i++] = (char) buffer[position];
            position++;
        }
        // uriEnd leaves out the terminator, which is still stored at uri[uriEnd].
        requestLine.uriEnd = i - 1;
        // parse PROTOCOL
        i = 0;
        j = requestLine.protocol.length;
        ended = 0;
        // Runs until an LF; a space here is kept as part of the protocol.
        while (!endOfLine) {
            if (i >= j) {
            	if (2 * j > RequestLine.MAX_PROTOCOL_SIZE) {
            		throw new IOException("Request PROTOCOL is loo long.");
            	}
                char[] newBuf = new char[2 * j];
                System.arraycopy(requestLine.protocol, 0, newBuf, 0, j);
                requestLine.protocol = newBuf;
                j = requestLine.protocol.length;
            }
            if (position >= count) {
                c = read();
                if (c == -1) {
                    String message = null;
                    if (recorder != null) {
                        message = "Invalid request protocol: " + recorder.toString("ISO-8859-1");
                    } else {
                        message = "Error in reading request protocol.";
                    }
                    throw new IOException(message);
                }
                position = 0;
            }
            // CR bytes are dropped wherever they appear and LF ends the line, so protocolEnd counts
            // only the stored chars.
            if (buffer[position] == CR) {
                // CR is skipped
            } else if (buffer[position] == LF) {
                endOfLine = true;
            } else {
                requestLine.protocol[i++] = (char) buffer[position];
            }
            position++;
        }
        requestLine.protocolEnd = i;
    }

    /**
     * Reads one header line into header. A line that starts with CR or LF is the blank line ending the
     * headers; it returns with nameEnd and valueEnd both 0. After a CR, one more byte is
     * consumed as its LF.
     */
    public void readHeader(RequestHeader header) throws IOException {
        // As in readRequestLine, only a header whose nameEnd shows it was used is cleared.
        if (header.nameEnd != 0) {
            header.clear();
        }
        int c = read();
        if (c == -1) {
            throw new EOFException("End of request");
        }
        if (c == CR || c == LF) {
            if (c == CR) {
                // Consumes the byte after CR as its LF without checking it.
                read();
            }
            header.nameEnd = 0;
            header.valueEnd = 0;
            return;
        }
        // Unreads the first name byte for the direct-buffer loop below.
        position--;
        // The name keeps any whitespace before the colon. The colon itself is stored but left out
        // of nameEnd, and the name is capped at 128 chars.
        int i = 0, j = header.name.length;
        int ended = 0;
        while (ended == 0) {
            if (i >= j) {
            	if (2 * j > RequestHeader.MAX_NAME_CAPACITY) {
            		throw new IOException("Request HEADER name is loo long.");
            	}
                char[] newBuf = new char[2 * j];
                System.arraycopy(header.name, 0, newBuf, 0, j);
                header.name = newBuf;
                j = header.name.length;
            }
            if (position >= count) {
                c = read();
                if (c == -1) {
                    String message = null;
                    if (recorder != null) {
                        message = "Invalid request header key: " + recorder.toString("ISO-8859-1");
                    } else {
                        message = "Error in reading request header name.";
                    }
                    throw new IOException(message);
                }
                position = 0;
            }
            // Because CR and LF are not checked here, a line without a colon keeps scanning into
            // the next line, whose bytes join the name until a colon appears or the cap is
            // reached.
            if (buffer[position] == COLON) {
                ended = 1;
            }
            header.name[i++] = (char) buffer[position];
            position++;
        }
        header.nameEnd = i - 1;
        // parse value
        i = 0;
        j = header.value.length;
        ended = 0;
        boolean moreLines = true;
        // Each pass handles one physical line: it skips the leading blanks, copies until LF, then
        // peeks at the next byte to see whether the line continues.
        while (moreLines) {
            boolean more = true;
            while (more) {
                if (position >= count) {
                    c = read();
                    if (c == -1) {
                        String message = null;
                        if (recorder != null) {
                            message = "Invalid request header space: " + recorder.toString("ISO-8859-1");
                        } else {
                            message = "Error in reading request header space.";
                        }
                        throw new IOException(message);
                    }
                    position = 0;
                }
                // Spaces and tabs after the colon and at the start of continuation lines are
                // skipped and never reach value.
                if (buffer[position] == SPACE || buffer[position] == TAB) {
                    position++;
                    continue;
                } else {
                    more = false;
                }
            }
            ended = 0;
            while (ended == 0) {
                if (i >= j) {
                    if (2 * j > RequestHeader.MAX_VALUE_CAPACITY) {
                        throw new IOException("Request HEADER value is loo long.");
                    }
                    char[] newBuf = new char[2 * j];
                    System.arraycopy(header.value, 0, newBuf, 0, j);
                    header.value = newBuf;
                    j = header.value.length;
                }
                if (position >= count) {
                    c = read();
                    if (c == -1) {
                        String message = null;
                        if (recorder != null) {
                            message = "Invalid request header value: " + recorder.toString("ISO-8859-1");
                        } else {
                            message = "Error in reading request header value.";
                        }
                        throw new IOException(message);
                    }
                    position = 0;
                }
                // CR is dropped anywhere in the value, not only before LF.
                if (buffer[position] == CR) {
                    // CR is skipped
                } else if (buffer[position] == LF) {
                    ended = 1;
                } else {
                    // Masking with 0xff maps bytes 0x80 to 0xFF to chars 128 to 255.
                    int b = buffer[position] & 0xff;
                    header.value[i++] = (char) b;
                }
                position++;
            }
            // a line starting with space or tab continues the header value
            c = read();
            if (c == SPACE || c == TAB) {
                moreLines = true;
                ended = 0;
                if (i >= j) {
                    if (2 * j > RequestHeader.MAX_VALUE_CAPACITY) {
                        throw new IOException("Request HEADER trailing space is loo long.");
                    }
                    char[] newBuf = new char[2 * j];
                    System.arraycopy(header.value, 0, newBuf, 0, j);
                    header.value = newBuf;
                    j = header.value.length;
                }
                // The folded line break becomes one tab; "a", CR, LF, two spaces, then "b" gives
                // value "a\tb", because read() consumes the first space and the loop above skips
                // the second.
                header.value[i++] = '\t';
            } else {
                // At end of stream nothing was consumed, so position must not be moved back.
                if (c != -1) {
                    position--;
                }
                moreLines = false;
            }
        }
        // valueEnd is the count of stored chars with no terminator, so an empty value gives
        // valueEnd 0.
        header.valueEnd = i;
    }

    /**
     * Returns the next byte as 0 to 255, or -1 only when a refill brings in no bytes.
     */
    public int read() throws IOException {
        if (position >= count) {
            fillBuffer();
            if (position >= count) {
                return -1;
            }
        }
        return buffer[position++] & 255;
    }

    public int available() throws IOException {
        // Adds the bytes still unread in buffer to what the source reports.
        return count - position + source.available();
    }

    /**
     * Later calls return at once because source is set to null.
     */
    public void close() throws IOException {
        if (source == null) {
            return;
        }
        source.close();
        source = null;
        buffer = null;
    }

    protected void fillBuffer() throws IOException {
        position = 0;
        count = 0;
        // A read result of 0 or -1 leaves count at 0, which read() reports as end of stream.
        int n = source.read(buffer, 0, buffer.length);
        if (n > 0) {
            count = n;
            if (recorder != null && recordedLength < BUFFER_SIZE) {
                recordedLength += n;
                recorder.write(buffer, 0, n);
            }
        }
    }

    /**
     * Returns the recorded prefix (an empty array before any fill), or null when recording is off.
     */
    public byte[] getRawData() {
        if (recorder != null) {
            return recorder.toByteArray();
        }
        return null;
    }
}
