// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Hands the client's callbacks to their subscribers, on the thread that pumps it. */
public final class CallbackManager {
    private final SteamClient client;
    private final List<Object[]> subscribers = new CopyOnWriteArrayList<>();

    public CallbackManager(SteamClient client) { this.client = client; }

    public <T> void subscribe(Class<T> type, Consumer<T> handler) {
        subscribers.add(new Object[]{type, handler});
    }

    @SuppressWarnings("unchecked")
    public void runWaitCallbacks(long millis) {
        Object callback;
        try {
            callback = client.callbacks.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (callback == null) return;
        for (Object[] s : subscribers) {
            if (((Class<?>) s[0]).isInstance(callback)) ((Consumer<Object>) s[1]).accept(callback);
        }
    }
}
