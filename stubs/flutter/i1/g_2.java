// Stand-in for the Flutter engine: an event channel's stream handler.
package i1;

public interface g_2 {
    // listen
    void a(f_2 sink);

    void onCancel();
}
