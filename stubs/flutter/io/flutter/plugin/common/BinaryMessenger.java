// Stand-in for the Flutter engine: the messenger keeps the channels' handlers by name and is the
// Dart side's entry. In the engine this is an interface over binary messages; here it is a class.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), reply);
    }

    public void listen(String channel, EventChannel.EventSink sink) {
        // Always passes null arguments, whereas in Flutter onListen receives the arguments the
        // Dart listener gave.
        streamHandlers.get(channel).onListen(null, sink);
    }

    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
