// Stand-in for a type of Google's data transport that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package scheduling;

public interface SchedulerSource {
    Object get();
}
