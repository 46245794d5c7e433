// Part of the portal stand-in: my info, messages, message centre, fees and taxi.
package portal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MyinfoPaths {

    /** The display name of a chat party, as conversation lists and get_count's senders show it. */
    static String display(Store s, String comid, String id, String type) {
        if ("0".equals(type)) {
            Map<String, String> h = s.find("households", "comid", comid, "iintid", id);
            return "住戶/委員 : " + (h == null ? id : h.get("iname"));
        }
        Map<String, String> a = s.find("accounts", "iintid", id);
        return a == null ? id : a.get("aname");
    }

    /** The committee group chat of a community: its id and name. */
    static String[] group(Store s, String comid) {
        Map<String, String> c = s.find("communities", "comid", comid);
        return new String[]{"cmc" + comid, (c == null ? comid : c.get("comname")) + " 管委會群組"};
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static List<Map<String, String>> pick(List<Map<String, String>> rows, String... keys) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) {
            Map<String, String> m = new LinkedHashMap<>();
            for (String k : keys) m.put(k, r.getOrDefault(k, ""));
            out.add(m);
        }
        return out;
    }

    static List<Map<String, String>> newestFirst(List<Map<String, String>> rows) {
        List<Map<String, String>> out = new ArrayList<>(rows);
        out.sort((a, b) -> Long.compare(Long.parseLong(b.get("id")), Long.parseLong(a.get("id"))));
        return out;
    }

    static Map<String, String> account(Store s, Portal.Request req) {
        return s.find("accounts", "iextid", req.param("iextid"), "passwd", req.param("passwd"));
    }

    /** The 1:1 chat rows of a community (group notices, which carry a gid, left out). */
    static List<Map<String, String>> chats(Store s, String comid) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : s.where("chats", "comid", comid)) if (!m.containsKey("gid")) out.add(m);
        return out;
    }

    static String page(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }

    static void register(Portal p) {
        p.on("/mobile_and/get_iintid.php", req -> {
            Map<String, String> a = account(p.store, req);
            Map<String, String> h = p.store.find("households", "iextid", req.param("iextid"), "passwd", req.param("passwd"));
            if (a == null && h == null) return Portal.Reply.json("func", "NOP", "status", "NOP");
            Map<String, String> c = p.store.find("communities", "comid", a == null ? h.get("comid") : a.get("comid"));
            String comname = c == null ? "" : c.get("comname");
            if (a == null) return Portal.Reply.json("func", "iintid", "status", "OK", "comid", h.get("comid"), "iintid", h.get("iintid"),
                    "ihid", h.get("hid"), "iname", h.get("iname"), "isex", h.getOrDefault("sex", ""), "sex", h.getOrDefault("sex", ""),
                    "icom_name", comname, "iemail", h.getOrDefault("email", ""));
            return Portal.Reply.json("func", "iintid", "status", "OK", "comid", a.get("comid"), "iintid", a.get("iintid"),
                    "ihid", a.getOrDefault("ihid", ""), "iname", a.get("aname"), "isex", a.getOrDefault("isex", ""),
                    "sex", a.getOrDefault("sex", ""), "icom_name", comname, "iemail", a.get("email"));
        });

        // System messages: type and ident name the audience (1/0 managers, 1/1 vendors, 4 directors and builders).
        p.on("/mobile_and/get_message.php", req -> {
            String user = req.param("iintid"), aud = req.param("type") + (req.params.containsKey("ident") ? "/" + req.param("ident") : "");
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> m : newestFirst(p.store.where("messages", "comid", req.param("comid"), "aud", aud))) {
                if (!m.get("to").isEmpty() && !m.get("to").equals(user)) continue;
                String read = m.getOrDefault("read", ",");
                Map<String, String> r = pick(List.of(m), "id", "title", "context", "longtext", "create_date", "send_date").get(0);
                r.put("is_read", read.contains("," + user + ",") ? "1" : "0");
                data.add(r);
                if (r.get("is_read").equals("0")) m.put("read", read + user + ",");
            }
            return Portal.Reply.rows("msg", data);
        });

        // Message centre: row 0 is the community's committee group, then one row per chat peer, newest first.
        Portal.Handler groups = req -> {
            Store s = p.store;
            String me = req.param("iintid"), comid = req.param("comid");
            String[] g = group(s, comid);
            List<Map<String, String>> cmc = s.where("cmc_msgs", "comid", comid, "gid", g[0]);
            Map<String, String> last = cmc.isEmpty() ? null : cmc.get(cmc.size() - 1);
            List<Map<String, String>> data = new ArrayList<>();
            data.add(row("f", g[0], "ft", g[1], "ftt", "2", "lastmessage", last == null ? "" : last.get("ctxt"),
                    "lastdate", last == null ? "" : last.get("sd")));
            Map<String, Map<String, String>> peers = new LinkedHashMap<>();
            for (Map<String, String> m : newestFirst(chats(s, comid))) {
                boolean out = m.get("f").equals(me);
                if (!out && !m.get("t").equals(me)) continue;
                String peer = out ? m.get("t") : m.get("f"), type = out ? m.get("tt") : m.get("ft");
                if (!peers.containsKey(peer)) peers.put(peer, row("f", peer, "ft", display(s, comid, peer, type), "ftt", type,
                        "lastmessage", m.get("context"), "lastdate", m.get("send_date")));
            }
            data.addAll(peers.values());
            return Portal.Reply.rows("msg", data);
        };
        p.on("/mobile_and/get_newpushmsg_group.php", groups);
        p.on("/mobile_and/get_pushmsg_group.php", groups);

        // A conversation in time order; "out" marks what the asking user sent.
        p.on("/mobile_and/get_pushmsg_detail.php", req -> {
            String me = req.param("iintid"), peer = req.param("target_iintid");
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> m : chats(p.store, req.param("comid"))) {
                boolean out = m.get("f").equals(me) && m.get("t").equals(peer);
                if (out || (m.get("f").equals(peer) && m.get("t").equals(me)))
                    data.add(row("id", m.get("id"), "type", out ? "out" : "in", "context", m.get("context"), "send_date", m.get("send_date")));
            }
            return Portal.Reply.rows("msg", data);
        });
        p.on("/mobile_and/get_pushmsg_detail_cmc.php", req -> {
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> m : p.store.where("cmc_msgs", "comid", req.param("comid"), "gid", req.param("iintid")))
                data.add(row("type", m.get("f").equals(req.param("userid")) ? "out" : "in", "ctxt", m.get("ctxt"),
                        "sd", m.get("sd"), "iname", m.get("iname")));
            return Portal.Reply.rows("msg", data);
        });

        // A message to one person: stored in chats, where the recipient's get_count finds it under the sender's name.
        p.on("/mobile_and/send_msg_to.php", req -> {
            String comid = req.param("comid"), f = req.param("f"), t = req.param("t");
            if (f.isEmpty() || t.isEmpty()) return Portal.Reply.json("status", "NOP", "func", "send");
            p.store.insert("chats", "comid", comid, "f", f, "ft", req.param("ft"), "t", t, "tt", req.param("tt"), "to", t,
                    "sender", display(p.store, comid, f, req.param("ft")), "context", req.param("context"), "send_date", Store.now());
            return Portal.Reply.json("status", "OK", "func", "send");
        });
        // A message to the committee group: stored once, and a notice in chats for every other member (the
        // community's managers and the residents whose household is in the group), under the group's name.
        p.on("/mobile_and/send_msg_to_cmc.php", req -> {
            Store s = p.store;
            String comid = req.param("comid"), f = req.param("f"), gid = req.param("t");
            if (f.isEmpty()) return Portal.Reply.json("status", "NOP", "func", "send");
            String name = display(s, comid, f, req.param("ft")).replace("住戶/委員 : ", "");
            Map<String, String> m = s.insert("cmc_msgs", "comid", comid, "gid", gid, "f", f, "iname", name,
                    "ctxt", req.param("context"), "sd", Store.now());
            List<String> members = new ArrayList<>();
            for (Map<String, String> a : s.where("accounts", "comid", comid, "ident", "1")) members.add(a.get("iintid"));
            for (Map<String, String> c : s.where("group_cmt", "comid", comid, "gp", "1"))
                for (Map<String, String> h : s.where("households", "comid", comid, "hid", c.get("hid"))) members.add(h.get("iintid"));
            for (String to : members)
                if (!to.equals(f)) s.insert("chats", "comid", comid, "gid", gid, "f", f, "to", to, "sender", group(s, comid)[1],
                        "context", m.get("ctxt"), "send_date", m.get("sd"));
            return Portal.Reply.json("status", "OK", "func", "send");
        });

        // Recipients: the community's residents for a manager (type 1), its managers for a resident (type 0).
        p.on("/mobile_and/get_recv_list.php", req -> {
            String comid = req.param("comid");
            List<Map<String, String>> data = new ArrayList<>();
            if (req.param("type").equals("1")) data = pick(p.store.where("households", "comid", comid), "iintid", "iname", "hid");
            if (req.param("type").equals("0"))
                for (Map<String, String> a : p.store.where("accounts", "comid", comid, "ident", "1"))
                    data.add(row("ausername", a.get("ausername"), "aname", a.get("aname"), "director", a.get("cmc_title")));
            return Portal.Reply.rows("recv_list", data);
        });
        p.on("/mobile_and/get_group_cmt_list.php", req -> {
            String comid = req.param("comid");
            List<Map<String, String>> data = new ArrayList<>();
            for (Map<String, String> h : p.store.where("households", "comid", comid)) {
                Map<String, String> c = p.store.find("group_cmt", "comid", comid, "hid", h.get("hid"));
                data.add(row("iname", h.get("iname"), "hid", h.get("hid"), "gp", c == null ? "0" : c.get("gp")));
            }
            return Portal.Reply.rows("cmt", data);
        });
        p.on("/mobile_and/put_group_cmt.php", req -> {
            String comid = req.param("comid");
            String[] hids = req.param("hidall").split(":"), gps = req.param("gpall").split(":");
            for (int i = 0; i < hids.length && i < gps.length; i++) {
                Map<String, String> c = p.store.find("group_cmt", "comid", comid, "hid", hids[i]);
                if (c == null) c = p.store.insert("group_cmt", "comid", comid, "hid", hids[i]);
                c.put("gp", gps[i]);
            }
            return Portal.Reply.json("status", "OK", "func", "cmt");
        });

        // Management fees: the user's bills, a paid bill's receipt id, and the pages built from the bills.
        p.on("/mobile_and/get_manage_fee.php", req -> {
            Map<String, String> a = account(p.store, req);
            Map<String, String> h = p.store.find("households", "iextid", req.param("iextid"), "passwd", req.param("passwd"));
            if (a == null && h == null) return Portal.Reply.json("func", "NOP", "status", "NOP");
            if (a == null) return Portal.Reply.json("func", "iintid", "status", "OK", "comid", h.get("comid"), "iintid", h.get("iintid"),
                    "ihid", h.get("hid"), "iname", h.get("iname"), "isex", "", "sex", "");
            return Portal.Reply.rows("managefee", pick(p.store.where("manage_fees", "iintid", a.get("iintid")),
                    "cindex", "feename", "amount", "paid", "sdate", "edate", "stat"));
        });
        p.on("/mobile_and/get_manage_fee_receipt.php", req -> {
            Map<String, String> a = account(p.store, req);
            Map<String, String> b = a == null ? null : p.store.find("manage_fees", "iintid", a.get("iintid"), "cindex", req.param("cid"), "stat", "1");
            if (b == null) return Portal.Reply.json("func", "none", "status", "NOP");
            return Portal.Reply.json("func", "rid", "comid", b.get("comid"), "rid", b.get("rid"));
        });
        p.on("/mobile_and/print_receipt.php", req -> {
            Map<String, String> b = p.store.find("manage_fees", "comid", req.param("comid"), "rid", req.param("rid"));
            if (b == null) return Portal.Reply.html(page("收據", "<p>查無收據</p>"));
            return Portal.Reply.html(page("收據 " + b.get("rid"), "<p>" + b.get("feename") + "</p><p>期間 " + b.get("sdate") + " ~ "
                    + b.get("edate") + "</p><p>已繳金額 " + b.get("paid") + " 元</p>"));
        });
        p.on("/mobile_and/print_payment.php", req -> {
            StringBuilder body = new StringBuilder("<table>");
            int total = 0;
            for (Map<String, String> b : p.store.where("manage_fees", "comid", req.param("curr_comid"), "iintid", req.param("iintid"), "stat", "0")) {
                int due = Integer.parseInt(b.get("amount")) - Integer.parseInt(b.get("paid"));
                total += due;
                body.append("<tr><td>").append(b.get("cindex")).append("</td><td>").append(b.get("feename"))
                        .append("</td><td>").append(due).append("</td></tr>");
            }
            return Portal.Reply.html(page("繳費單", body + "</table><p>應繳總額 " + total + " 元</p>"));
        });

        p.on("/mobile_and/get_imoney.php", req -> Portal.Reply.rows("imoney", pick(newestFirst(p.store.where("imoney",
                "comid", req.param("curr_comid"), "iintid", req.param("iintid"))),
                "rno", "title", "datetime", "amount", "remain", "bonus", "cid", "type")));
        p.on("/mobile_and/get_newivalue_limit.php", req -> {
            List<Map<String, String>> rows = newestFirst(p.store.where("ivalue", "comid", req.param("curr_comid"), "iintid", req.param("iintid")));
            int start = Math.min(Integer.parseInt(req.param("start")), rows.size());
            int end = Math.max(start, Math.min(Integer.parseInt(req.param("end")), rows.size()));
            return Portal.Reply.rows("ivalue", pick(rows.subList(start, end), "type", "date", "time", "point", "result"));
        });
        p.on("/mobile_and/get_ccash.php", req -> Portal.Reply.rows("ccash", pick(newestFirst(p.store.where("ccash",
                "comid", req.param("comid"), "iintid", req.param("iintid"))), "title", "datetime", "amount", "stat")));

        p.on("/mobile_and/get_taxi.php", req -> Portal.Reply.rows("taxi_list",
                pick(newestFirst(p.store.where("taxi_calls", "comid", req.param("comid"))), "carno", "time", "eta")));
        p.on("/mobile_and/put_taxi.php", req -> {
            p.store.insert("taxi_calls", "comid", req.param("comid"), "iintid", req.param("iintid"), "carno", "等候派車",
                    "time", Store.now(), "eta", "");
            return Portal.Reply.json("status", "OK", "func", "taxi");
        });

        // Decoration reports: 1 applications, 2 works in progress, 3 finished works of the community.
        String[] titles = {"裝修申請", "裝修施工中", "裝修完工"};
        for (int i = 1; i <= 3; i++) {
            String stat = String.valueOf(i), title = titles[i - 1];
            p.on("/report_deco_work" + i + ".php", req -> {
                StringBuilder body = new StringBuilder("<table>");
                for (Map<String, String> w : p.store.where("deco_works", "comid", req.param("comid"), "stat", stat))
                    body.append("<tr><td>").append(w.get("hid")).append("</td><td>").append(w.get("work")).append("</td><td>")
                            .append(w.get("sdate")).append(" ~ ").append(w.get("edate")).append("</td></tr>");
                return Portal.Reply.html(page(title, body + "</table>"));
            });
        }
    }
}
