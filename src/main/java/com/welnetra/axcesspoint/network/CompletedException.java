package com.welnetra.axcesspoint.network;

/**
 * Thrown when the gateway acknowledges the logoff, to unwind the transfer that is in progress.
 */
@SuppressWarnings("serial")
public class CompletedException extends Exception {
    /**
     * This is a checked exception, so every method the transfer unwinds through must declare it.
     */
    public CompletedException(String message) {
        super(message);
    }
}
