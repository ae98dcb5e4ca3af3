// Stands in for what a phone and the outside world give the app: the AndroidKeyStore provider and
// the servers it calls. The one entry point for the harness (tests, the start command).
package stubs;

import java.security.Security;

public final class Stubs {
    private Stubs() {}

    /** Installs the key store provider and starts the server, each once per JVM; safe to call again. */
    public static synchronized void start() {
        if (Security.getProvider(AndroidKeyStoreStub.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
        try {
            ServerStub.start();
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }
}
