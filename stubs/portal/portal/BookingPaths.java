// Part of the portal stand-in: households and facility bookings.
package portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class BookingPaths {

    static void register(Portal p) {
        p.on("/mobile_and/get_hidlist.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> h : p.store.where("households", "comid", req.param("comid"))) rows.add(Map.of("hid", h.get("hid")));
            return Portal.Reply.rows("hidlist", rows);
        });
    }
}
