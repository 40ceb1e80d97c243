// Stand-in for a type of Firebase components that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.provider;

public interface ProviderHandler {
    void onProviderAvailable(ValueProvider provider);
}
