// Part of the portal stand-in: login, version check, unread counts, push registration and the plain pages.
package portal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CorePaths {

    static void register(Portal p) {
        p.on("/mobile_and/checklogintype.php", req -> {
            Map<String, String> acc = p.store.find("accounts", "iextid", req.param("iextid"),
                    "passwd", req.param("passwd"), "ident", req.param("ident"));
            if (acc == null) return Portal.Reply.json("status", "NOP", "func", "iintid");
            Map<String, Object> out = new LinkedHashMap<>(acc);
            out.remove("passwd");
            out.put("status", "OK");
            out.put("func", "iintid");
            return Portal.Reply.json(out);
        });
        p.on("/myfare_resident/mobile_app_api/check_version.php", req -> {
            Map<String, String> c = p.store.find("versions", "app_type", req.param("app_type"), "device", req.param("device"));
            String url = c.get("store_url");
            return Portal.Reply.json("version", c.get("version"), "update_status", c.get("update_status"),
                    "store_url", url.startsWith("/") ? req.base + url : url);
        });
        p.on("/mobile_and/get_count.php", req -> {
            String user = req.param("iintid"), comid = req.param("comid");
            long since = req.param("msgTime").matches("\\d+") ? Long.parseLong(req.param("msgTime")) : 0;
            long last = since;
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> n : p.store.table("notifications")) {
                long id = Long.parseLong(n.get("id"));
                boolean mine = n.get("iintid").equals(user) || (n.get("iintid").isEmpty() && n.get("comid").equals(comid));
                if (id > since && mine && sendOnce(n, user)) {
                    data.add(Map.of("msg", n.get("msg"), "ctime", n.get("ctime"), "tit", n.get("tit")));
                    last = Math.max(last, id);
                }
            }
            Map<String, Integer> bySender = new LinkedHashMap<>();
            for (Map<String, String> m : p.store.where("chats", "to", user)) {
                long id = Long.parseLong(m.get("id"));
                if (id > since && sendOnce(m, user)) {
                    bySender.merge(m.get("sender"), 1, Integer::sum);
                    last = Math.max(last, id);
                }
            }
            List<Map<String, String>> msgData = new ArrayList<>();
            bySender.forEach((sender, n) -> msgData.add(Map.of("msgc", String.valueOf(n), "sender", sender, "reader", user)));
            return Portal.Reply.json("func", "msg_count", "msg_data", msgData, "data", data, "last_time", String.valueOf(last));
        });
        p.on("/mobile_and/set_regid.php", req -> {
            Map<String, String> reg = p.store.find("regids", "comid", req.param("comid"), "iintid", req.param("iintid"));
            if (reg == null) reg = p.store.insert("regids", "comid", req.param("comid"), "iintid", req.param("iintid"));
            reg.put("regid", req.param("regid"));
            return Portal.Reply.json("status", "REG", "func", "regid");
        });
        for (Map<String, String> page : p.store.table("pages")) {
            p.on(page.get("path"), req -> Portal.Reply.html(p.store.find("pages", "path", req.path).get("html")));
        }
    }

    /** The app adds what it gets to its counters, so each notification or message is counted for a user once. */
    private static boolean sendOnce(Map<String, String> row, String user) {
        String sent = row.getOrDefault("sent", ",");
        if (sent.contains("," + user + ",")) return false;
        row.put("sent", sent + user + ",");
        return true;
    }
}
