// Stand-in for a type of Google's data transport that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.event;

public enum EventPriority {
    HIGHEST
}
