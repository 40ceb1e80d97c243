// Stand-in for a type of DataStore that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package store;

public class StateResult {
}
