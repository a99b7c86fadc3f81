/*
 * FilterOutputStream that keeps a running total of the bytes passed to the wrapped stream.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
    private long transferred = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    public long getTransferred() {
        return transferred;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
        // The count is raised only after the underlying write succeeds, so a failing byte is not
        // counted.
        transferred++;
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // FilterOutputStream's array write forwards each byte to write(int), so array writes are
        // counted there one byte at a time.
        super.write(buf, off, len);
    }
}
