/* Stand-in for the host platform (kd.bos), written from this project's callers: resource texts; the default text is the text (one language), formatted with its arguments. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
