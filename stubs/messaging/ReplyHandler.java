// Stand-in for Flutter's reply adapters of MethodChannel.invokeMethod (kind 1) and
// BasicMessageChannel.send (kind 0): they decode the Dart side's answer for the caller.
package messaging;

import app.channel.ChannelHandler;
import app.channel.Result;

import java.nio.ByteBuffer;

public final class ReplyHandler implements Reply {
    public final ChannelHandler channel;
    public final int kind;
    public final Object callback;

    public ReplyHandler(ChannelHandler channel, int kind, Object callback) {
        this.channel = channel;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        if (kind == 1) {
            ((MethodCodec) channel.tertiary).decodeEnvelope((ByteBuffer) reply, (Result) callback);
        } else {
            ((Reply) callback).reply(((MessageCodec) channel.tertiary).decodeMessage((ByteBuffer) reply));
        }
    }
}
