// Stand-in for the host platform's resource texts: the default text, formatted with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String system, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
