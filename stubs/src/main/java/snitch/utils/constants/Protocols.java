// Stand-in for the snitch.utils library: only the members that snitch.compiler calls.
package snitch.utils.constants;

/**
 * URI strings for in-memory files; the name given becomes the end of the URI's path.
 */
public final class Protocols {
    private Protocols() {
    }

    public static String URIStringProtocol(String name) {
        return "string:///" + name;
    }

    public static String URIBytesProtocol(String name) {
        return "bytes:///" + name;
    }
}
