// Part of the portal stand-in: day plan and tasks.
package portal;

class DayplanPaths {

    static void register(Portal p) {
    }
}
