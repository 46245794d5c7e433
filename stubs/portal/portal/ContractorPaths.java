// Part of the portal stand-in: the contractors' (vendors' and builders') screens.
package portal;

class ContractorPaths {

    static void register(Portal p) {
    }
}
