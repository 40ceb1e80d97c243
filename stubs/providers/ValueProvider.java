// Stand-in for a type of Firebase that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package providers;

public interface ValueProvider {
    Object get();
}
