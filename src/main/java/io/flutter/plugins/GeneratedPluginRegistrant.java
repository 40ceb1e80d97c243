/*
 * Adds two plugin instances, shared preferences and path provider, to the given engine's plugin
 * registry; the class itself is never instantiated.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's Flutter plugins with an engine. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(FlutterEngine engine) {
        engine.plugins.add(new io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin());
        engine.plugins.add(new io.flutter.plugins.pathprovider.PathProviderPlugin());
    }
}
