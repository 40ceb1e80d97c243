// Stand-in for Flutter's FlutterEngine (the Flutter engine is served by no reachable registry).
package io.flutter.embedding.engine;

import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugin.platform.PlatformViewsController2;

import messaging.MessageChannel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds what the app reaches on a running engine: the messenger the Dart side talks through, the
 * registered plugins and the lifecycle listeners, which hear of the engine's end.
 */
public class FlutterEngine {
    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    public static final class DartExecutor {
        public final MessageChannel messenger = new MessageChannel();
    }

    public static final class PluginRegistry {
        public final Map<Class<?>, Object> map = new LinkedHashMap<>();

        public void add(Object plugin) {
            map.put(plugin.getClass(), plugin);
        }
    }

    /** Engine state that only EngineCleanup's restart branch clears. */
    public static final class RestorationChannel {
        public Object restorationData;
    }

    public final FlutterShellArgs shellArgs;
    public final DartExecutor dartExecutor = new DartExecutor();
    public final PluginRegistry plugins = new PluginRegistry();
    public final HashSet<EngineLifecycleListener> lifecycleListeners = new HashSet<>();
    public final PlatformViewsController platformViewsController = new PlatformViewsController();
    public final PlatformViewsController2 platformViewsController2 = new PlatformViewsController2();
    public final RestorationChannel restorationChannel = new RestorationChannel();

    public FlutterEngine(FlutterShellArgs shellArgs) {
        this.shellArgs = shellArgs;
    }

    public void destroy() {
        for (EngineLifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onEngineWillDestroy();
        }
    }
}
