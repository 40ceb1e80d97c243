// Stand-in for a type of Firebase sessions that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package sessions;

import core.NetworkInfoHolder;

import kotlin.coroutines.CoroutineContext;

import settings.ConnectivityStore;

public class SessionComponent {
    public SessionComponent(NetworkInfoHolder app, ConnectivityStore settings, CoroutineContext context, SessionConfig config) {
    }
}
