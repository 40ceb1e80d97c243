// Stand-in for a type of the Flutter accessibility bridge that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package io.flutter.view;

public class l_2 {
    public int a;
    public int b;
    public Object c;
}
