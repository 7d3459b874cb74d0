/*
 * Stand-in for the Flutter binary messenger: one handler per channel name. send is the Dart side's
 * method call; like Flutter, a channel without a handler answers notImplemented and a handler that
 * throws answers an "error" reply.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Messenger {
    private final Map<String, Channel.Handler> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, Channel.Handler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void clear() {
        handlers.clear();
    }

    public void send(String channel, String method, Object arguments, Reply reply) {
        Channel.Handler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new Call(method, arguments), reply);
        } catch (Exception e) {
            reply.error("error", e.getMessage(), null);
        }
    }
}
