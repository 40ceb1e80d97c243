// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.Parcel;

public class BaseProxy {
    public final String descriptor;

    public BaseProxy(String descriptor) {
        this.descriptor = descriptor;
    }

    public Parcel transact(Parcel data, int code) {
        return Parcel.obtain();
    }
}
