// Stand-in for Flutter's MethodChannel.Result: the answer to one method call from the Dart side.
package app.channel;

public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
