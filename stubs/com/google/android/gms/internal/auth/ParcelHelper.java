// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelHelper {
    public static void writeParcelable(Parcel parcel, Parcelable value) {
    }

    public static Object createParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
        return null;
    }
}
