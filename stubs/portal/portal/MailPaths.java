// Part of the portal stand-in: mail and parcel hand-over. The desk registers packages (table "packages", seeded; no
// screen of the app registers one); pstate 0 is pending, anything else handed over (1 signed by the receiver, 4 taken
// back by the sender). put_mail_sign.php hands pending ones over with the receiver's signature.
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MailPaths {

    static final String[] TYPES = {"1", "2", "3", "4", "5", "6", "100", "101"};

    static void register(Portal p) {
        // Pending counts per household and type.
        p.on("/twibm_api/index.php?r=mail-reg/get-package-list", req -> {
            Map<String, Map<String, String>> byHid = new TreeMap<>();
            for (Map<String, String> pk : p.store.where("packages", "comid", req.param("comid"), "pstate", "0")) {
                Map<String, String> h = byHid.computeIfAbsent(pk.get("hid"), hid -> {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("hid", hid);
                    for (String t : TYPES) m.put(t, "0");
                    m.put("total", "0");
                    Map<String, String> house = p.store.find("households", "comid", req.param("comid"), "hid", hid);
                    m.put("iintid", house == null ? "" : house.get("iintid"));
                    return m;
                });
                h.computeIfPresent(pk.get("ptype"), (k, n) -> String.valueOf(Integer.parseInt(n) + 1));
                h.put("total", String.valueOf(Integer.parseInt(h.get("total")) + 1));
            }
            return Portal.Reply.json("status", "success", "msg", new ArrayList<>(byHid.values()));
        });
        Portal.Handler packageData = req -> {
            Map<?, ?> data = Portal.GSON.fromJson(req.param("data").isEmpty() ? "{}" : req.param("data"), Map.class);
            String comid = data.containsKey("comid") ? String.valueOf(data.get("comid")) : req.param("comid");
            String pstate = str(data, "pstate"), hid = str(data, "hid"), ptype = str(data, "ptype");
            String search = str(data, "app_search");
            List<String> extcodes = data.containsKey("extcode") ? Arrays.asList(str(data, "extcode").split(",")) : null;
            // iit2: the resident account from a household row or a pick-up code; it must belong to that household.
            if (data.containsKey("iit2") && p.store.find("households", "comid", comid, "hid", hid, "iintid", str(data, "iit2")) == null)
                return Portal.Reply.json("status", "success", "msg", new ArrayList<>());
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> pk : p.store.where("packages", "comid", comid)) {
                if (pstate.equals("0") && !pk.get("pstate").equals("0")) continue;
                if (pstate.equals("1") && pk.get("pstate").equals("0")) continue;
                if (!hid.isEmpty() && !pk.get("hid").equals(hid)) continue;
                if (!ptype.isEmpty() && !pk.get("ptype").equals(ptype)) continue;
                if (extcodes != null && !extcodes.contains(pk.get("extcode"))) continue;
                if (!search.isEmpty() && !(pk.get("hid") + " " + pk.get("receiver") + " " + pk.get("extcode") + " " + pk.get("source")).contains(search)) continue;
                rows.add(pk);
            }
            if (extcodes != null) rows.sort(Comparator.comparingInt(pk -> extcodes.indexOf(pk.get("extcode"))));
            else if (pstate.equals("1")) rows.sort(Comparator.comparing((Map<String, String> pk) -> pk.get("release_datetime")).reversed());
            else rows.sort(Comparator.comparing((Map<String, String> pk) -> pk.get("hid")).thenComparing(pk -> pk.get("rec_datetime")));
            String[] limit = str(data, "limit").split(",");
            if (limit.length == 2) {
                int from = Math.min(rows.size(), Integer.parseInt(limit[0].trim()));
                rows = rows.subList(from, Math.min(rows.size(), from + Integer.parseInt(limit[1].trim())));
            }
            return Portal.Reply.json("status", "success", "msg", rows);
        };
        p.on("/twibm_api/index.php?r=mail-reg/get-package-data", packageData);
        // The older path that get-package-data replaced, with the same form.
        p.on("/mobile_and/get_mail_deliver.php", packageData);
        // Hands the listed items over (hid "" = any household): all must still be pending.
        p.on("/mobile_and/put_mail_sign.php", req -> {
            String comid = req.param("comid"), hid = req.param("hid"), sign = req.param("sign");
            List<Map<String, String>> items = new ArrayList<>();
            for (String ext : Portal.Request.decode(req.param("extcode")).replace("'", "").split(",")) {
                Map<String, String> pk = p.store.find("packages", "comid", comid, "extcode", ext.trim(), "pstate", "0");
                if (pk == null || (!hid.isEmpty() && !pk.get("hid").equals(hid))) return Portal.Reply.text("NG");
                items.add(pk);
            }
            if (sign.isEmpty() || sign.startsWith("item_photo/")) return Portal.Reply.text("NG");
            for (Map<String, String> pk : items) {
                pk.put("pstate", "1");
                pk.put("release_datetime", Store.now());
                pk.put("sign", sign);
            }
            return Portal.Reply.text("OK");
        });
        p.on("/mobile_and/get_mail_detail.php", req -> {
            String ext = req.param("extcode"), hid = req.param("hid");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> pk : p.store.where("packages", "comid", req.param("comid")))
                if ((pk.get("extcode").equals(ext) || pk.get("extcode").equals(Portal.Request.decode(ext))) && (hid.isEmpty() || pk.get("hid").equals(hid)))
                    rows.add(pk);
            return Portal.Reply.rows("mail_detail", rows);
        });
        p.on("/mobile_and/get_mail_unreceived.php", req -> Portal.Reply.rows("mail_unreceived",
                p.store.where("packages", "comid", req.param("comid"), "hid", req.param("hid"), "pstate", "0")));
        // Photos the desk took of a hand-over, stored as a package's sign "item_photo/<file>".
        for (Map<String, String> photo : p.store.table("item_photos"))
            p.on(photo.get("path"), req -> Portal.Reply.file(Base64.getDecoder().decode(p.store.find("item_photos", "path", req.path).get("png"))));
    }

    private static String str(Map<?, ?> data, String key) {
        Object v = data.get(key);
        return v == null ? "" : String.valueOf(v);
    }
}
