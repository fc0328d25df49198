/*
 * Builds caller-location strings from the current stack trace.
 */
package cleaner.brk.security5.stats;

public abstract class CallerInfo {
    public static String getFileLineMethod(int up) {
        // Index 0 is this method, 1 is its caller and 2 is the caller's caller; Logger.error
        // passes 2.
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[up];
        StringBuffer toreturn = new StringBuffer();
        toreturn.append("[").append(traceElement.getFileName()).append(" | ").append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]");
        return toreturn.toString() + " ";
    }

    public static String _FUNC_() {
        return ((new Exception()).getStackTrace())[1].getMethodName();
    }
}
