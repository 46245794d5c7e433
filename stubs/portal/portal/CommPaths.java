// Part of the portal stand-in: community boards, message board and documents.
package portal;

class CommPaths {

    static void register(Portal p) {
    }
}
