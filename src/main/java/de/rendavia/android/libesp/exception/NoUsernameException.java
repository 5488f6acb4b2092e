package de.rendavia.android.libesp.exception;

/**
 * Thrown when no username is stored.
 */
public class NoUsernameException extends Exception {
    private static final long serialVersionUID = 4417304795542196301L;
}
