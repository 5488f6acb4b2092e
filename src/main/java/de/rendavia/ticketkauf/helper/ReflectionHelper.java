package de.rendavia.ticketkauf.helper;

import de.rendavia.mticket.common.LogCat;

/**
 * Static helpers that read the current call stack to find out which class, method, file or line
 * called into a method.
 */
public class ReflectionHelper {

    public static final String TAG = ReflectionHelper.class.getSimpleName();

    /**
     * Calculation the number how deep the stack is in comparison to the base
     * method.
     */
    public static final int DEFAULT_DEPTH = 5;

    /**
     * @return the stacktrace
     */
    public static StackTraceElement[] getStackTrace() {
        try {
            // The exception is created here, so element 0 of its trace is this method and the
            // caller's frames follow it.
            throw new Exception();
        } catch (Exception e) {
            return e.getStackTrace();
        }
    }

    public static String getStackTraceString() {

        // Thread.getStackTrace also lists frames of this helper at the top, so the output starts
        // inside this class.
        StackTraceElement[] stackTrace = Thread.currentThread()
                .getStackTrace();

        // create string builder with initial capacity, so it does not need to
        // be resize.
        StringBuilder sb = new StringBuilder(500);
        for (StackTraceElement ste : stackTrace) {
            sb.append("        at ").append(ste.toString()).append("\n");
        }

        // convert to string
        return sb.toString();
    }

    /**
     * @return StackTraceElement
     */
    public static StackTraceElement getCallingElement() {
        // This path has one helper frame fewer than getCallingMethodName() and the others.
        return getCallingElement(-1);
    }

    /**
     * @param depth 0 is default
     * @return StackTraceElement
     */
    public static StackTraceElement getCallingElement(final int depth) {
        // The offset of 5 counts frames inside this class, so which frame it hits depends on the
        // overload path. Through getCallingMethodName(), index 0 is getStackTrace, 1
        // getCallingElement(int), 2 getCallingMethodName(int), 3 getCallingMethodName() and 4 the
        // method using the helper, so 5 is that method's caller. A stack shorter than depth + 5
        // throws ArrayIndexOutOfBoundsException.
        return getStackTrace()[depth + DEFAULT_DEPTH];
    }

    /**
     * @return the methodName
     */
    public static String getCallingMethodName() {
        return getCallingMethodName(0);
    }

    /**
     * @param depth 0 is default
     * @return the methodName
     */
    public static String getCallingMethodName(final int depth) {
        return getCallingElement(depth).getMethodName();
    }

    /**
     * @return the lineNumber
     */
    public static int getCallingLineNumber() {
        return getCallingLineNumber(0);
    }

    /**
     * @param depth 0 is default
     * @return the lineNumber
     */
    public static int getCallingLineNumber(final int depth) {
        return getCallingElement(depth).getLineNumber();
    }

    /**
     * @return the className
     */
    public static String getCallingClassName() {
        return getCallingClassName(0);
    }

    /**
     * @param depth 0 is default
     * @return the className
     */
    public static String getCallingClassName(final int depth) {
        return getCallingElement(depth).getClassName();
    }

    /**
     * @return the filename
     */
    public static String getCallingFilename() {
        return getCallingFilename(0);
    }

    /**
     * @param depth 0 is default
     * @return the filename
     */
    public static String getCallingFilename(final int depth) {
        return getCallingElement(depth).getFileName();
    }

    /**
     * @return the callingClass
     */
    public static Class<?> getCallingClass() {
        return getCallingClass(0);
    }

    /**
     * @param depth 0 is default
     * @return the callingClass
     */
    public static Class<?> getCallingClass(final int depth) {
        // Returns null when the named class cannot be loaded.
        Class<?> clazz = null;
        try {
            clazz = Class.forName(getCallingElement(depth).getClassName());
        } catch (ClassNotFoundException e) {
            // ignore
        }
        return clazz;
    }

    /**
     * Logs one error-level line per frame, so a deep stack produces many log entries.
     */
    public static void logStackTrace(String tag) {
        for(StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            LogCat.e(tag, "        at " + stackTraceElement.toString());
        }
    }

}
