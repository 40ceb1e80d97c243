// Stand-in for a type of Firebase components that only merged library code of app.dispatch.DispatchTask uses; the app's jobs never reach it.
package app.dispatch;

import app.provider.ProviderHandler;
import app.provider.ValueProvider;

public class DeferredProvider {
    public static final ValueProvider EMPTY_PROVIDER = () -> null;
    public ValueProvider delegate = EMPTY_PROVIDER;
    public ProviderHandler handler;
}
