// Part of the portal stand-in: households and facility bookings (rooms, their time slots, bookings paid in the
// households' points), the facility images and the two booking pages.
package portal;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class BookingPaths {

    private static final String WEEK = "日一二三四五六";

    static void register(Portal p) {
        p.on("/mobile_and/get_hidlist.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> h : p.store.where("households", "comid", req.param("comid"))) rows.add(Map.of("hid", h.get("hid")));
            return Portal.Reply.rows("hidlist", rows);
        });
        p.on("/mobile_and/A_household.php", req -> {
            Map<String, String> acc = p.store.find("accounts", "iextid", req.param("iextid"));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> h : p.store.where("households", "comid", acc == null ? "" : acc.get("comid")))
                rows.add(pick(h, "iextid", "hid", "iname", "ivalue", "ilocaladdr", "stat", "iintid"));
            return Portal.Reply.rows("household_list", rows);
        });

        // A household's own bookings, stat "1" while it can still be cancelled.
        p.on("/mobile_and/A_infrastructure.php", req -> {
            Map<String, String> h = p.store.find("households", "iextid", req.param("iextid"));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> b : bookings(p.store, h == null ? "" : h.get("comid"), h == null ? "" : h.get("iintid"), null)) {
                Map<String, String> r = row(p.store, b);
                r.put("stat", "1".equals(r.get("stat")) ? "1" : "0");
                rows.add(pick(r, "rid_name", "number", "exclusive", "bdate", "time", "stat", "comid", "iintid", "rid", "timeid"));
            }
            if (rows.isEmpty() && h != null) rows.add(new LinkedHashMap<>(Map.of("rid_name", "目前無預約資料", "number", "", "bdate", "",
                    "time", "", "stat", "0", "comid", h.get("comid"), "iintid", h.get("iintid"), "rid", "", "timeid", "")));
            return Portal.Reply.rows("reservelist", rows);
        });
        p.on("/mobile_and/A_reserve_delete.php", req -> {
            Map<String, String> h = p.store.find("households", "iextid", req.param("iextid"), "iintid", req.param("iintid"));
            boolean allowed = "0".equals(req.param("user_type")) ? h != null : staff(p.store, req.param("login_uname"), req.param("comid"));
            return Portal.Reply.json("func", allowed && cancel(p.store, req, num(req.param("delbook_num"))) ? "done" : "undone");
        });

        // The rooms of a household's community (or of the community named, for the rules page).
        p.on("/mobile_and/A_room_list.php", req -> {
            Map<String, String> h = p.store.find("households", "iintid", req.param("iintid"));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> room : p.store.where("rooms", "comid", h == null ? req.param("comid") : h.get("comid"))) {
                Map<String, String> r = pick(room, "rname", "rweek", "rtime", "dfilename", "remarks", "rcapacity", "rvalue", "rexclusivevalue", "rstate", "stat");
                r.put("rid", room.get("id"));
                rows.add(r);
            }
            return Portal.Reply.rows("roomlist", rows);
        });
        // The next two weeks; a day is bookable when the room is open then.
        p.on("/mobile_and/A_reserve_date.php", req -> {
            Map<String, String> room = p.store.find("rooms", "id", req.param("rid"));
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; room != null && i < 14; i++) {
                LocalDate d = LocalDate.now().plusDays(i);
                int w = d.getDayOfWeek().getValue() % 7;
                Map<String, String> r = new LinkedHashMap<>();
                r.put("year", String.valueOf(d.getYear()));
                r.put("month", String.format("%02d", d.getMonthValue()));
                r.put("day", String.format("%02d", d.getDayOfMonth()));
                r.put("week", WEEK.substring(w, w + 1));
                r.put("now_time", d.toString());
                r.put("rparam2", room.get("rparam2"));
                r.put("stat", "1".equals(room.get("rstate")) && room.get("opendays").contains(String.valueOf(w)) ? "1" : "0");
                rows.add(r);
            }
            return Portal.Reply.rows("reserve", rows);
        });
        p.on("/mobile_and/A_section_list.php", req -> {
            Map<String, String> h = p.store.find("households", "iintid", req.param("iintid"));
            Map<String, String> room = p.store.find("rooms", "id", req.param("rid"));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> slot : room == null ? List.<Map<String, String>>of() : p.store.where("slots", "rid", room.get("id"))) {
                int left = left(p.store, room, req.param("bdate"), slot.get("id"));
                Map<String, String> r = new LinkedHashMap<>();
                r.put("rtime", slot.get("start_time") + "-" + slot.get("end_time"));
                r.put("timeid", slot.get("id"));
                r.put("exclusive_dsc", left == num(room.get("rcapacity")) ? "可包場" : "不可包場");
                r.put("surplus_num", String.valueOf(left));
                r.put("rcapacity", room.get("rcapacity"));
                r.put("stat", "1");
                rows.add(r);
            }
            return Portal.Reply.json("func", h == null ? "none" : "section_list", "user_hid", h == null ? "" : h.get("hid"),
                    "user_ivalue", h == null ? "" : h.get("ivalue"), "data", rows);
        });
        // Books places (or the whole room) in one slot, paid with the household's points at the room's prices.
        p.on("/mobile_and/A_reservesure.php", req -> {
            Map<String, String> h = p.store.find("households", "iintid", req.param("iintid"), "comid", req.param("comid"));
            Map<String, String> room = p.store.find("rooms", "id", req.param("rid"), "comid", req.param("comid"));
            Map<String, String> slot = p.store.find("slots", "id", req.param("timeid"), "rid", req.param("rid"));
            boolean whole = "1".equals(req.param("exclusive"));
            if (h == null || room == null || slot == null || !"1".equals(room.get("rstate")) || !req.param("bdate").matches("\\d{4}-\\d{2}-\\d{2}"))
                return Portal.Reply.json("func", "0");
            int left = left(p.store, room, req.param("bdate"), slot.get("id")), capacity = num(room.get("rcapacity"));
            int places = whole ? capacity : num(req.param("num"));
            int cost = whole ? num(room.get("rexclusivevalue")) : places * num(room.get("rvalue"));
            if (places < 1 || (whole ? left < capacity : places > left) || cost > num(h.get("ivalue"))) return Portal.Reply.json("func", "0");
            h.put("ivalue", String.valueOf(num(h.get("ivalue")) - cost));
            Map<String, String> b = p.store.find("bookings", "comid", req.param("comid"), "iintid", h.get("iintid"), "rid", room.get("id"),
                    "bdate", req.param("bdate"), "timeid", slot.get("id"), "exclusive", "0", "stat", "1");
            if (b != null && !whole) {
                b.put("number", String.valueOf(num(b.get("number")) + places));
                b.put("point", String.valueOf(num(b.get("point")) + cost));
            } else {
                p.store.insert("bookings", "comid", req.param("comid"), "iintid", h.get("iintid"), "rid", room.get("id"),
                        "bdate", req.param("bdate"), "timeid", slot.get("id"), "number", String.valueOf(places), "exclusive", whole ? "1" : "0",
                        "point", String.valueOf(cost), "stat", "1", "sign", "", "signed_at", "", "created_by", req.param("uname").isEmpty() ? h.get("iextid") : req.param("uname"));
            }
            return Portal.Reply.json("func", "1");
        });

        // The community's bookings for the staff: stat "1" unused, "0" used (signed), "2" expired unused.
        p.on("/myfare_resident/mobile_app_api/pub/get_book.php", req ->
                bookList(p.store, req.param("comid"), req.param("iintid").isEmpty() ? null : req.param("iintid"), "today".equals(req.param("type"))));
        p.on("/myfare_resident/mobile_app_api/pub/cancel_book.php", req -> {
            // The staff's cancel of a whole booking (its one caller's dialog asks to cancel the booking).
            if ("1".equals(req.param("user_type")) && staff(p.store, req.param("login_uname"), req.param("comid"))) cancel(p.store, req, -1);
            return bookList(p.store, req.param("comid"), null, false);
        });
        // Marks the listed bookings used with the signature, all or none; the lists are "'a','b'" with the k-th items together.
        p.on("/mobile_and/pda_update_booking_all.php", req -> {
            String[] rid = items(req.param("rid")), bdate = items(req.param("bdate")), timeid = items(req.param("timeid")), iintid = items(req.param("iintid"));
            List<Map<String, String>> found = new ArrayList<>();
            for (int i = 0; i < rid.length; i++) {
                Map<String, String> b = i < bdate.length && i < timeid.length && i < iintid.length ? p.store.find("bookings", "comid", req.param("curr_comid"),
                        "rid", rid[i], "bdate", bdate[i], "timeid", timeid[i], "iintid", iintid[i], "stat", "1") : null;
                if (b == null || "2".equals(row(p.store, b).get("stat"))) return Portal.Reply.text("not found");
                found.add(b);
            }
            if (found.isEmpty() || req.param("sign").isEmpty()) return Portal.Reply.text("not found");
            for (Map<String, String> b : found) {
                b.put("stat", "0");
                b.put("sign", req.param("sign"));
                b.put("signed_at", Store.now());
            }
            return Portal.Reply.text("OK");
        });

        for (Map<String, String> room : p.store.table("rooms"))
            p.on("/web/doctype6/" + room.get("comid") + "/" + room.get("dfilename"), req -> image(p.store, req.path));
        p.on("/myfare_resident/pub", req -> Portal.Reply.html(HOUSEHOLD_PAGE));
        p.on("/myfare_resident/pub/reserve_des.html", req -> Portal.Reply.html(RULES_PAGE));
    }

    private static Portal.Reply bookList(Store s, String comid, String iintid, boolean today) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> b : bookings(s, comid, iintid, today ? LocalDate.now().toString() : null)) {
            Map<String, String> r = row(s, b);
            r.remove("id");
            rows.add(r);
        }
        return rows.isEmpty() ? Portal.Reply.json("status", "沒資料") : Portal.Reply.json("status", "ok", "data", rows);
    }

    private static List<Map<String, String>> bookings(Store s, String comid, String iintid, String bdate) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> b : s.where("bookings", "comid", comid))
            if ((iintid == null || iintid.equals(b.get("iintid"))) && (bdate == null || bdate.equals(b.get("bdate")))) out.add(b);
        out.sort(Comparator.comparing((Map<String, String> b) -> b.get("bdate")).thenComparing(b -> s.find("slots", "id", b.get("timeid")).get("start_time")));
        return out;
    }

    /** A booking as the lists show it, with its room, slot and household. */
    private static Map<String, String> row(Store s, Map<String, String> b) {
        Map<String, String> room = s.find("rooms", "id", b.get("rid")), slot = s.find("slots", "id", b.get("timeid"));
        Map<String, String> h = s.find("households", "iintid", b.get("iintid"));
        LocalDate d = LocalDate.parse(b.get("bdate"));
        boolean over = LocalDateTime.parse(b.get("bdate") + "T" + slot.get("end_time")).isBefore(LocalDateTime.now());
        Map<String, String> r = new LinkedHashMap<>();
        r.put("id", b.get("id"));
        r.put("rid_name", room.get("rname"));
        r.put("exclusive", b.get("exclusive"));
        r.put("bdate", b.get("bdate"));
        r.put("time", slot.get("start_time") + "-" + slot.get("end_time"));
        r.put("comid", b.get("comid"));
        r.put("iintid", b.get("iintid"));
        r.put("rid", b.get("rid"));
        r.put("timeid", b.get("timeid"));
        r.put("iname", h == null ? "" : h.get("iname"));
        r.put("point", b.get("point"));
        r.put("stat", "1".equals(b.get("stat")) && over ? "2" : b.get("stat"));
        r.put("number", b.get("number"));
        r.put("start_time", slot.get("start_time"));
        r.put("end_time", slot.get("end_time"));
        r.put("weekday", String.valueOf(d.getDayOfWeek().getValue() % 7));
        return r;
    }

    /** Cancels places of an unused booking (an exclusive one, or with places -1 any one, whole) and gives its points back. */
    private static boolean cancel(Store s, Portal.Request req, int places) {
        Map<String, String> b = s.find("bookings", "comid", req.param("comid"), "iintid", req.param("iintid"), "rid", req.param("rid"),
                "bdate", req.param("bdate"), "timeid", req.param("timeid"), "stat", "1");
        if (b != null && places == -1) places = num(b.get("number"));
        if (b == null || "2".equals(row(s, b).get("stat")) || places < 1 || places > num(b.get("number"))) return false;
        Map<String, String> h = s.find("households", "iintid", b.get("iintid"));
        boolean whole = "1".equals(b.get("exclusive")) || places == num(b.get("number"));
        int refund = whole ? num(b.get("point")) : num(b.get("point")) / num(b.get("number")) * places;
        if (h != null) h.put("ivalue", String.valueOf(num(h.get("ivalue")) + refund));
        if (whole) {
            s.table("bookings").remove(b);
        } else {
            b.put("number", String.valueOf(num(b.get("number")) - places));
            b.put("point", String.valueOf(num(b.get("point")) - refund));
        }
        return true;
    }

    /** Places still free in a slot on a day: none once it is booked whole. */
    private static int left(Store s, Map<String, String> room, String bdate, String timeid) {
        int left = num(room.get("rcapacity"));
        for (Map<String, String> b : s.where("bookings", "rid", room.get("id"), "bdate", bdate, "timeid", timeid))
            left -= "1".equals(b.get("exclusive")) ? left : num(b.get("number"));
        return Math.max(left, 0);
    }

    private static boolean staff(Store s, String login, String comid) {
        return s.find("accounts", "iextid", login, "comid", comid) != null;
    }

    private static String[] items(String list) {
        return list.isEmpty() ? new String[0] : list.replace("'", "").split(",");
    }

    private static int num(String v) {
        return v != null && v.matches("\\d+") ? Integer.parseInt(v) : 0;
    }

    private static Map<String, String> pick(Map<String, String> row, String... keys) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, row.get(k));
        return out;
    }

    /** A facility's picture: a tile in a colour of its own, with a bar as long as the room is large. */
    private static Portal.Reply image(Store s, String path) throws Exception {
        String[] part = path.split("/");
        Map<String, String> room = s.find("rooms", "comid", part[3], "dfilename", part[4]);
        if (room == null) return new Portal.Reply(404, "text/plain; charset=utf-8", new byte[0]);
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 80; y++)
                img.setRGB(x, y, y > 60 && x < Math.min(120, 4 * num(room.get("rcapacity"))) ? 0xFFFFFF : Color.HSBtoRGB(num(room.get("id")) % 7 / 7f, 0.6f, 0.8f));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Portal.Reply(200, "image/png", out.toByteArray());
    }

    private static final String BRIDGE = """
            <script>
            function show(rows, line) {
              var ul = document.getElementById('list');
              ul.innerHTML = '';
              rows.forEach(function (r) { var li = document.createElement('li'); li.textContent = line(r); ul.appendChild(li); });
            }
            window.onload = function () { if (window.Android) Android.Start(); };
            </script>""";

    /** One household's bookings; the app gives its id, community and name through localStorage, then calls getlist(). */
    private static final String HOUSEHOLD_PAGE = """
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>住戶公設預約</title></head>
            <body><h3 id="who"></h3><ul id="list"></ul><button onclick="Android.backtolifebutler()">返回住戶清單</button>
            """ + BRIDGE + """
            <script>
            function getlist() {
              document.getElementById('who').textContent = localStorage.getItem('nickname') + ' 的公設預約';
              fetch('/myfare_resident/mobile_app_api/pub/get_book.php?type=all&comid=' + encodeURIComponent(localStorage.getItem('comid'))
                  + '&iintid=' + encodeURIComponent(localStorage.getItem('iintid')))
                .then(function (r) { return r.json(); })
                .then(function (j) { show(j.data || [], function (b) {
                  return b.bdate + ' ' + b.time + ' ' + b.rid_name + ' ' + (b.exclusive == '1' ? '包場' : b.number + '人')
                    + ' ' + {'0': '已使用', '1': '未使用', '2': '已過期'}[b.stat]; }); });
            }
            </script></body></html>""";

    /** The rules of the community's facilities, from the room list of the community the app names. */
    private static final String RULES_PAGE = """
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width"><title>公設預約說明</title></head>
            <body><h3>公設預約說明</h3>
            <p>公設以點數預約：每人每時段扣點，包場另計；預約時段開始前可取消並退還點數，使用時請於管理中心簽名。</p>
            <ul id="list"></ul><button onclick="Android.backtolifebutler()">返回</button>
            """ + BRIDGE + """
            <script>
            function getlist() {
              fetch('/mobile_and/A_room_list.php?comid=' + encodeURIComponent(localStorage.getItem('comid')))
                .then(function (r) { return r.json(); })
                .then(function (j) { show(j.data || [], function (r) {
                  return r.rname + '：' + r.rweek + ' ' + r.rtime + '，每人 ' + r.rvalue + ' 點，包場 ' + r.rexclusivevalue + ' 點，'
                    + r.rcapacity + ' 人。' + r.remarks + (r.rstate == '1' ? '' : '（暫停預約）'); }); });
            }
            </script></body></html>""";
}
