// Stand-in for a library holder type (a task queue for the channel, Flutter's loader state);
// only merged library branches of app.channel.ChannelHandler use it.
package holder;

public class ResourceHolder {
}
