// Stand-in for the path_provider Flutter plugin, which GeneratedPluginRegistrant adds.
package io.flutter.plugins.pathprovider;

public class PathProviderPlugin {
}
