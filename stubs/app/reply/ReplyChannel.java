// Stand-in for a type of Play services tasks that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.reply;

public interface ReplyChannel {
    void reply(Object value);
}
