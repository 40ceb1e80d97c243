// Stand-in for a type of Google's data transport that only merged library code of app.archive.ArchiveDispatcher uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import java.net.URL;

public class g0_2 {
    public g0_2(int code, URL redirect, long waitMillis) {
    }
}
