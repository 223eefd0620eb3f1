// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.LocalSteam;

import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;

/** A QR sign-in: it completes once the local Steam's approving account is set. */
public final class QrAuthSession {
    private final String challengeUrl;

    QrAuthSession() {
        challengeUrl = "https://s.team/q/1/" + Long.toUnsignedString(new SecureRandom().nextLong());
    }

    /** The local Steam never rotates its challenge, so the listener is never called. */
    public void setChallengeUrlChanged(IChallengeUrlChanged listener) { }

    public String getChallengeUrl() { return challengeUrl; }

    public CompletableFuture<AuthPollResult> pollingWaitForResult() {
        CompletableFuture<AuthPollResult> poll = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            while (!poll.isDone()) {
                String name = LocalSteam.approver();
                if (name != null && !name.isEmpty()) {
                    poll.complete(new AuthPollResult(name, LocalSteam.issueToken(name)));
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "steam-qr-poll");
        t.setDaemon(true);
        t.start();
        return poll;
    }
}
