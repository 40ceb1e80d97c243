/*
 * A SAX handler that checks a preferences XML document against archived blob files, one for each
 * managed string preference whose key starts with flutter. When such a string element opens at
 * depth 2, startElement opens the blob named by the SHA-256 hex of the key without its prefix,
 * followed by the suffix. characters then reads one char from the blob for each text char and
 * fails on any mismatch. endElement requires the blob to be exhausted before closing it. The open
 * reader is mirrored in readers[0], an array shared with the caller.
 */
package app.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Verifies that each managed Flutter string preference matches its archived
 * blob. Values are stream-compared character by character.
 */
public final class FlutterBlobHandler extends DefaultHandler {
  public final ArchiveMigration archive;
  public final String suffix;
  public final Reader[] readers;
  public BufferedReader reader;
  /**
   * Element nesting level; the root element is 1 and its direct children are 2.
   */
  public int depth;

  public FlutterBlobHandler( ArchiveMigration archive, String suffix, Reader[] readers) {
    this.archive = archive;
    this.suffix = suffix;
    this.readers = readers;
  }

  @Override
  public void startElement( String uri, String local, String qName, Attributes attributes)
          throws SAXException {
    ++depth;
    String key = attributes.getValue( "name");
    // Any element opened while a blob is being compared means the string value contains child
    // markup, so it is rejected before the depth filter.
    if ( reader != null) throw new SAXException( "Nested archived value");
    if ( depth != 2 || !qName.equals( "string")
              || key == null || !key.startsWith( "flutter.")
              || !ArchiveMigration.isManagedKey( key))
      return;
    // A key such as flutter.theme becomes theme, the name whose hash identifies the blob.
    String storedKey = key.substring( "flutter.".length() );
    try {
      File rootDir = archive.rootDir;
      byte[] keyBytes = storedKey.getBytes( StandardCharsets.UTF_8);
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance( "SHA-256");
      } catch ( NoSuchAlgorithmException missing) {
        // Every Java platform must provide SHA-256, so a missing algorithm is treated as
        // impossible.
        throw new AssertionError( missing);
      }
      File blob = new File( rootDir, "blobs/%s-%s.wire".formatted(
              ArchiveMigration.hexEncode( digest.digest( keyBytes)), suffix));
      reader = ArchiveMigration.openUtf8Reader( blob);
      readers[0] = reader;
    } catch ( IOException problem) {
      throw new SAXException( problem);
    }
  }

  @Override
  public void characters( char[] characters, int start, int length)
          throws SAXException {
    if ( reader != null) {
      try {
        for ( int index = start; index < start + length; ++index) {
          // Comparison is per UTF-16 char; a blob that runs short returns -1 here and also counts
          // as a mismatch.
          if ( reader.read() != characters[ index]) {
            throw new IOException( "Source and archived logical value differ");
          }
        }
      } catch ( IOException problem) {
        throw new SAXException( problem);
      }
    }
  }

  @Override
  public void endElement( String uri, String local, String qName)
          throws SAXException {
    // depth is still 2 at this point because it is decremented only after this check.
    if ( reader != null && depth == 2) {
      try {
        if ( reader.read() != -1) {
          throw new IOException( "Archived value has trailing bytes");
        }
        reader.close();
        reader = null;
        readers[0] = null;
      }
      catch ( IOException problem) { throw new SAXException( problem); }
    }
    --depth;
  }

  @Override
  public void error( SAXParseException error) throws SAXParseException {
    // Recoverable parse errors are escalated, so a malformed document stops verification instead
    // of being skipped over.
    throw error;
  }

  @Override
  public void fatalError( SAXParseException error) throws SAXParseException {
    throw error;
  }
}
