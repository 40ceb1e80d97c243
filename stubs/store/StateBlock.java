// Stand-in for a type of DataStore that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package store;

import app.channel.ChannelHandler;

public class StateBlock {
    public StateBlock(StoreImpl store, ChannelHandler owner, Object state) {
    }
}
