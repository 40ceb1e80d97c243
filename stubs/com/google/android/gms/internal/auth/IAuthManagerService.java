// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package com.google.android.gms.internal.auth;

import android.os.IInterface;

public interface IAuthManagerService extends IInterface {
}
