// Stand-in for a type of AppCompat that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package menu;

import android.content.Context;

import com.android.internal.view.menu.ActionMenuItem;

import compat.MenuItemWrapper;

public class MenuItemAdapter extends ActionMenuItem {
    public MenuItemAdapter(Context context, MenuItemWrapper item) {
        super(context, 0, 0, 0, 0, null);
    }
}
