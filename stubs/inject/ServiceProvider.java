// Stand-in for a type of Firebase that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package inject;

public interface ServiceProvider {
    Object get();
}
