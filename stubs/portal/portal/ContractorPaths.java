// Part of the portal stand-in: the contractors' (builders' and equipment vendors') repair screens and the managers'
// replies on their items, on RepairPaths' store (its u_publist*, update_fourmx_time and del_formx_item serve them too).
package portal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ContractorPaths {

    static void register(Portal p) {
        p.on("/mobile_and/get_popup_db_admin.php", RepairPaths.popup(p, "popup_db"));
        p.on("/mobile_and/get_popup_ib_contractor_build.php", RepairPaths.popup(p, "popup_ib"));
        p.on("/mobile_and/get_popup_ib_contractor_equip.php", RepairPaths.popup(p, "popup_ib"));
        p.on("/mobile_and/put_popup_db_admin.php", RepairPaths.putReply(p));
        p.on("/mobile_and/put_popup_ib_contractor_build.php", RepairPaths.putReply(p));
        p.on("/mobile_and/put_popup_ib_contractor_equip.php", RepairPaths.putReply(p));
        // The communities where the account is the builder or a vendor.
        p.on("/mobile_and/get_assoc_com.php", req -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> v : p.store.where("repair_vendors", "value", req.param("iextid"))) {
                Map<String, String> com = p.store.find("communities", "comid", v.get("comid"));
                Map<String, String> row = Map.of("comname", com == null ? "" : com.get("comname"), "comid", v.get("comid"));
                if (!rows.contains(row)) rows.add(row);
            }
            return Portal.Reply.rows("assoc_com", rows);
        });
        // A contractor's items in a community: type 1 households' items (and builder items made of them), type 2 the
        // community's items for the builder; equipment items for a vendor.
        p.on("/mobile_and/u_builderlist.php", req -> Portal.Reply.rows("buildlist", RepairPaths.rows(RepairPaths.threads(p.store,
                req.param("comid"), req.param("type").equals("2") ? List.of("2") : List.of("0", "1"), req.param("iextid")))));
        p.on("/mobile_and/u_equiplist.php", req -> Portal.Reply.rows("equiplist", RepairPaths.rows(RepairPaths.threads(p.store,
                req.param("comid"), List.of("3"), req.param("iextid")))));
    }
}
