package app.archive;

import java.io.IOException;
import java.security.DigestOutputStream;

/** Writes content into a digest stream. */
public interface StreamWriter {
  /**
   * Bytes written to output update its digest while digesting is on.
   */
  void write(DigestOutputStream output) throws IOException;
}
