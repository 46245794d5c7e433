/*
 * Drives the repair screens under Robolectric against the portal fixture from PortalTest, checking
 * what the manager, builder and director accounts list, send and delete. Helpers chain the
 * navigation: a fresh repair menu for an account, a menu button, the screen it starts, then rows
 * opened into threads whose lists are polled until their adapters reach an expected count. Reply
 * tests take the popup intent a thread starts and launch it themselves. They send the form once
 * while the static MyfareStartup.location_str points at a dead address and again after restoring
 * portal.url(), hand the popup's result back to the thread, then check the reload, the stored
 * entry and the notification row.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Builder and equipment items: the manager's lists, threads and replies, and the contractors' screens. */
public class ContractorTest extends PortalTest {

    /**
     * FROM and SAYS are the sender and content text views of an entry row; manager and contractor
     * thread rows both use them. The sender text carries a leading blank, hence the leading space
     * in expected strings and the trim in one test.
     */
    private static final int FROM = R.id.main_repair_publist_list_detail_textView1, SAYS = R.id.main_repair_publist_list_detail_textView4;

    /** A manager's list from a repair menu button (3 builder items, 6 equipment items), once its rows show. */
    private static ListView adminList(int button, int count) throws Exception {
        // Every call logs in and opens a new menu, so a later call sees what earlier steps stored,
        // as the final checks of two tests rely on.
        Activity menu = RepairTest.menu("manager1", "pw1", "1");
        click(menu, button);
        ListView lv = follow(menu).findViewById(R.id.main_repair_admin1_listview1);
        // idleUntil's result is asserted so a list that never fills fails here, not at a later row
        // lookup.
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == count));
        return lv;
    }

    /**
     * Polls one list of an already started screen until its adapter holds exactly count rows.
     */
    private static ListView entries(Activity thread, int list, int count) {
        ListView lv = thread.findViewById(list);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == count));
        return lv;
    }

    /** A contractor's associated communities, from a button of the repair menu. */
    private static ListView communities(String account, String password, String uident, int button, int count) throws Exception {
        Activity menu = RepairTest.menu(account, password, uident);
        click(menu, button);
        return entries(follow(menu), R.id.main_repair_contractor_com_listview1, count);
    }

    /** The item list of the community tapped, under its header row. */
    private static ListView items(ListView communities, int position, int count) throws Exception {
        // Position 0 is the header, so the wait is for count + 1 rows and items sit at 1..count;
        // items(coms, 0, 2) waits for 3 rows and the test reads rows 1 and 2.
        return entries(RepairTest.open(communities, position), R.id.main_repair_contractor_list_listview1, count + 1);
    }

    /** An item row's title and its replied / executed / closed flags. */
    private static String item(ListView lv, int position) {
        View v = RepairTest.row(lv, position);
        // The three flag texts are joined with no separator, so a row with no flag set reads as
        // three identical characters after the title and one space.
        return text(v, R.id.main_repair_contractor_list_list_textView2) + " " + text(v, R.id.main_repair_contractor_list_list_textView4)
                + text(v, R.id.main_repair_contractor_list_list_textView5) + text(v, R.id.main_repair_contractor_list_list_textView6);
    }

    /** Opens the reply popup of an entry (its first button) as the thread screen starts it. */
    private static Intent replyTo(ListView lv, int position) {
        RepairTest.row(lv, position).findViewById(R.id.main_repair_publist_detail_list_btn1).performClick();
        // The thread only records the popup intent; the caller must launch it with start and later
        // return a result to the same thread.
        return started((Activity) lv.getContext());
    }

    /** Sends the popup's form once with the portal out of reach, then again; hands the result back to the thread. */
    private static void sendAfterAFailure(Activity thread, Intent it, Activity popup, int ok) {
        // Points the send at port 1 on loopback so the first attempt fails and must show the
        // network error dialog while the popup stays open.
        MyfareStartup.location_str = "http://127.0.0.1:1";
        click(popup, ok);
        assertTrue(idleUntil(() -> dialog().equals("更新錯誤 / 請檢查網路連線!")));
        // Must be restored before the second click, or the retry would fail too and the finishing
        // wait would time out.
        MyfareStartup.location_str = portal.url();
        click(popup, ok);
        assertTrue(idleUntil(popup::isFinishing));
        // The result is delivered by hand with the popup's result code and no data, since the test
        // launched the popup itself.
        shadowOf(thread).receiveResult(it, shadowOf(popup).getResultCode(), null);
    }

    private static Map<String, String> lastEntry(String threadid) {
        List<Map<String, String>> all = portal.store.where("repair_entries", "threadid", threadid);
        // Takes the last row the store returns for the thread, which the tests treat as the entry
        // just sent; an empty result would throw.
        return all.get(all.size() - 1);
    }

    /** Taps an entry row, which answers with its test dialog. */
    private static void tap(ListView lv, int position) {
        // The position doubles as the row id; the click must raise the test dialog checked next.
        lv.performItemClick(RepairTest.row(lv, position), position, position);
        assertEquals("TEST / Dialogue Clicked!", dialog());
    }

    /** Runs the replies one at a time until a reload has emptied the list: the list view is told at once. */
    private static void toldWhenEmptied(ListView lv) throws Exception {
        // Steps the main looper one task at a time, sleeping 5 ms when idle so background work can
        // post, for at most 2000 rounds (about 10 s of sleep), stopping once the adapter is empty.
        for (int i = 0; i < 2000 && lv.getAdapter().getCount() > 0; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Checks the ListView's own count, not just the adapter's, so the view must have been
        // notified of the emptied data before the refill.
        assertEquals(0, lv.getCount());
    }

    private static boolean struck(View row) {
        // A nonzero result after masking the strike-through bit means the row's sender text is
        // struck out.
        return (((TextView) row.findViewById(FROM)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void managerListsBuilderAndEquipmentItemsWithLightsAndFilters() throws Exception {
        ListView lv = adminList(R.id.main_repair_admin_btn_3, 2);
        assertEquals("大廳天花板滲水 ●●●", RepairTest.lights(lv, 0));
        assertEquals("外牆磁磚剝落 ○○○", RepairTest.lights(lv, 1));
        Activity list = (Activity) lv.getContext();
        // The filter buttons apply at once: the counts are read straight after each click without
        // polling.
        click(list, R.id.notyet);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("外牆磁磚剝落 ○○○", RepairTest.lights(lv, 0));
        click(list, R.id.done);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("大廳天花板滲水 ●●●", RepairTest.lights(lv, 0));
        click(list, R.id.all);
        assertEquals(2, lv.getAdapter().getCount());

        // A second adminList call opens another menu, this time on the equipment button.
        ListView equipment = adminList(R.id.main_repair_admin_btn_6, 2);
        assertEquals("抽水馬達故障 ●○○", RepairTest.lights(equipment, 0));
        assertEquals("電梯異音 ○○○", RepairTest.lights(equipment, 1));
    }

    @Test
    public void managerRepliesWithAPhotoOnABuilderItem() throws Exception {
        Activity thread = RepairTest.open(adminList(R.id.main_repair_admin_btn_3, 2), 1);
        ListView lv = entries(thread, R.id.main_repair_admin1_detail_listview1, 1);
        View report = RepairTest.row(lv, 0);
        tap(lv, 0);
        // The entry row and the tap are checked before any reply, so the report text comes from
        // the stored item.
        assertEquals(" 王經理 說明 : 三樓外牆磁磚剝落 陽台 牆壁問題", text(report, FROM) + " " + text(report, SAYS) + " "
                + text(report, R.id.splace) + " " + text(report, R.id.problem));

        Intent it = replyTo(lv, 0);
        Activity popup = start(it);
        // The name field is filled asynchronously, so the test waits before clearing it.
        assertTrue(idleUntil(() -> text(popup, R.id.main_repair_popup_db_admin_EditName).equals("王經理")));
        assertEquals("幸福社區 回覆 -外牆磁磚剝落", text(popup, R.id.main_repair_popup_db_admin_textView2) + " "
                + text(popup, R.id.main_repair_popup_db_admin_textView12));
        // Validation order: with name and reply both empty one combined message shows; with only
        // the reply filled the name-only message shows.
        type(popup, R.id.main_repair_popup_db_admin_EditName, "");
        click(popup, R.id.main_repair_popup_db_admin_btnOK);
        assertEquals("系統提示 / 請輸入回應內容與姓名!", dialog());
        type(popup, R.id.main_repair_popup_db_admin_EditReply, "下週搭架施工");
        click(popup, R.id.main_repair_popup_db_admin_btnOK);
        assertEquals("系統提示 / 請輸入姓名!", dialog());
        type(popup, R.id.main_repair_popup_db_admin_EditName, "王經理");
        RepairTest.pick(popup, R.id.main_repair_popup_db_admin_btnFile, RepairTest.withoutPath(popup));
        // A picked file without a path must leave the upload preview hidden.
        assertFalse(popup.findViewById(R.id.imageView_Upload).getVisibility() == View.VISIBLE);
        RepairTest.pick(popup, R.id.main_repair_popup_db_admin_btnFile, RepairTest.galleryPicture());
        assertArrayEquals(RepairTest.OWN, RepairTest.own());
        byte[] photo = RepairTest.takePhoto(popup, R.id.main_repair_popup_db_admin_btnPic);
        sendAfterAFailure(thread, it, popup, R.id.main_repair_popup_db_admin_btnOK);

        // The reload first empties the list, then refills it with the old entry plus the new
        // reply, two rows.
        toldWhenEmptied(lv);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
        assertEquals(" 王經理 說明 : 下週搭架施工", text(RepairTest.row(lv, 0), FROM) + " " + text(RepairTest.row(lv, 0), SAYS));
        // Only the start of the reply time is checked, since it varies by run.
        assertTrue(text(thread, R.id.text_reply).startsWith("回覆時間 : 20"));
        Map<String, String> e = lastEntry("9114");
        // The pipe-joined string requires hid to be empty and replyto to hold the id of the entry
        // replied to.
        assertEquals("回覆 -外牆磁磚剝落||9115", e.get("ftitle") + "|" + e.get("hid") + "|" + e.get("replyto"));
        assertArrayEquals(photo, RepairTest.picture(e.get("picurl")));
        assertNotNull(portal.store.find("notifications", "iintid", "builder1", "msg", "回覆修繕需求: 外牆磁磚剝落"));
    }

    @Test
    public void managerSeesAnEquipmentItemsEquipmentAndDeletesHisEntry() throws Exception {
        Activity thread = RepairTest.open(adminList(R.id.main_repair_admin_btn_6, 2), 0);
        ListView lv = entries(thread, R.id.main_repair_admin1_detail_listview1, 2);
        View reply = RepairTest.row(lv, 0);
        assertEquals("林處長 給水設備 - 抽水馬達 無法啟動", text(reply, FROM).trim() + " " + text(reply, R.id.splace) + " " + text(reply, R.id.problem));
        assertEquals("回覆時間 : 2026-11-18 15:00:00", text(thread, R.id.text_reply));
        // Only the second entry's delete button is enabled, the one the test then presses.
        assertFalse(reply.findViewById(R.id.main_repair_publist_detail_list_btn2).isEnabled());
        Button delete = RepairTest.row(lv, 1).findViewById(R.id.main_repair_publist_detail_list_btn2);
        assertTrue(delete.isEnabled());
        tap(lv, 0);
        delete.performClick();
        toldWhenEmptied(lv);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 1));
        // Deletion flags the stored row with deleted "1" instead of removing it, while the
        // manager's list reloads without it.
        assertEquals("1", portal.store.find("repair_entries", "id", "9209").get("deleted"));
    }

    @Test
    public void builderPicksACommunityAndMarksAnItemExecutedThenCompleted() throws Exception {
        // The password contains an ampersand, a space, a plus and a hash; logging in with it
        // checks those characters survive the request.
        portal.store.find("accounts", "iextid", "builder1").put("passwd", "p&w 4+#");
        ListView coms = communities("builder1", "p&w 4+#", "4", R.id.main_repair_contractor_btn_1, 2);
        View second = RepairTest.row(coms, 1);
        assertEquals("和平社區 C2", text(second, R.id.main_repair_contractor_com_list_textView1) + " "
                + text(second, R.id.main_repair_contractor_com_list_textView3));
        assertEquals("地下室排水溝堵塞 未未未", item(items(coms, 1, 1), 1));
        ListView items = items(coms, 0, 2);
        assertEquals("外牆磁磚剝落 未未未", item(items, 1));
        assertEquals("浴室門鎖故障 是是是", item(items, 2));

        Activity thread = RepairTest.open(items, 1);
        ListView lv = entries(thread, R.id.main_repair_contractor_detail_listview1, 1);
        assertFalse(RepairTest.row(lv, 0).findViewById(R.id.main_repair_publist_detail_list_btn2).isEnabled());
        // The button bound to executed is pressed first; afterwards it is disabled and the one
        // bound to done becomes enabled, and pressing that one disables it too.
        Button executed = thread.findViewById(R.id.repair_contractor_btn_done), done = thread.findViewById(R.id.repair_contractor_btn_exec);
        executed.performClick();
        assertTrue(idleUntil(() -> text(thread, R.id.repair_contractor_text_exec).startsWith("執行時間: 20")));
        assertFalse(executed.isEnabled());
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(idleUntil(() -> text(thread, R.id.repair_contractor_text_done).startsWith("完成時間: 20")));
        assertFalse(done.isEnabled());
        for (String msg : new String[]{"修繕: 已執行 外牆磁磚剝落", "修繕: 已完成 外牆磁磚剝落"})
            assertNotNull(portal.store.find("notifications", "iintid", "manager1", "msg", msg));
        // The manager's list, opened afresh, must now show the item's lights changed by the two
        // steps.
        assertEquals("外牆磁磚剝落 ○●●", RepairTest.lights(adminList(R.id.main_repair_admin_btn_3, 2), 1));
    }

    @Test
    public void directorRepliesOnAnEquipmentItemAndStrikesOutHisReply() throws Exception {
        ListView items = items(communities("director1", "pw3", "3", R.id.main_repair_contractor_btn_3, 1), 0, 2);
        assertEquals("抽水馬達故障 是未未", item(items, 1));
        Activity thread = RepairTest.open(items, 1);
        ListView lv = entries(thread, R.id.main_repair_contractor_detail_listview1, 2);
        assertEquals("回覆時間 : 2026-11-18 15:00:00", text(thread, R.id.repair_contractor_text_reply));

        Intent it = replyTo(lv, 1);
        Activity popup = start(it);
        assertTrue(idleUntil(() -> text(popup, R.id.main_repair_popup_ib_contractor_EditName).equals("林處長")));
        click(popup, R.id.main_repair_popup_ib_contractor_btnOK);
        // For this popup one combined message covers a missing name or reply.
        assertEquals("系統提示 / 請輸入姓名，回應內容", dialog());
        type(popup, R.id.main_repair_popup_ib_contractor_EditReply2, "軸承已更換");
        // EditReply2 becomes the shown content of the entry and EditReply is stored as fcontent2,
        // as the checks below show.
        type(popup, R.id.main_repair_popup_ib_contractor_EditReply, "下週保養");
        click(popup, R.id.main_repair_popup_ib_contractor_btnOK);
        assertTrue(idleUntil(popup::isFinishing));
        shadowOf(thread).receiveResult(it, shadowOf(popup).getResultCode(), null);
        toldWhenEmptied(lv);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 3));
        tap(lv, 0);
        assertEquals("說明 : 軸承已更換", text(RepairTest.row(lv, 0), SAYS));
        Map<String, String> e = lastEntry("9208");
        assertEquals("回覆 -抽水馬達故障 下週保養 9209", e.get("ftitle") + " " + e.get("fcontent2") + " " + e.get("replyto"));
        assertNotNull(portal.store.find("notifications", "iintid", "manager1", "msg", "回覆修繕需求: 抽水馬達故障"));

        Button delete = RepairTest.row(lv, 0).findViewById(R.id.main_repair_publist_detail_list_btn2);
        assertTrue(delete.isEnabled());
        delete.performClick();
        // Unlike the manager's delete, the director's delete keeps all three rows and strikes out
        // the first one.
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 3 && struck(RepairTest.row(lv, 0))));
        assertEquals(3, lv.getAdapter().getCount());
        assertFalse(struck(RepairTest.row(lv, 1)));
        assertEquals("1", e.get("deleted"));
    }

    @Test
    public void builderRepliesWithAPhotoAndTheManagerSeesIt() throws Exception {
        ListView items = items(communities("builder1", "pw4", "4", R.id.main_repair_contractor_btn_2, 2), 0, 1);
        assertEquals("大廳天花板滲水 是是是", item(items, 1));
        Activity thread = RepairTest.open(items, 1);
        ListView lv = entries(thread, R.id.main_repair_contractor_detail_listview1, 2);
        // On an item whose flags are all set, both the executed and completed buttons are
        // disabled.
        assertFalse(thread.findViewById(R.id.repair_contractor_btn_done).isEnabled() || thread.findViewById(R.id.repair_contractor_btn_exec).isEnabled());

        Intent it = replyTo(lv, 1);
        Activity popup = start(it);
        assertTrue(idleUntil(() -> text(popup, R.id.main_repair_popup_ib_contractor_EditName).equals("張工程師")));
        assertEquals("幸福社區 回覆 -大廳天花板滲水", text(popup, R.id.main_repair_popup_ib_contractor_textView2) + " "
                + text(popup, R.id.main_repair_popup_ib_contractor_textView12));
        type(popup, R.id.main_repair_popup_ib_contractor_EditReply2, "天花板已重新粉刷");
        RepairTest.pick(popup, R.id.main_repair_popup_ib_contractor_btnFile, RepairTest.withoutPath(popup));
        assertFalse(popup.findViewById(R.id.imageView_Upload).getVisibility() == View.VISIBLE);
        byte[] photo = RepairTest.takePhoto(popup, R.id.main_repair_popup_ib_contractor_btnPic);
        // No name is typed: the prefilled one is sent and stored as author.
        sendAfterAFailure(thread, it, popup, R.id.main_repair_popup_ib_contractor_btnOK);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 3));
        Map<String, String> e = lastEntry("9203");
        assertEquals("回覆 -大廳天花板滲水 張工程師", e.get("ftitle") + " " + e.get("author"));
        assertArrayEquals(photo, RepairTest.picture(e.get("picurl")));
        assertNotNull(portal.store.find("notifications", "iintid", "manager1", "msg", "回覆修繕需求: 大廳天花板滲水"));

        // Opening the manager's side afterwards shows the builder's reply as the item's first
        // entry, making three entries in all.
        ListView manager = entries(RepairTest.open(adminList(R.id.main_repair_admin_btn_3, 2), 0), R.id.main_repair_admin1_detail_listview1, 3);
        assertEquals(" 張工程師 說明 : 天花板已重新粉刷", text(RepairTest.row(manager, 0), FROM) + " " + text(RepairTest.row(manager, 0), SAYS));
    }
}
