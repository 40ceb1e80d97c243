// Stand-in for a type of AppCompat that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package menu;

import android.content.Context;

import com.android.internal.view.menu.MenuBuilder;

import menu.InternalMenu;

public class MenuAdapter extends MenuBuilder {
    public MenuAdapter(Context context, InternalMenu menu) {
        super(context);
    }
}
