// Stand-in for a type of Play services auth that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package auth;

import android.content.Context;
import android.os.Bundle;

public class AuthResultParser {
    public static Object parse(Context context, Bundle bundle) {
        return bundle;
    }
}
