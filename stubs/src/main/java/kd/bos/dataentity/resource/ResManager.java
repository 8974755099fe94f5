/* Stand-in for the host platform (kd.bos), written from this project's callers: texts by resource key; the default (Chinese) text is the text, formatted with the arguments given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
