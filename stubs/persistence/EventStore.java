// Stand-in for a type of Google's data transport that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package persistence;

public class EventStore {
}
