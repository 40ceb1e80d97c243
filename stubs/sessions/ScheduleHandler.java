// Stand-in for a type of Firebase sessions that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package sessions;

import app.channel.ChannelHandler;

public class ScheduleHandler {
    public ScheduleHandler(int kind, ChannelHandler owner) {
    }
}
