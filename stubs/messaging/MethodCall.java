// Stand-in for Flutter's MethodCall: a method name and its arguments.
package messaging;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(Object arguments, String method) {
        this.arguments = arguments;
        this.method = method;
    }

    /** The value under key when the arguments are a map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
