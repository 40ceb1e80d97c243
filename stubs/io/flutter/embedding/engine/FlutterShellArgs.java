// Stand-in for Flutter's FlutterShellArgs: the engine's command-line arguments.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    public final List<String> args;

    public FlutterShellArgs(List<String> args) {
        this.args = new ArrayList<>(args);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
