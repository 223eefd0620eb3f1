// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.base;

import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.JobID;

/** A message to Steam: its kind and its body, a protobuf-style builder. */
public class ClientMsgProtobuf<T> {
    private final EMsg msg;
    private final T body;
    private JobID sourceJobID;

    @SuppressWarnings("unchecked")
    public ClientMsgProtobuf(Class<?> messageClass, EMsg msg) {
        this.msg = msg;
        try {
            this.body = (T) messageClass.getMethod("newBuilder").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(messageClass.getName(), e);
        }
    }

    public T getBody() { return body; }

    public EMsg getMsgType() { return msg; }

    public JobID getSourceJobID() { return sourceJobID; }

    public void setSourceJobID(JobID id) { sourceJobID = id; }

    /** The local Steam's answer to this message, or null when it answers nothing. */
    public Object handle(SteamClient client) {
        return ((Handled) body).handle(client);
    }

    /** A message body that the local Steam acts on. */
    public interface Handled {
        Object handle(SteamClient client);
    }
}
