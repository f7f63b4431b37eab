/*
 * Collects written bytes in a growable array. getByteArray returns the backing array itself, whose
 * length can exceed getSize, so readers must stop at getSize.
 */
package com.valdelix.sdk.model;

import java.io.InputStream;
import java.io.OutputStream;

final public class FastByteArrayOutputStream extends OutputStream {

    protected byte[] buf=null;
    protected int size=0;
    /**
     * Grows to the larger of the needed size and double the old length. For example, with 5120
     * bytes allocated and 5000 used, writing 200 needs 5200 and allocates 10240.
     */
    private void verifyBufferSize(int sz) {
        if (sz > buf.length) {
            byte[] old = buf;
            buf = new byte[Math.max(sz, 2 * buf.length )];
            System.arraycopy(old, 0, buf, 0, old.length);
        }
    }

    public FastByteArrayOutputStream(int size) {
        this.size = 0;
        this.buf = new byte[size];
    }

    public FastByteArrayOutputStream() {
        this(5 * 1024);
    }

    public int getSize() {
        return size;
    }

    public byte[] getByteArray() {
        return buf;
    }

    final public void write(final byte[] b) {
        verifyBufferSize(size + b.length);
        System.arraycopy(b, 0, buf, size, b.length);
        size += b.length;
    }

    final public void write(final byte[] b, final int off, final int len) {
        verifyBufferSize(size + len);
        System.arraycopy(b, off, buf, size, len);
        size += len;
    }

    final public void write(final int b) {
        verifyBufferSize(size + 1);
        buf[size++] = (byte) b;
    }

    /**
     * Keeps the buffer and its old bytes and clears only the count, so later writes overwrite from
     * index 0.
     */
    public void reset() {
        size = 0;
    }

    public InputStream getInputStream() {
        return new FastByteArrayInputStream(buf, size);
    }
}
