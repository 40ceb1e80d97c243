// Stand-in for a type of AppCompat that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package actionmode;

public class ActionModeHandle {
}
