/*
 * An IOException subtype that carries only a message string.
 */
package app.archive;

import java.io.IOException;

public final class ArchiveException extends IOException {
  public ArchiveException( String message) { super( message); }
}
