// Stand-in for the Flutter engine: a method call's reply, handed in by the Dart side.
package h1;

public interface l_2 {
    // error
    void a(String code, String message, Object details);

    // not implemented
    void b();

    // success
    void d(Object result);
}
