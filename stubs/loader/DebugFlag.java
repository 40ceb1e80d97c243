// Stand-in for a type of the Flutter loader that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package loader;

public class DebugFlag {
}
