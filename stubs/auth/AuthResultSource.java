// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package auth;

import android.os.IBinder;

public interface AuthResultSource {
    Object requestAuthResult(IBinder binder) throws Exception;
}
