/** Stand-in for the host platform's login dialog message: a callback carrying a titled text to show. */
package no.dravivio.mgt.security;

import javax.security.auth.callback.Callback;

/**
 * A message shown in the login dialog under a title. The message type is as in
 * javax.security.auth.callback.TextOutputCallback: INFORMATION (0), WARNING (1) or ERROR (2).
 * The message may be null.
 */
public class DialogTextOutputCallback implements Callback {

    private final int messageType;
    private final String title;
    private final String message;

    /** Creates a message of the given type under the title. */
    public DialogTextOutputCallback(int messageType, String title, String message) {
        this.messageType = messageType;
        this.title = title;
        this.message = message;
    }

    public String toString() {
        return "[" + messageType + "] " + title + ": " + message;
    }
}
