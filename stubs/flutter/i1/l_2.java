// Stand-in for the Flutter engine: a method channel's call handler.
package i1;

public interface l_2 {
    void b(f2.e_2 call, h1.l_2 reply);
}
