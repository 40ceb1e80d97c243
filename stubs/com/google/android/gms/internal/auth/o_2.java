// Stand-in for a type of Google's data transport logging that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

public class o_2 {
    public static String o(String tag) {
        return tag;
    }

    public static void h(String tag, String message, Throwable error) {
    }

    public static void g(String tag, String format, Object argument) {
    }
}
