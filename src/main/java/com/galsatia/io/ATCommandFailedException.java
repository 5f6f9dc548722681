package com.galsatia.io;

/**
 * ATCommandFailedException is thrown by com.galsatia.io.ATCommand class when it is not possible to open the port, send a command to the modem or cancel a command
 */

public class ATCommandFailedException extends java.lang.Exception {

    /**
     * No message; thrown when the native open, a command send or a cancel fails.
     */
    public ATCommandFailedException() {
        super();
    }

    public ATCommandFailedException(String m) {
        super(m);
    }
}
