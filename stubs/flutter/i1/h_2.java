// Stand-in for the Flutter engine: a channel registered on the messenger under its name.
package i1;

import j2.q_2;

public final class h_2 {
    public l_2 methodHandler;
    public g_2 streamHandler;

    // kind: 1 a method channel, 0 an event channel; both are kept alike here
    public h_2(q_2 messenger, String name, int kind) {
        messenger.channels.put(name, this);
    }

    public final void b(l_2 methodHandler) {
        this.methodHandler = methodHandler;
    }

    public final void c(g_2 streamHandler) {
        this.streamHandler = streamHandler;
    }
}
