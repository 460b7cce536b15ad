/*
 * Stand-in for the host platform (kd.bos), which can't be had here: a logger writing to stderr,
 * with {} placeholders filled in order.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("INFO " + name + ": " + message);
    }
}
