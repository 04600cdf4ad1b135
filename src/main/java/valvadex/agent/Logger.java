/*
 * Prints an id-tagged message, then the throwable's stack trace, to standard output.
 */
package valvadex.agent;

public class Logger {
    public static void println(String id, String message, Throwable t) {
        System.out.println("[" + id + "] " + message);
        t.printStackTrace(System.out);
    }
}
