// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.IBinder;

public class AuthManagerServiceProxy extends BaseProxy implements IAuthManagerService {
    private final IBinder binder;

    public AuthManagerServiceProxy(IBinder binder, String descriptor) {
        super(descriptor);
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
