// Stand-in for a type of Firebase that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.instance;

public class AppInstance {
    public static AppInstance getInstance(String name) {
        return new AppInstance();
    }

    public void delete() {
    }
}
