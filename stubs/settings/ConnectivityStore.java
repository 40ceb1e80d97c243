// Stand-in for a type of Firebase sessions that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package settings;

public class ConnectivityStore {
}
