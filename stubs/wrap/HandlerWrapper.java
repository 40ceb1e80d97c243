// Stand-in for Flutter's IncomingMethodCallHandler (kind 16) and IncomingMessageHandler (kind 15):
// they decode what the Dart side sent, call the app's handler and encode its answer.
package wrap;

import app.channel.ChannelHandler;
import app.channel.Result;

import messaging.MessageCodec;
import messaging.MessageHandler;
import messaging.MethodCall;
import messaging.MethodCallHandler;
import messaging.MethodCodec;
import messaging.Reply;

import java.nio.ByteBuffer;

public final class HandlerWrapper {
    public final ChannelHandler channel;
    public final Object handler;
    public final int kind;
    public final boolean flag;

    public HandlerWrapper(ChannelHandler channel, Object handler, int kind, boolean flag) {
        this.channel = channel;
        this.handler = handler;
        this.kind = kind;
        this.flag = flag;
    }

    public void onMessage(ByteBuffer message, Reply reply) {
        if (kind != 16) {
            MessageCodec codec = (MessageCodec) channel.tertiary;
            ((MessageHandler) handler).onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer)));
            return;
        }
        MethodCodec codec = (MethodCodec) channel.tertiary;
        MethodCall call = codec.decodeMethodCall(message);
        Result result = new Result() {
            @Override
            public void success(Object value) {
                reply.reply(codec.encodeSuccessEnvelope(value));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void notImplemented() {
                reply.reply(null);
            }
        };
        try {
            ((MethodCallHandler) handler).onMethodCall(call, result);
        } catch (Exception error) {
            // As the engine does: a handler that throws answers the call with an error.
            result.error("error", error.getMessage(), null);
        }
    }
}
