// Stand-in for a type of Google's data transport that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

public class JsonDataEncoder {
    public Object objectEncoders;
    public Object valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
