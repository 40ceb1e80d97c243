// Stand-in for a type of the Flutter engine that only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public static void a(String message) {
    }
}
