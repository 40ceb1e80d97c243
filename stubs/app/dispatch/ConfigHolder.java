// Stand-in for a type of Firebase that only merged library code of app.dispatch.MessageException uses; the app's jobs never reach it.
package app.dispatch;

public class ConfigHolder extends Exception {
    public ConfigHolder(String message) {
        super(message);
    }
}
