/*
 * Exercises the mail and parcel screens under Robolectric against the test portal, starting from
 * home's mail button or its scan icon. Screens are chained by reading the intent one screen
 * started and building its target with next. next records each controller in screens, so back can
 * later deliver a finished screen's result and pause and resume the parent. Tests tick list rows,
 * draw a signature stroke and submit, then check both the screens' text and the pstate and sign
 * fields written to the portal's packages table. Others cover paging and search of received mail,
 * pick-up codes, a resident's pending mail and reloads that break off part-way.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Mail and parcel hand-over: the hub, the overview, signing off items, received mail, the pick-up code, a resident's mail. */
public class MailTest extends PortalTest {

    /**
     * Saves the login, builds a set-up home, presses its mail button and starts the screen it
     * opened. The hub is built with start rather than next, so it has no entry in screens, and
     * back only hands it results without pausing and resuming it.
     */
    private static Activity hub(String account, String password, String uident) throws Exception {
        storeLogin(account, password, uident, "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        click(home, R.id.main_btn_3);
        return start(started(home));
    }

    /**
     * Holds the controller of each activity built by next, so back and
     * listsStayInStepWhenAReloadBreaksOff can drive its lifecycle. The map is static, so
     * forgetScreens clears it before each test.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void forgetScreens() {
        screens.clear();
    }

    /** Starts the screen the given one started last. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent intent = started(from);
        // The class is loaded from the started intent's component name, and the same intent is
        // passed on so the new screen sees its extras.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Hands a finished screen's result to the screen that started it, which then comes back, as the system does. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's launching intent is used as the request to match, together with the child's
        // result code and result data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Only a parent with a recorded controller that is not finishing is paused and resumed.
        // Parents built with start, or already finishing, just receive the result.
        if (screens.containsKey(parent) && !parent.isFinishing()) screens.get(parent).pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stroke across the signature pad. */
    private static void sign(Activity a) {
        View pad = a.findViewById(R.id.DoSignView);
        // Three events at increasing times: down at (10,10), a move to (40,30) and up there. The
        // stored sign field is expected to end in "10,10 40,30 40,30".
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 30, 0));
    }

    private static void tick(ListView list, int position) {
        // A fresh row view is built for the position and clicked through the list itself, so the
        // list's item click handling runs even for a row not laid out on screen. Calling this
        // twice on a row toggles it back.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    private static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The manager's household list of the hand-over, loaded. */
    private static Activity households() throws Exception {
        Activity hub = hub("manager1", "pw1", "1");
        click(hub, R.id.main_mail_btn_2);
        Activity cat = next(hub);
        // The manager's list holds three households by default, and waiting for that exact count
        // keeps callers from seeing an empty list before the load.
        assertTrue(idleUntil(() -> list(cat, R.id.main_mail_deliver_cat_listview1).getAdapter().getCount() == 3));
        return cat;
    }

    /** Opens a household's items with a button of its row in the hand-over list, once the given number has loaded. */
    private static Activity items(Activity cat, int row, int button, int count) throws Exception {
        ListView households = list(cat, R.id.main_mail_deliver_cat_listview1);
        // The row is built from the adapter and its button is clicked directly. count lets callers
        // wait for an exact number of items rather than any non-empty list.
        households.getAdapter().getView(row, null, households).findViewById(button).performClick();
        Activity deliver = next(cat);
        ListView items = list(deliver, R.id.main_mail_deliver_listview1);
        assertTrue(idleUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() == count));
        return deliver;
    }

    private static String pstate(String extcode) {
        // Reads a package's state from the portal. In these tests "0" is pending and "1" is handed
        // over.
        return portal.store.find("packages", "extcode", extcode).get("pstate");
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hubOffersHandOverAndReceivedMailToTheManager() throws Exception {
        Activity hub = hub("manager1", "pw1", "1");
        assertTrue(hub instanceof Myfare_mail);
        // For the manager, main_mail_btn_1 is GONE. For the resident in
        // residentSeesPendingMailAndItsDetail, main_mail_btn_2 is GONE instead.
        assertEquals(View.GONE, hub.findViewById(R.id.main_mail_btn_1).getVisibility());
        click(hub, R.id.main_mail_btn_4);
        Intent received = started(hub);
        assertEquals(Myfare_mail_received.class.getName(), received.getComponent().getClassName());
        // Matches the uident "1" that this login was stored with.
        assertEquals("1", received.getStringExtra("user_type"));
        click(hub, R.id.main_mail_btn_2);
        assertEquals(Myfare_mail_deliver_cat.class.getName(), started(hub).getComponent().getClassName());
    }

    @Test
    public void overviewCountsPendingItemsAndFindsAHousehold() throws Exception {
        // Thirty pending packages for C-001 to C-030 bring the household list from 3 to 33 rows,
        // so the last row starts off screen.
        for (int i = 1; i <= 30; i++)
            portal.store.insert("packages", "comid", "C1", "extcode", "X" + i, "ptype", "1", "intcode", "0", "pstate", "0",
                    "hid", String.format("C-%03d", i), "receiver", "住戶" + i, "rec_datetime", "2026-12-05 10:00:00");
        Activity hub = hub("manager1", "pw1", "1");
        click(hub, R.id.main_mail_btn_2);
        Activity cat = next(hub);
        ListView list = list(cat, R.id.main_mail_deliver_cat_listview1);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 33));
        // Row 0 is A-101. Its textView10 reads "2", matching the two items that
        // oneHouseholdsTickedItemsAreSignedOff opens through it, and its textView3 is disabled.
        View a101 = list.getAdapter().getView(0, null, list);
        assertEquals("A-101", text(a101, R.id.main_mail_deliver_cat_list_textView1));
        assertEquals("1", text(a101, R.id.main_mail_deliver_cat_list_textView7));
        assertEquals("1", text(a101, R.id.main_mail_deliver_cat_list_textView6));
        assertEquals("2", text(a101, R.id.main_mail_deliver_cat_list_textView10));
        assertFalse(a101.findViewById(R.id.main_mail_deliver_cat_list_textView3).isEnabled());

        assertTrue(list.getLastVisiblePosition() < 32);
        click(cat, R.id.search);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.hid)).setText("c-030");
        pressOk();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(32, list.getLastVisiblePosition());

        click(cat, R.id.search);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.hid)).setText("Z-999");
        pressOk();
        assertEquals("搜尋結果 / 搜尋不到相關資料，請檢查搜尋內容", dialog());
    }

    @Test
    public void oneHouseholdsTickedItemsAreSignedOff() throws Exception {
        Activity cat = households();
        // Opening A-101 through textView10 lists its two items, and the screen's intent carries
        // the account r1001.
        Activity deliver = items(cat, 0, R.id.main_mail_deliver_cat_list_textView10, 2);
        assertEquals("r1001", deliver.getIntent().getStringExtra("iintid"));
        ListView items = list(deliver, R.id.main_mail_deliver_listview1);
        View first = items.getAdapter().getView(0, null, items);
        assertEquals("掛號", text(first, R.id.item));
        assertEquals("A-101 / 王小明", text(first, R.id.peoplenamedata));
        // Ticking row 1 and pressing sure opens a screen whose extcode holds that item's code in
        // single quotes.
        tick(items, 1);
        click(deliver, R.id.sure_button);
        Activity look = next(deliver);
        assertEquals("'RR100001TW'", look.getIntent().getStringExtra("extcode"));
        // Keeps the current adapter so the wait below can tell when the reload has swapped in a
        // new one.
        Object shown = items.getAdapter();
        look.finish();
        // After this return only row 0 reads as checked, and row 1's checkbox must be clear again.
        back(deliver, look);
        assertTrue(idleUntil(() -> items.getAdapter() != shown));
        assertTrue(items.isItemChecked(0) && !items.isItemChecked(1));
        assertFalse(((CheckBox) items.getAdapter().getView(1, null, items).findViewById(R.id.main_mail_deliver_list_textView6)).isChecked());
        // Ticking row 1 again makes both codes go to the detail screen in list order, each quoted
        // and joined by a comma.
        tick(items, 1);
        click(deliver, R.id.sure_button);
        Activity detail = next(deliver);
        assertEquals("'RR100001TW','TC200002'", detail.getIntent().getStringExtra("extcode"));
        assertTrue(idleUntil(() -> text(detail, R.id.mail_mail_deliver_textView6).equals("(1) 掛號\n(2) 包裹")));
        assertEquals("(1) RR100001TW\n(2) TC200002", text(detail, R.id.mail_mail_deliver_textView1));
        // Signing and pressing bt2 submits. The screen finishes with result code 2, both packages
        // turn to pstate "1", and the sign field holds two numbers, a semicolon and then the
        // stroke's points.
        sign(detail);
        click(detail, R.id.main_mail_deliver_detail_bt2);
        assertTrue(idleUntil(detail::isFinishing));
        assertEquals(2, shadowOf(detail).getResultCode());
        Map<String, String> handed = portal.store.find("packages", "extcode", "TC200002");
        assertEquals("1", handed.get("pstate"));
        assertTrue(handed.get("sign").matches("\\d+,\\d+;10,10 40,30 40,30"));
        assertEquals("1", pstate("RR100001TW"));

        // Back on the list both items are gone, and received mail for user_type "1" then lists 5
        // rows.
        back(deliver, detail);
        assertTrue(idleUntil(() -> items.getAdapter().getCount() == 0));
        Activity received = start(new Intent(cat, Myfare_mail_received.class).putExtra("user_type", "1"));
        RecyclerView rows = received.findViewById(R.id.main_mail_received_listview1);
        assertTrue(idleUntil(() -> rows.getAdapter().getItemCount() == 5));
    }

    @Test
    public void itemsOfSeveralHouseholdsAreSignedOffTogether() throws Exception {
        // An extra pending package for B-202 brings the all-items list to seven rows, with this
        // one last at row 6.
        portal.store.insert("packages", "comid", "C1", "extcode", "Z700007", "ptype", "1", "intcode", "3", "pstate", "0",
                "hid", "B-202", "receiver", "周先生", "rec_datetime", "2026-12-05 10:00:00");
        Activity hub = hub("manager1", "pw1", "1");
        click(hub, R.id.main_mail_btn_2);
        Activity cat = next(hub);
        click(cat, R.id.main_mail_deliver_catbt1);
        Activity all = next(cat);
        ListView items = list(all, R.id.main_mail_deliver_all_listview1);
        assertTrue(idleUntil(() -> items.getAdapter().getCount() == 7));
        assertEquals("B-202 周先生", text(items.getAdapter().getView(6, null, items), R.id.main_mail_deliver_all_list_textView3));
        ((EditText) all.findViewById(R.id.main_mail_deliver_all_EditText1)).setText("A-10");
        assertEquals(5, items.getAdapter().getCount());
        View guest = items.getAdapter().getView(4, null, items);
        assertEquals("A-102 外賓  張先生", text(guest, R.id.main_mail_deliver_all_list_textView3));
        // Rows 1 and 4 of the filtered list are ticked. The detail screen gets both codes and
        // their ptypes quoted in the same order, and TC200002, left unticked, stays pending.
        tick(items, 1);
        tick(items, 4);
        click(all, R.id.main_mail_deliver_all_sure_button);
        Activity detail = next(all);
        assertEquals("'RR100001TW','I400004'", detail.getIntent().getStringExtra("extcode"));
        assertEquals("'5','100'", detail.getIntent().getStringExtra("all_ptype"));
        assertTrue(idleUntil(() -> text(detail, R.id.mail_mail_deliver_textView7).equals("(1) A-101 王小明\n(2) 外賓 張先生")));
        assertEquals("(1) 掛號\n(2) 物品交託", text(detail, R.id.mail_mail_deliver_textView6));
        sign(detail);
        click(detail, R.id.main_mail_deliver_detail_bt2);
        assertTrue(idleUntil(detail::isFinishing));
        assertEquals("1", pstate("RR100001TW"));
        assertEquals("1", pstate("I400004"));
        assertEquals("0", pstate("TC200002"));

        // back asserts that each child is finishing, so the all-items and household screens must
        // close themselves once the sign-off result reaches them.
        back(all, detail);
        back(cat, all);
        back(hub, cat);
        assertEquals("訊息提示 / 簽收成功!", dialog());
    }

    @Test
    public void receivedMailPagesSearchesAndShowsSignatureOrPhoto() throws Exception {
        // Two hundred handed-over packages for A-101 get distinct release times. The day is 1 +
        // i/100, the hour i/60 % 24 and the minute i % 60, so i = 125 gives day 02 at 02:05. The
        // first page then shows 150 rows.
        for (int i = 0; i < 200; i++)
            portal.store.insert("packages", "comid", "C1", "extcode", "H" + i, "ptype", "1", "intcode", "0", "pstate", "1",
                    "hid", "A-101", "receiver", "王小明", "source", "銀行", "box_no", "", "rec_datetime", "2026-10-01 09:00:00",
                    "release_datetime", String.format("2026-10-%02d %02d:%02d:00", 1 + i / 100, i / 60 % 24, i % 60));
        Activity hub = hub("manager1", "pw1", "1");
        click(hub, R.id.main_mail_btn_4);
        Activity received = next(hub);
        RecyclerView rows = received.findViewById(R.id.main_mail_received_listview1);
        assertTrue(idleUntil(() -> rows.getAdapter().getItemCount() == 150));
        List<Runnable> loads = new ArrayList<>();
        // Sends AsyncTask work into loads instead of running it, so the next-page load can be run
        // by hand. Scrolling to row 149 must queue it.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        rows.smoothScrollToPosition(149);
        assertTrue(idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !loads.isEmpty();
        }));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor is restored first, and the captured load then runs on the test thread. The
        // count reaches 203 only after the main looper idles.
        loads.get(0).run();
        assertEquals(150, rows.getAdapter().getItemCount()); // the shown list changes only on the main thread
        assertTrue(idleUntil(() -> rows.getAdapter().getItemCount() == 203));

        ((EditText) received.findViewById(R.id.main_mail_received_EditText1)).setText("A-102");
        click(received, R.id.search_button);
        assertTrue(idleUntil(() -> rows.getAdapter().getItemCount() == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View photoRow = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("TC090002", text(photoRow, R.id.main_mail_received_list_textView1));
        photoRow.performClick();
        Activity photo = next(received);
        // A photo hand-over hides SignView and shows imageView1. Its drawable is set later, so the
        // looper is advanced in 300 ms steps until it appears.
        assertTrue(idleUntil(() -> text(photo, R.id.mail_mail_received_textView13).equals("家人代領")));
        assertEquals(View.GONE, photo.findViewById(R.id.SignView).getVisibility());
        ImageView image = photo.findViewById(R.id.imageView1);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertTrue(idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return image.getDrawable() != null;
        }));

        ((EditText) received.findViewById(R.id.main_mail_received_EditText1)).setText("國稅局");
        click(received, R.id.search_button);
        assertTrue(idleUntil(() -> rows.getAdapter().getItemCount() == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity signed = next(received);
        assertTrue(idleUntil(() -> text(signed, R.id.mail_mail_received_textView12).equals("收件人領件簽收")));
        assertEquals("A-101 王小明", text(signed, R.id.mail_mail_received_textView7));
        SignView sign = signed.findViewById(R.id.SignView);
        assertEquals(View.VISIBLE, sign.getVisibility());
        java.lang.reflect.Field width = SignView.class.getDeclaredField("signWidth");
        width.setAccessible(true);
        assertEquals(200, width.getInt(sign));

        ((EditText) received.findViewById(R.id.main_mail_received_EditText1)).setText("沒有這個人");
        click(received, R.id.search_button);
        // A search with no match gives no row to wait for, so the test waits one second of
        // wall-clock time for the reply. It then expects an empty adapter and, after layout, no
        // child views left from the previous result.
        long replied = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > replied);
        assertEquals(0, rows.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, rows.getChildCount());
    }

    /** Taps home's scan icon, types the text into the scanner stand-in and hands its result back to home. */
    private static void scan(MyfareActivity home, String code) throws Exception {
        click(home, R.id.scan);
        Activity scanner = next(home);
        // The scanner's form is the first child of its content view. Child 1 is used as its text
        // field and child 2 as its submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(code);
        form.getChildAt(2).performClick();
        back(home, scanner);
    }

    @Test
    public void pickUpCodeOpensTheHouseholdsItemsAndOtherTextIsRefused() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        idleUntil(() -> "manager1@example.com".equals(prefs().getString("email", "")));
        // The pick-up code is the Base64 of person:A-102:r1002:C1 followed by a newline. It must
        // open the deliver screen with iptype "total" and A-102's two items.
        scan(home, Base64.encodeToString("person:A-102:r1002:C1".getBytes("UTF-8"), Base64.NO_WRAP) + "\n");
        Activity deliver = next(home);
        assertEquals("total", deliver.getIntent().getStringExtra("iptype"));
        ListView items = list(deliver, R.id.main_mail_deliver_listview1);
        assertTrue(idleUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() == 2));
        assertEquals("L300003", text(items.getAdapter().getView(0, null, items), R.id.barcode));
        // the item's row drawn into the letter's row view shows all its fields
        View key = items.getAdapter().getView(1, items.getAdapter().getView(0, null, items), items);
        assertEquals("物品 / 鑰匙", text(key, R.id.item));
        assertEquals(View.VISIBLE, key.findViewById(R.id.layout2).getVisibility());
        assertEquals(View.VISIBLE, key.findViewById(R.id.date).getVisibility());
        assertEquals(deliver.getString(R.string.mail_consignor), text(key, R.id.commissionname));

        // Plain text, a link, a code with only two fields and the bare prefix must each be refused
        // with the scan error and start no screen. Resetting the dialogs first keeps an earlier
        // dialog from passing the check.
        for (String other : new String[]{"hello", "https://example.com/a?b=c",
                Base64.encodeToString("person:A-102".getBytes("UTF-8"), Base64.NO_WRAP), "person"}) {
            ShadowAlertDialog.reset();
            scan(home, other);
            assertEquals(other, "掃描 / 資料錯誤。", dialog());
            assertNull(started(home));
        }
    }

    @Test
    public void residentSeesPendingMailAndItsDetail() throws Exception {
        // a password with characters that a query string reserves
        portal.store.find("households", "iextid", "r1002").put("passwd", "p&r+1002");
        // uident "0" logs in as the household r1002. xno3 "1" shows on the hub's button as "1 ",
        // and opening the pending list must reset it to "0".
        storeLogin("r1002", "p&r+1002", "0", "C1");
        prefs().edit().putString("xno3", "1").putString("xno3t", "2026-12-03 08:45:00").commit();
        Activity hub = start(new Intent(RuntimeEnvironment.getApplication(), Myfare_mail.class));
        assertEquals("1 ", text(hub, R.id.main_mail_btn_1));
        assertEquals(View.GONE, hub.findViewById(R.id.main_mail_btn_2).getVisibility());
        click(hub, R.id.main_mail_btn_1);
        Activity pending = next(hub);
        ListView list = list(pending, R.id.main_mail_unreceived_listview1);
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        assertEquals("0", prefs().getString("xno3", ""));
        View key = list.getAdapter().getView(2, null, list);
        assertEquals("I400004", text(key, R.id.main_mail_unreceived_list_textView1));
        assertEquals("委託(--)", text(key, R.id.main_mail_unreceived_list_textView4));
        assertEquals("住戶->外", text(key, R.id.main_mail_unreceived_list_textView5));
        // the new item is highlighted; a row drawn into its view again is not
        View reused = list.getAdapter().getView(1, null, list);
        assertEquals(R.drawable.darkgray, shadowOf(reused.getBackground()).getCreatedFromResId());
        assertNull(list.getAdapter().getView(2, reused, list).getBackground());
        // Clicking row 1 opens its detail with hid A-102, which shows code L300003 once loaded.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity detail = next(pending);
        assertEquals("A-102", detail.getIntent().getStringExtra("hid"));
        assertTrue(idleUntil(() -> text(detail, R.id.mail_mail_unreceived_textView1).equals("L300003")));
        assertEquals("信函", text(detail, R.id.mail_mail_unreceived_textView6));
        assertEquals("A-102 李小華", text(detail, R.id.mail_mail_unreceived_textView7));
        assertEquals("中華電信", text(detail, R.id.mail_mail_unreceived_textView4));

        // The static address is pointed at a local port before both screens' intents are handed to
        // warnUnreachable.
        MyfareStartup.location_str = "http://127.0.0.1:1";
        warnUnreachable(pending.getIntent(), detail.getIntent());
    }

    /** Reloads whose reply breaks off at a row without all its fields leave the lists in step with their rows. */
    @Test
    public void listsStayInStepWhenAReloadBreaksOff() throws Exception {
        Activity cat = households();
        Activity deliver = items(cat, 0, R.id.main_mail_deliver_cat_list_textView10, 2);
        ListView items = list(deliver, R.id.main_mail_deliver_listview1);

        // an item registered without its details, first of its household; a household without an account, first of all
        portal.store.insert("packages", "comid", "C1", "extcode", "X1", "ptype", "1", "intcode", "0", "pstate", "0", "hid", "A-101",
                "rec_datetime", "2026-11-01 09:00:00");
        portal.store.insert("households", "comid", "C1", "hid", "A-100");
        portal.store.insert("packages", "comid", "C1", "extcode", "X2", "ptype", "1", "intcode", "0", "pstate", "0", "hid", "A-100",
                "rec_datetime", "2026-11-01 09:00:00");
        // The item list is reloaded before the household list. Dialogs are reset each time, so the
        // connection error seen must come from this reload.
        for (Activity a : new Activity[]{deliver, cat}) {
            ShadowAlertDialog.reset();
            screens.get(a).pause().resume();
            assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線請稍後再試!")));
            ListView lv = a == cat ? list(cat, R.id.main_mail_deliver_cat_listview1) : items;
            assertEquals(lv.getAdapter().getCount(), lv.getCount());
        }
    }

    @Test
    public void handOverWarnsWhenNothingIsTickedOrSignedOrLeft() throws Exception {
        Activity cat = households();
        // Household row 1, opened through textView3, has one item, L300003.
        Activity deliver = items(cat, 1, R.id.main_mail_deliver_cat_list_textView3, 1);
        ListView items = list(deliver, R.id.main_mail_deliver_listview1);
        // One tick on row 0 leaves nothing selected, as the sure button reports. The second tick
        // selects it.
        tick(items, 0);
        click(deliver, R.id.sure_button);
        assertEquals(" / 您尚未選取任何郵件!", dialog());

        tick(items, 0);
        click(deliver, R.id.sure_button);
        Activity detail = next(deliver);
        assertTrue(idleUntil(() -> text(detail, R.id.mail_mail_deliver_textView1).equals("(1) L300003")));
        click(detail, R.id.main_mail_deliver_detail_bt2);
        assertEquals("訊息提示 / 您尚未簽名!", dialog());
        sign(detail);
        // bt1 after signing leaves the pad counted as unsigned, since submitting then warns again.
        click(detail, R.id.main_mail_deliver_detail_bt1);
        click(detail, R.id.main_mail_deliver_detail_bt2);
        assertEquals("訊息提示 / 您尚未簽名!", dialog());

        // Marking the item handed over in the portal while the detail screen is open makes the
        // submit fail with the update error, and the screen stays open.
        portal.store.find("packages", "extcode", "L300003").put("pstate", "1");
        sign(detail);
        click(detail, R.id.main_mail_deliver_detail_bt2);
        assertTrue(idleUntil(() -> dialog().equals("更新錯誤 / 請檢查網路連線!")));
        assertFalse(detail.isFinishing());

        // With every package handed over, the all-items list still has one row, and pressing sure
        // with nothing ticked warns again. Restarting the household screen must then report that
        // the community has nothing pending.
        for (Map<String, String> pk : portal.store.table("packages")) pk.put("pstate", "1");
        click(cat, R.id.main_mail_deliver_catbt1);
        Activity all = next(cat);
        assertTrue(idleUntil(() -> list(all, R.id.main_mail_deliver_all_listview1).getAdapter().getCount() == 1));
        click(all, R.id.main_mail_deliver_all_sure_button);
        assertEquals(" / 您尚未選取任何郵件!", dialog());
        start(cat.getIntent());
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 該社區用戶目前並無任何未領件資料!")));
    }
}
