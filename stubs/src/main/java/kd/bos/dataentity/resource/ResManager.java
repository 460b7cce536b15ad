/*
 * Stand-in for the host platform (kd.bos), which can't be had here: localised texts. There is one
 * language here, so a text is returned as written, formatted with its arguments when it has any.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
