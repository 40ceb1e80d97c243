// Stand-in for the logging of Google's data transport, which only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package com.google.android.datatransport.runtime.logging;

public class Logging {
    public static String getTag(String tag) {
        return tag;
    }

    public static void e(String tag, String message, Throwable error) {
    }

    public static void d(String tag, String format, Object argument) {
    }
}
