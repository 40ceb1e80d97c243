// Stand-in for Flutter's BasicMessageChannel.MessageHandler.
package messaging;

public interface MessageHandler {
    void onMessage(Object message, Reply reply);
}
