// Stand-in for a type of Google's data transport that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package app.archive;

import java.net.URL;

public class HttpResponse {
    public HttpResponse(int code, URL redirect, long waitMillis) {
    }
}
