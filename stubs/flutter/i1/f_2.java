// Stand-in for the Flutter engine: an event channel's sink, handed in by the Dart side's listener.
package i1;

public interface f_2 {
    void a(Object event);
}
