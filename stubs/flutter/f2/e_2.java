// Stand-in for the Flutter engine: a method call, its name and its arguments.
package f2;

import java.util.Map;

public final class e_2 {
    public final String d;
    public final Object arguments;

    public e_2(String method, Object arguments) {
        this.d = method;
        this.arguments = arguments;
    }

    // One argument of a Map of arguments; null when there is none.
    public final Object y(String key) {
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }
}
