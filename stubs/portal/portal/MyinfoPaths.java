// Part of the portal stand-in: my info, messages, message centre, fees and taxi.
package portal;

class MyinfoPaths {

    static void register(Portal p) {
    }
}
