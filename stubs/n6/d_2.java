// Stand-in for the path_provider Flutter plugin, which GeneratedPluginRegistrant adds.
package n6;

public class d_2 {
}
