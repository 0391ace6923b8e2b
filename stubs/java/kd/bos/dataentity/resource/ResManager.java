package kd.bos.dataentity.resource;

/**
 * Host stand-in: gives the source text of a resource; with arguments it is formatted with them.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
