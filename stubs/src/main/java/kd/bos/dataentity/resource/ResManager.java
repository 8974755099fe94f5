/* Stand-in for the host platform (kd.bos), written from this project's callers: localized texts; the default text is the text, %s filled from the arguments. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
