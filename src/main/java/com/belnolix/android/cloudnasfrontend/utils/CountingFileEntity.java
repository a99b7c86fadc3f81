/*
 * FileEntity that routes its output through a CountingOutputStream, so another thread can poll how
 * many bytes of the file have been written.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * Apache FileEntity which allow progress interception during transfers.
 * 
 */
public class CountingFileEntity extends FileEntity {

  private CountingOutputStream countingStream;

  public CountingFileEntity(final File file, final String contentType) {
    super(file, contentType);
    // Chunking is turned off so the request carries the file length as its content length.
    setChunked(false);
  }

  /**
   * Returns 0 until writeTo has started.
   */
  public synchronized long getTransferred() {
    return countingStream == null ? 0 : countingStream.getTransferred();
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    // Every write creates a fresh counter, so a resent request counts again from zero.
    countingStream = new CountingOutputStream(out);
    super.writeTo(countingStream);
  }
}
