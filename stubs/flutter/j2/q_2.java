// Stand-in for the Flutter engine: the messenger keeps the channels by name and is the Dart side's entry.
package j2;

import i1.f_2;
import i1.h_2;

import java.util.HashMap;
import java.util.Map;

public final class q_2 {
    public final Map<String, h_2> channels = new HashMap<>();

    public void invokeMethod(String channel, String method, Object arguments, h1.l_2 reply) {
        h_2 target = channels.get(channel);
        if (target == null || target.methodHandler == null) {
            reply.b();
            return;
        }
        target.methodHandler.b(new f2.e_2(method, arguments), reply);
    }

    public void listen(String channel, f_2 sink) {
        channels.get(channel).streamHandler.a(sink);
    }

    public void cancel(String channel) {
        channels.get(channel).streamHandler.onCancel();
    }
}
