/*
 * Wraps the content stream of an HTTP response entity and forwards every read, mark, reset, skip
 * and available call to it unchanged. Closing it first consumes the rest of the entity, so the
 * response is released, and then closes the underlying stream.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;

public class ConsumingInputStream extends InputStream {

    private final InputStream delegate;

    private final HttpResponse response;

    @SneakyThrows
    public ConsumingInputStream(HttpResponse response) {
        this.response = response;
        // The entity must be non-null; getContent is called once here, and any IOException leaves
        // through @SneakyThrows.
        delegate = response.getEntity().getContent();
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    @SneakyThrows
    public void close() {
        // Consume the remaining entity content before closing the stream
        response.getEntity().consumeContent();
        delegate.close();
    }

    @Override
    public void mark(int readLimit) {
        delegate.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public int read() throws IOException {
        return delegate.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return delegate.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return delegate.read(buffer, offset, length);
    }

    @Override
    public void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return delegate.skip(byteCount);
    }

}
