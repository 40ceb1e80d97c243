// Stand-in for a type of AppCompat that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package actionmode;

import android.view.Menu;
import android.view.MenuItem;

public interface ActionModeCallback {
    boolean onActionItemClicked(ActionModeHandle actionMode, MenuItem item);

    void onDestroyActionMode(ActionModeHandle actionMode);

    boolean onPrepareActionMode(ActionModeHandle actionMode, Menu menu);

    boolean onCreateActionMode(ActionModeHandle actionMode, Menu menu);
}
