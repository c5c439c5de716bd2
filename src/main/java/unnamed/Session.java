package unnamed;

/**
 * The login session check of this installation (MORANGE.registration, Communicator.checkSession).
 * Nothing in the code assigns these references, so a session is valid once it has been initialised.
 */
public final class Session {

    private boolean valid;

    public Session() {
    }

    public void init() {
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }
}
