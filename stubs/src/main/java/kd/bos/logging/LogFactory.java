/*
 * Stand-in for the host platform (kd.bos), which can't be had here: hands out loggers.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
