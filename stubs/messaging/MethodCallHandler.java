// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package messaging;

import app.channel.Result;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result) throws Exception;
}
