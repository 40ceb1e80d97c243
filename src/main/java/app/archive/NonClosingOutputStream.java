/*
 * Wraps a stream so that close only flushes, leaving the wrapped stream open.
 */
package app.archive;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Flushes on close instead of closing the underlying stream. */
public final class NonClosingOutputStream extends FilterOutputStream {
  public NonClosingOutputStream(OutputStream output) { super(output); }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    // Forwards the block in one call rather than using FilterOutputStream's per-byte default.
    out.write( buffer, offset, length);
  }

  @Override
  public void close() throws IOException { flush(); }
}
