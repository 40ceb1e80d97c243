/*
 * A StreamWriter that renders one preferences file as XML into a digesting output stream. write
 * wraps the stream in a UTF-8 writer and hands the file, entries, key and source property to
 * ArchiveMigration.writeSmallXml.
 */
package app.archive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.security.DigestOutputStream;
import java.util.ArrayList;
import java.util.Properties;

public final class PreferencesWriter implements StreamWriter {
    public final ArchiveMigration archive;
    public final File file;
    public final ArrayList entries;
    public final String key;
    public final Properties properties;

    public PreferencesWriter( ArchiveMigration archive, File file, ArrayList entries, String key,
                              Properties properties) {
        this.archive = archive;
        this.file = file;
        this.entries = entries;
        this.key = key;
        this.properties = properties;
    }

    @Override
    public void write( DigestOutputStream output) throws IOException {
      try( BufferedWriter writer = ArchiveMigration.newUtf8Writer( output) ) {
        // A missing source property is passed along as null.
        archive.writeSmallXml( file, writer, entries, key, properties.getProperty( "source" ) );
      }
    }
}
