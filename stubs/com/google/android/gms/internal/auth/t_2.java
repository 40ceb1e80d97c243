// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.IBinder;

public class t_2 extends a_2 implements q0_2 {
    private final IBinder binder;

    public t_2(IBinder binder, String descriptor, int kind) {
        super(descriptor);
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
