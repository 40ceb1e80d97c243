// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.Parcel;

public class a_2 {
    public final String c;

    public a_2(String descriptor) {
        this.c = descriptor;
    }

    public Parcel g(Parcel data, int code) {
        return Parcel.obtain();
    }
}
