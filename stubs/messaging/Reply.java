// Stand-in for Flutter's BinaryMessenger.BinaryReply / BasicMessageChannel.Reply.
package messaging;

public interface Reply {
    void reply(Object reply);
}
