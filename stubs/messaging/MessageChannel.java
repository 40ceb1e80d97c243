// Stand-in for the Flutter engine's BinaryMessenger (DartExecutor), the one messenger type of the
// app's channels.
package messaging;

import holder.ResourceHolder;

import wrap.HandlerWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes a message from the Dart side to the handler the app set for its channel name, and keeps
 * what the app sends towards Dart, which has no handlers of its own here.
 */
public class MessageChannel {
    /** The app's handlers by channel name. */
    public final Map<String, HandlerWrapper> handlers = new LinkedHashMap<>();
    /** What the app sent towards Dart: channel name and encoded message, in order. */
    public final List<Map.Entry<String, ByteBuffer>> sent = new ArrayList<>();

    public void send(String channel, ByteBuffer message, Reply reply) {
        sent.add(Map.entry(channel, message));
        // No Dart handler answers here: an empty reply, which a method call reads as notImplemented.
        if (reply != null) {
            reply.reply(null);
        }
    }

    public void setMessageHandler(String channel, HandlerWrapper handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public void setMessageHandlerOnQueue(String channel, HandlerWrapper handler, ResourceHolder taskQueue) {
        setMessageHandler(channel, handler);
    }

    /** The Dart side sending a message; a channel with no handler gets an empty reply. */
    public void deliver(String channel, ByteBuffer message, Reply reply) {
        HandlerWrapper handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
