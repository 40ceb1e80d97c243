// Stand-in for the string attributes of Flutter's AccessibilityBridge, which only merged library code of app.channel.ChannelHandler uses; the app's jobs never reach it.
package io.flutter.view;

public class AccessibilityBridge {
    public static class StringAttribute {
        public int start;
        public int end;
        public Object type;
    }

    public static class LocaleStringAttribute extends StringAttribute {
        public String locale;
    }
}
