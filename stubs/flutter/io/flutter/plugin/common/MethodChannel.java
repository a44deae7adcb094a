// Stand-in for the Flutter engine: a method channel, registered on the messenger under its name.
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Stored raw, where Flutter wraps the handler to decode messages through a codec.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.methodHandlers.put(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    // A method call's reply, handed in by the Dart side.
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
