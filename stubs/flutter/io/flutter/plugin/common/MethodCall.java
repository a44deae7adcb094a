// Stand-in for the Flutter engine: a method call, its name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // One argument of a Map of arguments; null when there is none.
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-Map arguments give null; Flutter reads JSONObject, else throws.
        return arguments instanceof Map ? (T) ((Map) arguments).get(key) : null;
    }
}
