// Part of the portal stand-in: repair threads of households, builders and equipment vendors.
package portal;

class RepairPaths {

    static void register(Portal p) {
    }
}
