// Part of the portal stand-in: community boards, message board and documents.
//
// comm_threads: id (the threadid), comid, board ("admin" committee items 委員交辦, "user" resident feedback 住戶反應,
//   "msg" the residents' message board), ftitle, fdatetime, hid, iintid and author (who opened it), occupation (the
//   poster's committee title), transed ("1" once transferred to the day plan), freply ("1" once it had a reply).
// comm_posts: id (the accesskey), threadid, author, fsex, iintid, email, hid, ftitle, fcontent, fcontent2 (the
//   explanation of an opening post, the result text of a reply), fdatetime, picurl ("" or ../upload/comm/<id>.jpg),
//   deleted ("0" / "1"), replyto; a thread's first post opens it.
// comm_docs: comid, dtype (1-7, the document categories of the community menu), title, fdate, body.
// comm_members: comid, cmtno, cmt_title, hid, iname, email, sdate, edate (the committee, page of dtype 8).
package portal;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CommPaths {

    private static final String[] CATEGORIES = {"", "一般公告", "文藝宣導", "環保設備", "會議記錄", "財務報表", "公設介紹", "管理規章", "委員名單"};

    static void register(Portal p) {
        String[][] boards = {{"admin", "_admin", "x"}, {"user", "_user", "xu"}, {"msg", "", ""}};
        for (String[] b : boards) {
            String board = b[0];
            p.on("/mobile_and/u_comm" + b[1] + ".php", req -> list(p.store, board, req));
            p.on("/mobile_and/u_comm_detail" + b[1] + ".php", req -> detail(p.store, board, req));
            p.on("/mobile_and/get_comm_msg_popup" + b[1] + ".php", req -> profile(p.store, board, req));
            p.on("/mobile_and/put_comm_msg_popup" + b[1] + ".php", req -> reply(p.store, board, req));
            p.on("/mobile_and/put_comm_msg_new" + b[1] + ".php", req -> create(p.store, board, req));
            // The committee board's posts are deleted by RepairPaths' del_formx_item.php (ENTRY_TABLES).
            if (!board.equals("admin")) p.on("/mobile_and/del_form" + b[2] + "_item.php", req -> {
                Map<String, String> e = p.store.find("comm_posts", "id", req.param("akey"), "threadid", req.param("tkey"));
                if (e == null || thread(p.store, board, e.get("threadid")) == null) return Portal.Reply.json("status", "NOP");
                e.put("deleted", "1");
                return Portal.Reply.json("status", "OK");
            });
        }
        p.on("/mobile_and/get_comm_msg_new.php", req -> profile(p.store, null, req));
        p.on("/mobile_and/put_trans_day_plan.php", req -> transfer(p.store, "admin", req.param("tid")));
        p.on("/mobile_and/put_trans_day_plan_user.php", req -> transfer(p.store, "user", req.param("tid")));

        p.on("/mobile_and/get_webdoc.php", req -> {
            String dtype = req.param("dtype"), comid = req.param("comid");
            if (!dtype.matches("[1-8]") || p.store.find("communities", "comid", comid) == null) return Portal.Reply.json("func", "nop");
            return Portal.Reply.json("func", dtype.equals("8") ? "webdoc_commity" : "webdoc",
                    "link", req.base + "/myfare_resident/pub/webdoc.php?comid=" + comid + "&dtype=" + dtype);
        });
        p.on("/myfare_resident/pub/webdoc.php", req -> {
            String dtype = req.param("dtype"), comid = req.param("comid");
            Map<String, String> c = p.store.find("communities", "comid", comid);
            if (!dtype.matches("[1-8]") || c == null) return Portal.Reply.html(MyinfoPaths.page("查無資料", ""));
            StringBuilder body = new StringBuilder();
            if (dtype.equals("8")) {
                body.append("<table>");
                for (Map<String, String> m : p.store.where("comm_members", "comid", comid))
                    body.append("<tr><td>").append(m.get("cmt_title")).append("</td><td>").append(m.get("iname")).append("</td><td>")
                            .append(m.get("hid")).append("</td><td>").append(m.get("sdate")).append("~").append(m.get("edate")).append("</td></tr>");
                body.append("</table>");
            } else {
                for (Map<String, String> d : MyinfoPaths.newestFirst(p.store.where("comm_docs", "comid", comid, "dtype", dtype)))
                    body.append("<h2>").append(d.get("title")).append("</h2><p>").append(d.get("fdate")).append("</p><p>")
                            .append(d.get("body")).append("</p>");
            }
            if (body.length() == 0 || body.toString().equals("<table></table>")) body.append("<p>目前沒有資料</p>");
            return Portal.Reply.html(MyinfoPaths.page(c.get("comname") + " " + CATEGORIES[Integer.parseInt(dtype)], body.toString()));
        });
    }

    /** A board's threads of a community, newest first; with a key, those whose title and posts hold each of its words. */
    private static Portal.Reply list(Store s, String board, Portal.Request req) {
        String key = req.param("key").trim();
        List<Map<String, String>> threads = s.where("comm_threads", "comid", req.param("comid"), "board", board);
        threads.sort((a, b) -> b.get("fdatetime").compareTo(a.get("fdatetime")));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : threads) {
            List<Map<String, String>> posts = s.where("comm_posts", "threadid", t.get("id"));
            int replies = 0;
            StringBuilder text = new StringBuilder(t.get("ftitle"));
            for (int i = 0; i < posts.size(); i++) {
                Map<String, String> e = posts.get(i);
                if (i > 0 && e.get("deleted").equals("0")) replies++;
                if (e.get("deleted").equals("0")) text.append('\n').append(e.get("fcontent")).append('\n').append(e.get("fcontent2"));
            }
            boolean found = true;
            for (String word : key.split("\\s+")) found &= text.indexOf(word) >= 0;
            if (!found) continue;
            rows.add(MyinfoPaths.row("seq", String.valueOf(rows.size() + 1), "threadid", t.get("id"), "ftitle", t.get("ftitle"),
                    "fdatetime", t.get("fdatetime"), "rep", String.valueOf(replies), "exe", t.get("transed").equals("1") ? "是" : "未",
                    "hid", t.get("hid"), "occupation", t.get("occupation"), "transed", t.get("transed")));
        }
        return Portal.Reply.rows("comm", rows);
    }

    /** A thread's posts in time order, the opening one (which alone carries the threadid) first. */
    private static Portal.Reply detail(Store s, String board, Portal.Request req) {
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> t = thread(s, board, req.param("threadid"));
        if (t != null) {
            for (Map<String, String> e : s.where("comm_posts", "threadid", t.get("id"))) {
                Map<String, String> row = MyinfoPaths.row("hid", e.get("hid"), "author", e.get("author"), "iintid", e.get("iintid"),
                        "fdatetime", e.get("fdatetime"), "ftitle", e.get("ftitle"), "fcontent", e.get("fcontent"),
                        "fcontent2", e.get("fcontent2"), "editable", req.param("iintid").equals(e.get("iintid")) ? "1" : "0",
                        "threadid", rows.isEmpty() ? t.get("id") : "", "deleted", e.get("deleted"), "accesskey", e.get("id"),
                        "picurl", e.get("picurl"), "freply", t.get("freply"));
                rows.add(row);
            }
        }
        return Portal.Reply.rows("comm_detail", rows);
    }

    /** The poster's profile for a reply form (with the thread's title) or, with no board, for a new-thread form. */
    private static Portal.Reply profile(Store s, String board, Portal.Request req) {
        Map<String, String> who = person(s, req.param("iextid"), req.param("passwd"));
        Map<String, String> t = board == null ? null : thread(s, board, req.param("threadid"));
        if (who == null || (board != null && t == null)) return Portal.Reply.json("func", "nop");
        Map<String, String> c = s.find("communities", "comid", who.get("comid"));
        Map<String, String> out = MyinfoPaths.row("func", board == null ? "popup_id_new" : "popup_id", "comid", who.get("comid"),
                "hid", who.get("hid"), "name", who.get("name"), "sex", who.get("sex"), "iintid", who.get("iintid"));
        if (t != null) out.put("title", t.get("ftitle"));
        if (t != null && !board.equals("msg")) out.put("cmt_title", who.get("cmt_title"));
        out.put("community_name", c == null ? "" : c.get("comname"));
        out.put("email", who.get("email"));
        return Portal.Reply.json(out);
    }

    /** A staff account or a resident (household) by login. */
    private static Map<String, String> person(Store s, String iextid, String passwd) {
        Map<String, String> a = s.find("accounts", "iextid", iextid, "passwd", passwd);
        if (a != null) return MyinfoPaths.row("comid", a.get("comid"), "hid", a.getOrDefault("ihid", ""), "name", a.get("aname"),
                "sex", a.getOrDefault("sex", "1"), "iintid", a.get("iintid"), "email", a.get("email"), "cmt_title", a.get("cmc_title"));
        Map<String, String> h = s.find("households", "iextid", iextid, "passwd", passwd);
        if (h == null) return null;
        Map<String, String> m = s.find("comm_members", "comid", h.get("comid"), "hid", h.get("hid"));
        return MyinfoPaths.row("comid", h.get("comid"), "hid", h.get("hid"), "name", h.get("iname"), "sex", h.getOrDefault("sex", ""),
                "iintid", h.get("iintid"), "email", m == null ? "" : m.get("email"), "cmt_title", m == null ? "" : m.get("cmt_title"));
    }

    /** A reply (UploadAsync_comm_msg and its subclasses; every field URL-encoded, iresult from the first-reply forms). */
    private static Portal.Reply reply(Store s, String board, Portal.Request req) {
        Map<String, String> t = thread(s, board, req.decoded("itid"));
        if (t == null) return Portal.Reply.json("status", "NOP");
        String iintid = req.decoded("iintid");
        String now = Store.now();
        post(s, req, t, now, req.decoded("icontent"), req.decoded("iresult"));
        t.put("freply", "1");
        Set<String> to = managers(s, t.get("comid"));
        to.add(t.get("iintid"));
        to.remove(iintid);
        announce(s, board, t, to, " 有回覆", now);
        return Portal.Reply.json("status", "OK");
    }

    /** A new thread (UploadAsync_comm_msg_new and its subclasses; icontent2 and ioccu from the board forms). */
    private static Portal.Reply create(Store s, String board, Portal.Request req) {
        String comid = req.decoded("icomid"), iintid = req.decoded("iintid"), now = Store.now();
        if (s.find("communities", "comid", comid) == null) return Portal.Reply.json("status", "NOP");
        Map<String, String> t = s.insert("comm_threads", "comid", comid, "board", board, "ftitle", req.decoded("ititle"), "fdatetime", now,
                "hid", req.decoded("ihid"), "iintid", iintid, "author", req.decoded("iname"), "occupation", req.decoded("ioccu"),
                "transed", "0", "freply", "0");
        post(s, req, t, now, req.decoded("icontent"), req.decoded("icontent2"));
        Set<String> to = managers(s, comid);
        to.remove(iintid);
        announce(s, board, t, to, " 新交辦事項", now);
        return Portal.Reply.json("status", "OK");
    }

    private static void post(Store s, Portal.Request req, Map<String, String> t, String now, String content, String content2) {
        Map<String, String> e = s.insert("comm_posts", "threadid", t.get("id"), "author", req.decoded("iname"), "fsex", req.decoded("isex"),
                "iintid", req.decoded("iintid"), "email", req.decoded("iemail"), "hid", req.decoded("ihid"), "ftitle", t.get("ftitle"),
                "fcontent", content, "fcontent2", content2, "fdatetime", now, "picurl", "", "deleted", "0", "replyto", req.decoded("iaccesskey"));
        byte[] pic = req.files.get("item_pic");
        if (pic == null || pic.length == 0 || req.decoded("chkpic").equals("0")) return;
        s.files.put("/upload/comm/" + e.get("id") + ".jpg", pic);
        e.put("picurl", "../upload/comm/" + e.get("id") + ".jpg");
    }

    /** The notification that home counts for a board (委員交辦 / 住戶反應), timed as the thread or reply it announces. */
    private static void announce(Store s, String board, Map<String, String> t, Set<String> to, String what, String now) {
        String word = board.equals("admin") ? "委員交辦" : board.equals("user") ? "住戶反應" : null;
        if (word == null) return;
        for (String user : to)
            if (user != null && !user.isEmpty())
                s.insert("notifications", "comid", t.get("comid"), "iintid", user, "msg", word + " 主題: " + t.get("ftitle") + what,
                        "tit", word, "ctime", now);
    }

    private static Set<String> managers(Store s, String comid) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, String> a : s.where("accounts", "comid", comid, "ident", "1")) out.add(a.get("iintid"));
        return out;
    }

    /** A committee or feedback thread made a task of the day plan (dtype "2" committee, "1" residents'). */
    private static Portal.Reply transfer(Store s, String board, String tid) {
        Map<String, String> t = thread(s, board, tid);
        if (t == null) return Portal.Reply.json("status", "NOP");
        if (t.get("transed").equals("0")) {
            LocalDate today = LocalDate.now();
            Map<String, String> a = s.find("accounts", "comid", t.get("comid"), "ident", "1");
            s.insert("dayplans", "comid", t.get("comid"), "dtype", board.equals("admin") ? "2" : "1",
                    "author", a == null ? t.get("author") : a.get("aname"), "year", String.valueOf(today.getYear()),
                    "month", String.valueOf(today.getMonthValue()), "day", String.valueOf(today.getDayOfMonth()),
                    "info", board.equals("admin") ? t.get("ftitle") : t.get("hid") + " " + t.get("ftitle"), "result", "", "plan_cost", "",
                    "state", "0", "next_year", "", "next_month", "", "next_day", "", "pic1", "", "pic2", "", "pic3", "", "pic4", "", "pic5", "");
            t.put("transed", "1");
        }
        return Portal.Reply.json("status", "OK");
    }

    private static Map<String, String> thread(Store s, String board, String id) {
        return s.find("comm_threads", "id", id, "board", board);
    }
}
