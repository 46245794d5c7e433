// Part of the portal stand-in: households and facility bookings.
package portal;

class BookingPaths {

    static void register(Portal p) {
    }
}
