// Part of the portal stand-in: day plan and tasks. Table "dayplans" holds the work log (dtype "0"), the tasks raised by
// residents ("1") and by the committee ("2"), each row: id, comid, dtype, author, year, month, day (month 1-12, no zero
// padding), info, result, plan_cost, state ("1" done), next_year, next_month, next_day, pic1..pic5 (file names under
// /web_plan/, "" when none). Table "dayplan_progress" holds a task's progress entries: id, dp_id, comid, info, mdate,
// pic1..pic5.
package portal;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DayplanPaths {

    private static final String[] DAY_KEYS = {"id", "author", "year", "month", "day", "info", "result", "plan_cost",
            "state", "next_year", "next_month", "next_day", "pic1", "pic2", "pic3", "pic4", "pic5"};

    static void register(Portal p) {
        p.on("/mobile_and/get_day_plan.php", req -> dayList(p.store, req.param("comid"), date(req, "yy", "mm", "dd")));
        p.on("/mobile_and/put_day_plan.php", req -> {
            String dtype = req.param("dtype").isEmpty() ? "0" : req.param("dtype");
            String[] ymd = date(req, "yearID", "monthID", "plan_day");
            p.store.insert("dayplans", "comid", req.param("comid"), "dtype", dtype, "author", req.param("author"),
                    "year", ymd[0], "month", ymd[1], "day", ymd[2], "info", req.param("info"), "result", "", "plan_cost", "",
                    "state", "0", "next_year", "", "next_month", "", "next_day", "",
                    "pic1", "", "pic2", "", "pic3", "", "pic4", "", "pic5", "");
            return dtype.equals("0") ? dayList(p.store, req.param("comid"), ymd) : taskList(p.store, req.param("comid"), dtype);
        });
        p.on("/mobile_and/del_day_plan.php", req -> {
            Map<String, String> row = p.store.find("dayplans", "id", req.param("id"));
            if (row == null) return Portal.Reply.rows("dayplan", new ArrayList<>());
            p.store.table("dayplans").remove(row);
            dropPictures(p.store, row);
            return dayList(p.store, row.get("comid"), new String[]{row.get("year"), row.get("month"), row.get("day")});
        });
        p.on("/mobile_and/put_day_plan_pic.php", req -> {
            Map<String, String> row = p.store.find("dayplans", "id", req.param("sid"), "dtype", "0");
            if (row == null) return missing();
            savePictures(p.store, req, row, "dp" + row.get("id"));
            return Portal.Reply.json("status", "OK");
        });
        p.on("/mobile_and/put_day_plan_result.php", req -> {
            Map<String, String> row = p.store.find("dayplans", "id", req.param("id"));
            if (row == null) return missing();
            row.put("result", Portal.Request.decode(req.param("result")));
            row.put("plan_cost", Portal.Request.decode(req.param("cost")));
            if (req.param("type").equals("0")) {
                row.put("state", req.param("done").equals("1") ? "1" : "0");
                String[] next = req.param("done").equals("1") ? new String[]{"", "", ""} : req.param("next").split("-");
                row.put("next_year", next[0]);
                row.put("next_month", next[1]);
                row.put("next_day", next[2]);
            }
            return Portal.Reply.json("status", "OK");
        });
        p.on("/mobile_and/get_mission_plan.php", req -> taskList(p.store, req.param("comid"), req.param("dtype")));
        p.on("/mobile_and/chk_mission_plan.php", req -> {
            Map<String, String> row = p.store.find("dayplans", "id", req.param("dp_id"), "comid", req.param("comid"));
            if (row == null) return missing();
            row.put("state", "1");
            return Portal.Reply.json("status", "OK");
        });
        p.on("/mobile_and/get_mission_plan_detail.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> e : p.store.where("dayplan_progress", "dp_id", req.param("dp_id"), "comid", req.param("comid"))) {
                Map<String, String> out = new LinkedHashMap<>();
                out.put("dpmid", e.get("id"));
                out.put("mdate", e.get("mdate"));
                out.put("info", e.get("info"));
                for (int n = 1; n <= 5; n++) out.put("pic" + n, e.get("pic" + n));
                rows.add(out);
            }
            return Portal.Reply.rows("dayplan", rows);
        });
        p.on("/mobile_and/put_mission_plan_pic.php", req -> {
            Map<String, String> entry;
            if (req.param("dmp_id").isEmpty()) {
                if (p.store.find("dayplans", "id", req.param("dp_id"), "comid", req.param("comid")) == null) return missing();
                entry = p.store.insert("dayplan_progress", "dp_id", req.param("dp_id"), "comid", req.param("comid"),
                        "info", "", "mdate", Store.now(), "pic1", "", "pic2", "", "pic3", "", "pic4", "", "pic5", "");
            } else {
                entry = p.store.find("dayplan_progress", "id", req.param("dmp_id"));
                if (entry == null) return missing();
            }
            if (!req.param("info").isEmpty()) entry.put("info", Portal.Request.decode(req.param("info")));
            savePictures(p.store, req, entry, "m" + entry.get("id"));
            return Portal.Reply.json("status", "OK");
        });
        p.on("/mobile_and/del_mission_plan_Detail.php", req -> {
            Map<String, String> entry = p.store.find("dayplan_progress", "id", req.param("dpm_id"), "comid", req.param("comid"));
            if (entry == null) return missing();
            p.store.table("dayplan_progress").remove(entry);
            dropPictures(p.store, entry);
            return Portal.Reply.json("status", "OK");
        });
    }

    /** The requested Y, M, D (month 1-12) from three parameters; today when they are not all given. */
    private static String[] date(Portal.Request req, String y, String m, String d) {
        if (req.param(y).matches("\\d+") && req.param(m).matches("\\d+") && req.param(d).matches("\\d+"))
            return new String[]{String.valueOf(Integer.parseInt(req.param(y))), String.valueOf(Integer.parseInt(req.param(m))),
                    String.valueOf(Integer.parseInt(req.param(d)))};
        LocalDate today = LocalDate.now();
        return new String[]{String.valueOf(today.getYear()), String.valueOf(today.getMonthValue()), String.valueOf(today.getDayOfMonth())};
    }

    /** The work log of a community on one day. */
    private static Portal.Reply dayList(Store s, String comid, String[] ymd) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : s.where("dayplans", "comid", comid, "dtype", "0", "year", ymd[0], "month", ymd[1], "day", ymd[2])) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String k : DAY_KEYS) out.put(k, r.get(k));
            rows.add(out);
        }
        return Portal.Reply.rows("dayplan", rows);
    }

    /** The open tasks of one kind, newest first. */
    private static Portal.Reply taskList(Store s, String comid, String dtype) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : s.where("dayplans", "comid", comid, "dtype", dtype))
            if (!"1".equals(r.get("state")))
                rows.add(Map.of("info", r.get("info"), "date", r.get("year") + "-" + r.get("month") + "-" + r.get("day"), "id", r.get("id")));
        Collections.reverse(rows);
        return Portal.Reply.rows("dayplan", rows);
    }

    /** Stores the picture parts dayplan1..dayplan5 under /web_plan/ and names them in the row's pic1..pic5. */
    private static void savePictures(Store s, Portal.Request req, Map<String, String> row, String prefix) {
        for (int n = 1; n <= 5; n++) {
            byte[] bytes = req.files.get("dayplan" + n);
            if (bytes == null) continue;
            String old = row.get("pic" + n);
            if (old != null && !old.isEmpty()) s.files.remove("/web_plan/" + old);
            String name = prefix + "_" + n + "_" + s.nextId() + ".jpg";
            s.files.put("/web_plan/" + name, bytes);
            row.put("pic" + n, name);
        }
    }

    private static void dropPictures(Store s, Map<String, String> row) {
        for (int n = 1; n <= 5; n++) {
            String pic = row.get("pic" + n);
            if (pic != null && !pic.isEmpty()) s.files.remove("/web_plan/" + pic);
        }
    }

    private static Portal.Reply missing() {
        return new Portal.Reply(404, "text/plain; charset=utf-8", "no such record".getBytes(StandardCharsets.UTF_8));
    }
}
