package de.rendavia.android.libesp.exception;

/**
 * Thrown when no password is stored.
 */
public class NoPasswordException extends Exception {
    private static final long serialVersionUID = -2630905411981578829L;
}
