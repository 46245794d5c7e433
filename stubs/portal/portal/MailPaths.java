// Part of the portal stand-in: mail and parcel hand-over.
package portal;

class MailPaths {

    static void register(Portal p) {
    }
}
