// Stand-in for Flutter's MethodCodec.
package messaging;

import app.channel.Result;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Hands a reply envelope to result; a null envelope means no handler: notImplemented. */
    void decodeEnvelope(ByteBuffer envelope, Result result);
}
