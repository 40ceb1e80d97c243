// Stand-in for a type of Firebase Crashlytics that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.text;

public class TextSanitizer {
    public static String sanitize(String value, int limit) {
        return value;
    }
}
