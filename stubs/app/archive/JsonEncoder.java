// Stand-in for a type of Google's data transport that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

import java.io.Writer;

public class JsonEncoder {
    public final Writer jsonWriter;

    public JsonEncoder(Writer writer, Object objectEncoders, Object valueEncoders, Object fallbackEncoder, boolean ignoreNullValues) {
        this.jsonWriter = writer;
    }

    public void encode(Object value) {
    }

    public void finish() {
    }
}
