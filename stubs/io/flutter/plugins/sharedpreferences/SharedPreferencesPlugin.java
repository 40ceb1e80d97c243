// Stand-in for the shared_preferences Flutter plugin, which GeneratedPluginRegistrant adds.
package io.flutter.plugins.sharedpreferences;

public class SharedPreferencesPlugin {
}
