/*
 * Restarts a session: it stops any existing controller, resets the connection timer, then starts
 * again.
 */
package app.frame;

import app.connection.ConnectionTimer;

public class Session extends SessionBase {
    public void restartSession() {
        if (controller != null) {
            controller.stop();
        }
        ConnectionTimer.reset();
        start();
    }
}
