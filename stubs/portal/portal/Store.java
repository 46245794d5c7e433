// Part of the portal stand-in: its in-memory store, tables of rows whose values are all strings, loaded from
// seed.json; files (uploaded pictures, signatures) kept by the path they are served at.
package portal;

import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    public final Map<String, List<Map<String, String>>> tables;
    public final Map<String, byte[]> files = new HashMap<>();
    private int seq;

    private Store(Map<String, List<Map<String, String>>> tables) {
        this.tables = tables;
        for (List<Map<String, String>> rows : tables.values())
            for (Map<String, String> row : rows)
                if (row.getOrDefault("id", "").matches("\\d+")) seq = Math.max(seq, Integer.parseInt(row.get("id")));
    }

    static Store load() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            return new Store(Portal.GSON.fromJson(in, new TypeToken<Map<String, List<LinkedHashMap<String, String>>>>() {}.getType()));
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    public List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The rows of a table whose values equal the given ones, in pairs of key and value. */
    public List<Map<String, String>> where(String name, String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : table(name)) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) all &= kv[i + 1].equals(row.get(kv[i]));
            if (all) out.add(row);
        }
        return out;
    }

    public Map<String, String> find(String name, String... kv) {
        List<Map<String, String>> rows = where(name, kv);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds a row given in pairs of key and value, with the next id unless one is given. */
    public Map<String, String> insert(String name, String... kv) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", nextId());
        for (int i = 0; i < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
        table(name).add(row);
        return row;
    }

    /** Ids come from one sequence, so they are unique across tables and grow with time. */
    public String nextId() {
        return String.valueOf(++seq);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Records a notification that get_count.php counts for a user (iintid) or, with iintid "", for a community. */
    public void notify(String comid, String iintid, String msg, String tit) {
        insert("notifications", "comid", comid, "iintid", iintid, "msg", msg, "tit", tit, "ctime", now());
    }
}
