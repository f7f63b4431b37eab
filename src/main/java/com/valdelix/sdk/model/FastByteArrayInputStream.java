/*
 * Serves an InputStream over a byte array it shares with its caller, with one cursor pos that
 * available, read and skip all measure or move; count caps every read, even when buf holds more
 * bytes.
 */
package com.valdelix.sdk.model;

import java.io.InputStream;

/**
 * Reads back the first count bytes of a FastByteArrayOutputStream's buffer, with no copy and no
 * locking.
 */
final public class FastByteArrayInputStream extends InputStream {

    protected byte[] buf = null;
    protected int count = 0;
    protected int pos = 0;

    public FastByteArrayInputStream(byte[] buf, int count) {
        this.buf = buf;
        this.count = count;
    }

    public final int available() {
        return count - pos;
    }

    public final int read() {
        // Masking with 0xff turns a negative byte into 0 to 255, so -1 only ever means the end.
        return (pos < count) ? (buf[pos++] & 0xff) : -1;
    }

    public final int read(byte[] b, int off, int len) {
        if (pos >= count)
            return -1;

        // With count 10, pos 8 and len 5, len is cut to 2 and 2 is returned.
        if ((pos + len) > count)
            len = (count - pos);

        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    public final long skip(long n) {
        if ((pos + n) > count)
            n = count - pos;
        // A negative n leaves pos where it is, so skip(-3) returns 0.
        if (n < 0)
            return 0;
        pos += n;
        return n;
    }
}
