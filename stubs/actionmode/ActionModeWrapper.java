// Stand-in for a type of AppCompat that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package actionmode;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public class ActionModeWrapper extends ActionMode {
    public final ActionModeHandle actionMode;

    public ActionModeWrapper(Context context, ActionModeHandle actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Every override in this stub has an empty body or returns null. AppCompat's wrapper instead
     * passes each call on to the action mode it wraps.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int resId) {
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
    }

    @Override
    public void setSubtitle(int resId) {
    }

    @Override
    public void setCustomView(View view) {
    }

    @Override
    public void invalidate() {
    }

    @Override
    public void finish() {
    }

    @Override
    public Menu getMenu() {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public CharSequence getSubtitle() {
        return null;
    }

    @Override
    public View getCustomView() {
        return null;
    }

    @Override
    public MenuInflater getMenuInflater() {
        return null;
    }
}
