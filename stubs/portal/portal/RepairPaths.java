// Part of the portal stand-in: repair threads of households, builders and equipment vendors, one store shared by the
// /mobile_and paths and the /equip/api/rsc ones.
//
// repair_threads: id (the threadid), comid, type ("0" a household's item; "1" a builder item from a household's
//   item, "2" a community item for the builder; "3" an equipment item), hid, iintid (who reported it), vid (the
//   account it is assigned to, "" none), ftitle, fdatetime, replytime, actiontime1 (executed), actiontime2 (closed),
//   ticketid, attorney.
// repair_entries: id (the accesskey), threadid, author, fsex, iintid, email, hid, ftitle, fcontent, fcontent2,
//   fdatetime, splace, sproblem, picurl ("" or ../upload/repair/<id>.jpg), deleted ("0" / "1"), replyto; an equipment
//   report may add equip_class, equip_name, equip_abnormal.
// repair_vendors: comid, kind ("builder" / "vendor"), value (the account), text (the name shown).
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RepairPaths {

    /** Tables of thread entries that del_formx_item.php deletes from (ids are unique across tables). */
    static final List<String> ENTRY_TABLES = List.of("repair_entries", "comm_posts");

    static void register(Portal p) {
        // Legacy screens (Apache GETs and multipart uploads).
        p.on("/mobile_and/u_publist.php", req -> {
            List<String> types = Arrays.asList(req.param("type").equals("1") ? new String[]{"1", "2"}
                    : req.param("type").equals("2") ? new String[]{"3"} : new String[]{"0"});
            return Portal.Reply.rows("publist", rows(threads(p.store, req.param("comid"), types, null)));
        });
        p.on("/mobile_and/u_publist_detail.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("threadid"));
            if (t != null) {
                for (Map<String, String> e : p.store.where("repair_entries", "threadid", t.get("id"))) {
                    Map<String, String> row = new LinkedHashMap<>(e);
                    row.remove("id");
                    row.remove("replyto");
                    row.put("threadid", t.get("id"));
                    row.put("accesskey", e.get("id"));
                    row.put("editable", req.param("iintid").equals(e.get("iintid")) ? "1" : "0");
                    for (String k : new String[]{"replytime", "actiontime1", "actiontime2", "ticketid", "attorney"}) row.put(k, t.get(k));
                    for (String k : new String[]{"equip_class", "equip_name", "equip_abnormal"}) row.put(k, e.getOrDefault(k, ""));
                    rows.add(0, row);
                }
            }
            return Portal.Reply.rows("publist_detail", rows);
        });
        p.on("/mobile_and/get_vendor_list.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> v : p.store.where("repair_vendors", "comid", req.param("comid"), "kind", "vendor"))
                rows.add(Map.of("text", v.get("text"), "value", v.get("value")));
            return Portal.Reply.rows("vlist", rows);
        });
        p.on("/mobile_and/update_fourmx_time.php", req -> {
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("threadid"));
            if (t == null || !req.param("type").matches("[12]")) return Portal.Reply.json("status", "NOP");
            if (isSet(t, "actiontime" + req.param("type"))) return Portal.Reply.json("status", "OK");
            t.put("actiontime" + req.param("type"), Store.now());
            // A builder's or vendor's item set executed / completed tells whoever filed it.
            if (!t.get("type").equals("0") && !t.get("iintid").isEmpty())
                p.store.notify(t.get("comid"), t.get("iintid"), "修繕: " + (req.param("type").equals("1") ? "已執行 " : "已完成 ") + t.get("ftitle"), "修繕通知");
            return Portal.Reply.json("status", "OK");
        });
        p.on("/mobile_and/del_formx_item.php", req -> {
            for (String table : ENTRY_TABLES) {
                Map<String, String> e = p.store.find(table, "id", req.param("akey"), "threadid", req.param("tkey"));
                if (e != null) {
                    e.put("deleted", "1");
                    return Portal.Reply.json("status", "OK");
                }
            }
            return Portal.Reply.json("status", "NOP");
        });
        p.on("/mobile_and/get_popup_id_admin.php", popup(p, "popup_id"));
        p.on("/mobile_and/put_popup_id_admin.php", putReply(p));
        // A new report (UploadAsync_admin1_Add, also the day plan's and the public-area reports): all fields URL-encoded.
        p.on("/mobile_and/put_publist_add.php", req -> {
            String comid = req.decoded("icomid"), hid = req.decoded("ihid"), vid = assignee(p.store, comid, req.decoded("ivid"));
            Map<String, String> v = vid.isEmpty() ? null : p.store.find("repair_vendors", "comid", comid, "value", vid);
            String type = !hid.isEmpty() ? "0" : v == null ? "2" : v.get("kind").equals("builder") ? "1" : "3";
            String now = Store.now(), title = req.decoded("ititle");
            Map<String, String> t = p.store.insert("repair_threads", "comid", comid, "type", type, "hid", hid,
                    "iintid", req.decoded("iintid"), "vid", vid, "ftitle", title, "fdatetime", now, "replytime", "",
                    "actiontime1", "", "actiontime2", "", "ticketid", req.decoded("ivoucher"), "attorney", req.decoded("ianame"));
            Map<String, String> e = p.store.insert("repair_entries", "threadid", t.get("id"), "author", req.decoded("iname"),
                    "fsex", req.decoded("isex"), "iintid", req.decoded("iintid"), "email", req.decoded("iemail"), "hid", hid,
                    "ftitle", title, "fcontent", req.decoded("icontent"), "fcontent2", req.decoded("imisc"), "fdatetime", now,
                    "splace", join(req.decoded("isplace"), req.decoded("isplaceother")),
                    "sproblem", join(req.decoded("isproblem"), req.decoded("isproblemother")), "picurl", "", "deleted", "0", "replyto", "");
            picture(p.store, e, req);
            if (!vid.isEmpty()) p.store.notify(comid, vid, "修繕: " + title, "修繕通知");
            return Portal.Reply.json("status", "OK");
        });

        // The unified screens (Volley form posts); replies name their outcome in "success".
        p.on("/equip/api/rsc/repair_list.php", req -> {
            String type = req.param("type");
            List<String> types = Arrays.asList(type.equals("22") ? new String[]{"1", "2"} : type.equals("23") || type.equals("41")
                    ? new String[]{"3"} : type.equals("31") ? new String[]{"0", "1"} : type.equals("32") ? new String[]{"2"} : new String[]{"0"});
            String assigned = type.startsWith("3") || type.startsWith("4") ? req.param("ausername") : null;
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> t : threads(p.store, req.param("comid"), types, assigned))
                rows.add(Map.of("threadid", t.get("id"), "ftitle", t.get("ftitle"), "fdatetime", t.get("fdatetime"),
                        "freply", isSet(t, "replytime") ? "1" : "0", "dir_reply", dirReply(t)));
            return Portal.Reply.json("success", "查詢完成", "data", rows);
        });
        p.on("/equip/api/rsc/repair_get.php", req -> {
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("thread_id"));
            if (t == null) return Portal.Reply.json("success", "", "error", "查無此事項");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> e : p.store.where("repair_entries", "threadid", t.get("id"))) {
                Map<String, String> row = new LinkedHashMap<>();
                for (String k : new String[]{"threadid", "hid", "author", "fdatetime", "ftitle", "fcontent", "fcontent2", "splace", "sproblem", "deleted"})
                    row.put(k, e.getOrDefault(k, ""));
                row.put("accesskey", e.get("id"));
                row.put("pic1", e.getOrDefault("picurl", "").isEmpty() ? "" : req.base + "/" + e.get("picurl").replace("../", ""));
                row.put("pic2", "");
                row.put("pic3", "");
                for (String k : new String[]{"replytime", "actiontime1", "actiontime2"}) row.put(k, t.get(k));
                row.put("freply", isSet(t, "replytime") ? "1" : "0");
                row.put("dir_reply", dirReply(t));
                for (String k : new String[]{"equip_name", "equip_spec", "equip_seq", "equip_abnormal", "equip_class", "equip_sysname"})
                    row.put(k, e.getOrDefault(k, ""));
                rows.add(row);
            }
            return Portal.Reply.json("success", "查詢完成", "data", rows);
        });
        p.on("/equip/api/rsc/repair_del.php", req -> {
            Map<String, String> e = p.store.find("repair_entries", "id", req.param("accesskey"), "threadid", req.param("thread_id"));
            if (e == null) return Portal.Reply.json("success", "", "error", "查無此訊息");
            e.put("deleted", "1");
            return Portal.Reply.json("success", "訊息刪除成功");
        });
        p.on("/equip/api/rsc/repair_info.php", req -> {
            Map<String, String> builder = p.store.find("repair_vendors", "comid", req.param("comid"), "kind", "builder");
            if (!req.param("key").equals("vendor") || builder == null) return Portal.Reply.json("success", "", "error", "查無廠商");
            List<Map<String, String>> vendors = new ArrayList<>();
            for (Map<String, String> v : p.store.where("repair_vendors", "comid", req.param("comid"), "kind", "vendor"))
                vendors.add(Map.of("ausername", v.get("value"), "aname", v.get("text")));
            return Portal.Reply.json("success", "廠商列表", "data",
                    Map.of("builder", Map.of("ausername", builder.get("value"), "aname", builder.get("text")), "vendor", vendors));
        });
        p.on("/equip/api/rsc/repair_redir.php", req -> {
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("thread_id"));
            if (t == null || p.store.find("repair_vendors", "comid", t.get("comid"), "value", req.param("ausername")) == null)
                return Portal.Reply.json("success", "", "error", "查無此事項或廠商");
            t.put("vid", req.param("ausername"));
            p.store.notify(t.get("comid"), t.get("vid"), "修繕: 轉發 " + t.get("ftitle"), "修繕通知");
            return Portal.Reply.json("success", "已轉發");
        });
        p.on("/equip/api/rsc/repair_proc.php", req -> {
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("thread_id"));
            String key = req.param("act").equals("exec_done") ? "actiontime1" : req.param("act").equals("close") ? "actiontime2" : null;
            if (t == null || key == null) return Portal.Reply.json("success", "", "error", "無法設定");
            if (!isSet(t, key)) t.put(key, Store.now());
            return Portal.Reply.json("success", key.equals("actiontime1") ? "設定執行完成" : "修繕提報設為已結案");
        });
    }

    /** A reply popup's form: the thread's community, household and title, and the replier's own name, sex and email. */
    static Portal.Handler popup(Portal p, String func) {
        return req -> {
            Map<String, String> acc = p.store.find("accounts", "iextid", req.param("iextid"), "passwd", req.param("passwd"));
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("threadid"));
            if (acc == null || t == null) return Portal.Reply.json("func", "nop");
            Map<String, String> com = p.store.find("communities", "comid", t.get("comid"));
            return Portal.Reply.json("func", func, "comid", t.get("comid"), "hid", t.get("hid"), "name", acc.get("aname"),
                    "sex", acc.getOrDefault("sex", "1"), "iintid", acc.get("iintid"), "title", t.get("ftitle"),
                    "community_name", com == null ? "" : com.get("comname"), "email", acc.get("email"));
        };
    }

    /** A reply's upload (UploadAsync_admin1, _admin2, _contractor): iname, icontent, ihid, ititle, icontent2 (where sent)
     *  and chkpic come URL-encoded. */
    static Portal.Handler putReply(Portal p) {
        return req -> {
            Map<String, String> t = p.store.find("repair_threads", "id", req.param("itid"));
            if (t == null) return Portal.Reply.json("status", "NOP");
            reply(p.store, t, req, req.decoded("iname"), req.param("isex"), req.param("iintid"), req.param("iemail"),
                    req.decoded("ihid"), req.decoded("ititle"), req.decoded("icontent"), req.decoded("icontent2"), req.param("iaccesskey"));
            return Portal.Reply.json("status", "OK");
        };
    }

    /** List rows of threads: a running number, the title and date, and 是 / 未 for replied, executed and closed. */
    static List<Map<String, String>> rows(List<Map<String, String>> threads) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : threads) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("seq", String.valueOf(rows.size() + 1));
            row.put("threadid", t.get("id"));
            row.put("ftitle", t.get("ftitle"));
            row.put("fdatetime", t.get("fdatetime"));
            row.put("rep", isSet(t, "replytime") ? "是" : "未");
            row.put("exe", isSet(t, "actiontime1") ? "是" : "未");
            row.put("clo", isSet(t, "actiontime2") ? "是" : "未");
            rows.add(row);
        }
        return rows;
    }

    /** A community's threads of the given types, newest first; only those assigned to an account when one is given. */
    static List<Map<String, String>> threads(Store s, String comid, List<String> types, String assigned) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> t : s.where("repair_threads", "comid", comid))
            if (types.contains(t.get("type")) && (assigned == null || assigned.equals(t.get("vid")))) out.add(0, t);
        return out;
    }

    /** Adds a reply to a thread, with its picture if one came; the first reply sets the thread's reply time. */
    static Map<String, String> reply(Store s, Map<String, String> t, Portal.Request req, String author, String sex, String iintid,
                                     String email, String hid, String title, String content, String content2, String replyto) {
        String now = Store.now();
        Map<String, String> e = s.insert("repair_entries", "threadid", t.get("id"), "author", author, "fsex", sex, "iintid", iintid,
                "email", email, "hid", hid, "ftitle", title, "fcontent", content, "fcontent2", content2, "fdatetime", now,
                "splace", "", "sproblem", "", "picurl", "", "deleted", "0", "replyto", replyto);
        picture(s, e, req);
        if (!isSet(t, "replytime")) t.put("replytime", now);
        for (String to : new String[]{t.get("iintid"), t.get("vid")})
            if (to != null && !to.isEmpty() && !to.equals(iintid)) s.notify(t.get("comid"), to, "回覆修繕需求: " + t.get("ftitle"), "修繕通知");
        return e;
    }

    /** Keeps an uploaded item_pic (sent when chkpic is not "0") where the screens load it from. */
    private static void picture(Store s, Map<String, String> e, Portal.Request req) {
        byte[] pic = req.files.get("item_pic");
        if (pic == null || pic.length == 0 || req.decoded("chkpic").equals("0")) return;
        s.files.put("/upload/repair/" + e.get("id") + ".jpg", pic);
        e.put("picurl", "../upload/repair/" + e.get("id") + ".jpg");
    }

    /** The account a report goes to: "X" is the community's builder; else a vendor's account. */
    private static String assignee(Store s, String comid, String vid) {
        Map<String, String> v = vid.equals("X") ? s.find("repair_vendors", "comid", comid, "kind", "builder")
                : s.find("repair_vendors", "comid", comid, "value", vid);
        return v == null ? "" : v.get("value");
    }

    private static String dirReply(Map<String, String> t) {
        return String.valueOf((isSet(t, "actiontime1") ? 1 : 0) | (isSet(t, "actiontime2") ? 2 : 0));
    }

    private static boolean isSet(Map<String, String> t, String key) {
        return !t.getOrDefault(key, "").isEmpty();
    }

    private static String join(String list, String other) {
        return other.isEmpty() ? list : list.isEmpty() ? other : list + "," + other;
    }
}
