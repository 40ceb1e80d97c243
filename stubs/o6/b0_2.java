// Stand-in for the shared_preferences Flutter plugin, which GeneratedPluginRegistrant adds.
package o6;

public class b0_2 {
}
