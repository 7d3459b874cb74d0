/*
 * Stand-in for a Flutter method channel: a name on a messenger and the handler for its calls.
 */
package unnamed;

public final class Channel {
    public interface Handler {
        void onMethodCall(Call call, Reply reply);
    }

    private final Messenger messenger;
    private final String name;

    public Channel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.setHandler(name, handler);
    }
}
