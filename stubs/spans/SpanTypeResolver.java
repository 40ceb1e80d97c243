// Stand-in for a type of the Flutter accessibility bridge that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package spans;

public class SpanTypeResolver {
    public static int resolve(Object type) {
        return -1;
    }
}
