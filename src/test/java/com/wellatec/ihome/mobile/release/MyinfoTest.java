/*
 * Drives the my-info area of the app end to end under Robolectric, against the portal that
 * PortalTest starts and resets before each test. Each test stores a login in the MYFARE_MOBILE
 * preferences and starts the real activities. It then idles the main looper until the server's
 * replies land, and checks list rows, badges, started intents and what the portal now holds. The
 * tests share those preferences and MyfareStartup.location_str. Tests that repoint location_str
 * rely on the reset in PortalTest's @Before. The xno keys hold the badge counts that screens read
 * and clear.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.wellatec.ihome.mobile.release.manager.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** My info: its menu, system messages, the message centre, fees, iMoney/iValue, reports, taxi, cCash and the loose screens. */
public class MyinfoTest extends PortalTest {

    /**
     * The cast is unchecked because each adapter row is taken to be a map of string keys to string
     * values; a row of another type would fail only where a value is read as a String.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListView list, int position) {
        return (Map<String, String>) list.getItemAtPosition(position);
    }

    /**
     * Waits until the list holds exactly count rows and fails the test if idleUntil gives up after
     * about 10 s; a longer or shorter reply never passes.
     */
    private static ListView list(Activity a, int id, int count) {
        ListView list = a.findViewById(id);
        assertTrue(idleUntil(() -> list.getCount() == count));
        return list;
    }

    /** A finger's tap on a row, as the list itself takes it. */
    private static void touch(ListView list, View row) {
        // Down and up share one down time and event time t, so the list sees a tap and not a long
        // press; y sits 5 pixels below the row's top so the point falls inside that row.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, row.getTop() + 5, 0));
        // Idling for a second lets the click that the list posts on ACTION_UP, and anything it
        // schedules, run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Activity tap(Activity a, ListView list, int position) throws Exception {
        // Calls the item click listener directly with no row view and uses the position as the id.
        // It then waits for a started intent and skips permission requests through started().
        list.performItemClick(null, position, position);
        assertTrue(idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null));
        return start(started(a));
    }

    /** What the recipient's home would count: unread chat messages by sender, from get_count.php. */
    private static String unread(String iintid) throws Exception {
        // Asks the portal for community C1 with an empty msgTime and ft=0, the same query the
        // recipient's home would send, and reads its msg_data array.
        JSONArray senders = new JSONObject(fetch(portal.url() + "/mobile_and/get_count.php?comid=C1&iintid=" + iintid + "&msgTime=&ft=0"))
                .getJSONArray("msg_data");
        // A LinkedHashMap keeps the portal's order, so toString gives a stable string such as
        // {sender=2} that tests compare whole.
        Map<String, String> out = new LinkedHashMap<>();
        // A sender listed twice keeps only its last count.
        for (int i = 0; i < senders.length(); i++) out.put(senders.getJSONObject(i).getString("sender"), senders.getJSONObject(i).getString("msgc"));
        return out.toString();
    }

    private static void okDialogButton(int which) {
        // which is a DialogInterface button constant; this throws a NullPointerException if no
        // alert dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The click's handler may post work, such as a request or a finish, that runs only when
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's home after its counts arrived (two chat messages and one cCash notice), then button 5. */
    private static Activity myInfoFromHome() throws Exception {
        // Identity "1" is the manager; storeLogin sets every xno badge to "0", so the counts below
        // come from the portal alone.
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        // The home badge reads " 3", with a leading space: two unread chat messages plus one cCash
        // notice. Waiting for it proves the count replies arrived before the click.
        assertTrue(idleUntil(() -> " 3".equals(text(home, R.id.main_btn_5))));
        // Lets any replies still in flight land so they do not change the next screen under the
        // test.
        settle();
        click(home, R.id.main_btn_5);
        // follow() also looks at the application's started intents in case home starts my info
        // through the application context.
        return follow(home);
    }

    private static Activity messageCentre() throws Exception {
        Activity info = myInfoFromHome();
        click(info, R.id.main_myinfo_btn_7);
        return start(started(info));
    }

    /**
     * The order here fixes each button's place in the string that shown() builds; main_comm_btn_10
     * is clicked in a test but not listed.
     */
    private static final int[] MENU = {R.id.main_myinfo_btn_1, R.id.main_myinfo_btn_2, R.id.main_myinfo_btn_3, R.id.main_myinfo_btn_4,
            R.id.main_myinfo_btn_5, R.id.main_myinfo_btn_7, R.id.main_myinfo_btn_8, R.id.main_myinfo_btn_9, R.id.main_myinfo_btn_98,
            R.id.main_comm_btn_11, R.id.main_comm_btn_12, R.id.main_myinfo_btn_99};

    private static String shown(Activity a) {
        String s = "";
        // Writes 1 only for VISIBLE, so INVISIBLE and GONE both give 0.
        for (int id : MENU) s += a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
        return s;
    }

    @Test
    public void myInfoMenuGivesEachIdentityItsButtonsBadgesAndScreens() throws Exception {
        Activity info = myInfoFromHome();
        // Reading by MENU order, 100011110001 means btn_1, btn_5, btn_7, btn_8, btn_9 and btn_99
        // show, and btn_2 to btn_4, btn_98 and both comm buttons are hidden.
        assertEquals("100011110001", shown(info));
        // The chat badge "2 " and the cCash badge "1 " carry a trailing space. btn_5 is empty
        // because storeLogin left xno0 at "0".
        assertEquals("2 ", text(info, R.id.main_myinfo_btn_7));
        assertEquals("1 ", text(info, R.id.main_myinfo_btn_99));
        assertEquals("", text(info, R.id.main_myinfo_btn_5));
        assertEquals("版本號 : 1.0.0 (manager)\n127.0.0.1", text(info, R.id.info));
        // A LinkedHashMap clicks in insertion order, with btn_1 last.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.main_myinfo_btn_7, Myfare_pushmsg.class);
        screens.put(R.id.main_myinfo_btn_8, Myfare_myinfo_decorate.class);
        screens.put(R.id.main_myinfo_btn_9, Myfare_dayplan.class);
        screens.put(R.id.main_myinfo_btn_99, Ccash_pay.class);
        screens.put(R.id.main_myinfo_btn_5, Myfare_message.class);
        screens.put(R.id.main_comm_btn_10, MyfareActivity.class);
        screens.put(R.id.main_myinfo_btn_1, MyfareStartup.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            click(info, e.getKey());
            // started() takes the intent off the queue, so each check sees only the intent of its
            // own click.
            Intent next = started(info);
            assertEquals(e.getValue().getName(), next.getComponent().getClassName());
            if (e.getValue() == MyfareStartup.class) assertEquals("1", next.getStringExtra("bye"));
        }

        // Changing the stored login before starting a fresh Myfare_myinfo is enough to switch
        // identity.
        storeLogin("vendor1", "pw2", "2", "C1");
        Activity vendor = start(intent(Myfare_myinfo.class));
        // 100010010110 leaves btn_1, btn_5, btn_9 and the two comm buttons showing for vendor
        // identity 2.
        assertEquals("100010010110", shown(vendor));
        click(vendor, R.id.main_comm_btn_11);
        assertEquals(Myfare_comm_agendum.class.getName(), started(vendor).getComponent().getClassName());
        click(vendor, R.id.main_comm_btn_12);
        assertEquals(Myfare_comm_agendum_user.class.getName(), started(vendor).getComponent().getClassName());
        for (String[] who : new String[][]{{"director1", "pw3", "3"}, {"builder1", "pw4", "4"}}) {
            storeLogin(who[0], who[1], who[2], "C1");
            // Identities 3 and 4 keep only btn_1.
            assertEquals("100000000000", shown(start(intent(Myfare_myinfo.class))));
        }
    }

    @Test
    public void systemMessagesOfEachIdentityWithTheNewOnesMarked() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Setting xno0 to "1" with its time makes a system message new, which is what the "1 "
        // badge and the highlighted row reflect.
        prefs().edit().putString("xno0", "1").putString("xno0t", "2026-12-04 08:00:00").commit();
        Activity info = start(intent(Myfare_myinfo.class));
        assertEquals("1 ", text(info, R.id.main_myinfo_btn_5));
        click(info, R.id.main_myinfo_btn_5);
        Activity messages = start(started(info));
        // Three rows are expected, with the message rows checked at positions 1 and 2.
        ListView list = list(messages, R.id.main_message_listview1, 3);
        assertEquals("帳號安全提醒", row(list, 1).get("title"));
        assertEquals("Y", row(list, 1).get("chknew"));
        assertEquals("系統維護通知", row(list, 2).get("title"));
        assertEquals("N", row(list, 2).get("chknew"));
        // Row 1 is new (chknew Y) and gets the darkgray drawable; row 2 (chknew N) gets no
        // background.
        assertEquals(R.drawable.darkgray, shadowOf(list.getAdapter().getView(1, null, list).getBackground()).getCreatedFromResId());
        assertEquals(null, list.getAdapter().getView(2, null, list).getBackground());
        // Handing row 1's view back as convertView checks that the adapter also clears a
        // background it is reusing, not only that a fresh view has none.
        assertEquals(null, list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list).getBackground());
        // A real tap on child 0 must start nothing. By now xno0 is back to "0", so opening the
        // list has cleared the badge.
        touch(list, list.getChildAt(0));
        assertEquals(null, shadowOf(messages).peekNextStartedActivity());
        assertEquals("0", prefs().getString("xno0", ""));

        // The detail screen shows the chosen row's title and content, and the time set in xno0t
        // above.
        Activity detail = tap(messages, list, 1);
        assertEquals("帳號安全提醒", text(detail, R.id.textView_title));
        assertEquals("為了帳號安全，請每三個月變更一次密碼。", text(detail, R.id.textView_content));
        assertEquals("2026-12-04 08:00:00", text(detail, R.id.textView_date));
        // Back on the message list starts my info again, whose system message badge is now empty.
        messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", text(start(started(messages)), R.id.main_myinfo_btn_5));

        // Each pair is login, password, identity and the expected title of row 1; vendor and
        // director each get a two-row list of their own.
        for (String[] who : new String[][]{{"vendor1", "pw2", "2", "廠商請款流程"}, {"director1", "pw3", "3", "工程進度會議"}}) {
            storeLogin(who[0], who[1], who[2], "C1");
            assertEquals(who[3], row(list(start(intent(Myfare_message.class)), R.id.main_message_listview1, 2), 1).get("title"));
        }
    }

    @Test
    public void conversationShowsItsMessagesAndStoresAReply() throws Exception {
        Activity centre = messageCentre();
        ListView list = list(centre, R.id.main_pushmsg_listview1, 2);
        assertEquals("幸福社區 管委會群組", row(list, 0).get("f"));
        assertEquals("住戶/委員 : 王小明", row(list, 1).get("f"));
        assertEquals("了解，謝謝。", row(list, 1).get("context"));
        assertEquals("2", row(list, 1).get("msgs"));
        // The message centre clears the chat badge key xno6 once it opens.
        assertEquals("0", prefs().getString("xno6", ""));

        Activity chat = tap(centre, list, 1);
        // The conversation in row 1 carries sid r1001, which unread() queries below.
        assertEquals("r1001", chat.getIntent().getStringExtra("sid"));
        ListView messages = list(chat, R.id.main_pushmsgdetail_listview1, 3);
        assertEquals("out", row(messages, 1).get("type"));
        assertEquals("in", row(messages, 2).get("type"));
        // The group settings button stays hidden in a one-to-one chat.
        assertEquals(View.GONE, chat.findViewById(R.id.main_pushmsgdetail_btngroup).getVisibility());
        EditText input = chat.findViewById(R.id.main_pushmsgdetail_inputtext);
        input.setText("好的，有問題再告訴我。");
        click(chat, R.id.main_pushmsgdetail_btnSend);
        assertTrue(idleUntil(() -> messages.getCount() == 4));
        assertEquals("好的，有問題再告訴我。", row(messages, 3).get("context"));
        assertEquals("out", row(messages, 3).get("type"));
        // A stored reply appears as a fourth out row and empties the input box.
        assertEquals("", input.getText().toString());
        // The recipient r1001 now counts two unread messages from the manager's sender name.
        assertEquals("{王經理=2}", unread("r1001"));

        // An empty input shows a warning and adds no row.
        click(chat, R.id.main_pushmsgdetail_btnSend);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("系統提示 / 請輸入訊息內容!", dialog());
        assertEquals(4, messages.getCount());

        // Repoints the app at a different portal page. The next send is then expected to leave the
        // message adapter empty; the @Before reset restores the address for later tests.
        MyfareStartup.location_str = portal.url() + "/login_a.htm?";
        input.setText("在嗎？");
        click(chat, R.id.main_pushmsgdetail_btnSend);
        assertTrue(idleUntil(() -> messages.getAdapter().getCount() == 0));
        assertEquals(0, messages.getCount());
    }

    @Test
    public void committeeGroupChatSendsToTheGroupAndItsMembersAreSet() throws Exception {
        Activity centre = messageCentre();
        // Row 0 of the message centre is the committee group conversation.
        Activity chat = tap(centre, list(centre, R.id.main_pushmsg_listview1, 2), 0);
        ListView messages = list(chat, R.id.main_pushmsgdetail_listview1, 1);
        assertEquals("王小明", row(messages, 0).get("iname"));
        ((EditText) chat.findViewById(R.id.main_pushmsgdetail_inputtext)).setText("會議改到週日上午。");
        click(chat, R.id.main_pushmsgdetail_btnSend);
        assertTrue(idleUntil(() -> messages.getCount() == 2));
        assertEquals("王經理", row(messages, 1).get("iname"));
        assertEquals("會議改到週日上午。", row(messages, 1).get("context"));
        assertEquals("out", row(messages, 1).get("type"));
        // A group message counts for r1001 under both the manager and the group, one each.
        assertEquals("{王經理=1, 幸福社區 管委會群組=1}", unread("r1001"));

        // In a group chat the settings button shows, and it opens the member setting screen.
        click(chat, R.id.main_pushmsgdetail_btngroup);
        Intent setting = started(chat);
        Activity members = start(setting);
        ListView list = list(members, R.id.listView1, 3);
        assertEquals("王小明 true, 李小華 false, 陳大同 false", flags(list));
        // Clicking row 1 with its own view toggles that member; the save button then stores the
        // set and finishes.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        click(members, R.id.activity_myfare_pushmsg_groupbt1);
        assertTrue(idleUntil(members::isFinishing));
        // Reopening the same intent reloads the members from the portal, so the change is shown to
        // have been stored.
        assertEquals("王小明 true, 李小華 true, 陳大同 false", flags(list(start(setting), R.id.listView1, 3)));

        // With the community changed to C9, pressing save leaves the screen open.
        prefs().edit().putString("comid", "C9").commit();
        Activity none = start(setting);
        settle();
        click(none, R.id.activity_myfare_pushmsg_groupbt1);
        assertFalse(none.isFinishing());
    }

    /**
     * Builds name and checked state pairs in row order, for example "A true, B false".
     */
    private static String flags(ListView list) {
        String s = "";
        for (int i = 0; i < list.getCount(); i++) {
            CheckedTextView c = list.getAdapter().getView(i, null, list).findViewById(R.id.check1);
            s += (i > 0 ? ", " : "") + c.getText() + " " + c.isChecked();
        }
        return s;
    }

    @Test
    public void newMessageReachesTheChosenRecipient() throws Exception {
        Activity centre = messageCentre();
        click(centre, R.id.main_pushmsg_bt1);
        Activity add = start(started(centre));
        // The recipient list gives a name and a unit for each row.
        ListView list = list(add, R.id.main_pushmsgdetailadd_listview1, 3);
        assertEquals("李小華", row(list, 1).get("name"));
        assertEquals("A-102", row(list, 1).get("dd"));

        list.performItemClick(null, 1, 1);
        // Clicking a recipient opens a compose dialog whose negative button sends. With the text
        // box empty it shows the empty-message warning instead.
        okDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("系統提示 / 請輸入訊息內容!", dialog());

        list.performItemClick(null, 1, 1);
        AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) compose.findViewById(R.id.show_edit1)).setText("您的包裹已到管理室。");
        // With text entered, the same button sends and the add screen finishes.
        okDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(idleUntil(add::isFinishing));

        // The new conversation now appears as a third row.
        ListView again = list(start(intent(Myfare_pushmsg.class)), R.id.main_pushmsg_listview1, 3);
        assertEquals("住戶/委員 : 李小華", row(again, 1).get("f"));
        assertEquals("您的包裹已到管理室。", row(again, 1).get("context"));
        // Recipient r1002 counts one unread message from the manager.
        assertEquals("{王經理=1}", unread("r1002"));
    }

    @Test
    public void managementFeesOpenTheReceiptAndThePaymentSlip() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        prefs().edit().putString("xno7", "1").commit();
        // Each case gives the row to tap, the page path the row must open and a phrase that page
        // must contain; row 1 is paid and row 2 is owed.
        String[][] cases = {{"1", "/mobile_and/print_receipt.php?comid=C1&rid=R202611", "已繳金額 3000 元"},
                {"2", "/mobile_and/print_payment.php?curr_comid=C1&iintid=manager1", "應繳總額 2000 元"}};
        for (String[] c : cases) {
            // gototype 7 makes home open the fees screen directly, and that screen clears xno7.
            MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class, new Intent().putExtra("gototype", 7)).setup().get();
            settle();
            Activity fees = start(started(home));
            assertEquals("0", prefs().getString("xno7", ""));
            ListView list = list(fees, R.id.main_myinfo_managefee_listview1, 3);
            assertEquals("2026/11 管理費 2026-11-01~2026-11-30 0", row(list, 1).get("remark") + " " + row(list, 1).get("period") + " " + row(list, 1).get("remain"));
            assertEquals("2000", row(list, 2).get("remain"));
            Activity page = tap(fees, list, Integer.parseInt(c[0]));
            // Tapping a row leaves the list's adapter and view counts in step.
            assertEquals(list.getAdapter().getCount(), list.getCount());
            assertEquals(portal.url() + c[1], page.getIntent().getStringExtra("url"));
            // The WebView has loaded the same url that the intent carried.
            assertEquals(portal.url() + c[1], shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
            assertTrue(fetch(portal.url() + c[1]).contains(c[2]));
        }
    }

    @Test
    public void iMoneyAndIValueListTheUsersRecords() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        ListView money = list(start(intent(Myfare_myinfo_imoney.class)), R.id.main_myinfo_imoney_listview1, 3);
        assertEquals("扣款 1300", row(money, 1).get("title") + " " + row(money, 1).get("remain"));
        // Row 1 (a debit of 1300) gets the ARGB colour 0xd0ff0000, a mostly opaque red; other rows
        // get 0, which is fully transparent.
        assertEquals(0xd0ff0000, ((ColorDrawable) money.getAdapter().getView(1, null, money).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) money.getAdapter().getView(2, null, money).getBackground()).getColor());
        ListView points = list(start(intent(Myfare_myinfo_ivalue.class)), R.id.main_myinfo_ivalue_listview1, 5);
        assertEquals("兌換 2026-11-29 -20", row(points, 1).get("type") + " " + row(points, 1).get("date") + " " + row(points, 1).get("point"));
    }

    @Test
    public void decorationReportsOpenTheCommunitysPages() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity info = start(intent(Myfare_myinfo.class));
        click(info, R.id.main_myinfo_btn_8);
        Activity deco = start(started(info));
        int[] buttons = {R.id.main_myinfo_deco_btn_1, R.id.main_myinfo_deco_btn_2, R.id.main_myinfo_deco_btn_3};
        String[] works = {"浴室翻修", "廚房更新", "地板更換"};
        for (int i = 0; i < 3; i++) {
            click(deco, buttons[i]);
            Intent page = started(deco);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            // Button i opens report_deco_work(i+1).php for the stored community in an outside
            // viewer, through ACTION_VIEW and not a screen of the app.
            assertEquals(portal.url() + "/report_deco_work" + (i + 1) + ".php?comid=C1", page.getDataString());
            assertTrue(fetch(page.getDataString()).contains(works[i]));
        }
        // main_comm_btn_13 closes the reports screen.
        click(deco, R.id.main_comm_btn_13);
        assertTrue(deco.isFinishing());
    }

    @Test
    public void taxiCallIsStoredAndListedNextTime() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // gototype 8 makes home open the taxi screen directly.
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class, new Intent().putExtra("gototype", 8)).setup().get();
        Activity taxi = start(started(home));
        assertEquals("ABC-123", row(list(taxi, R.id.myfare_taxi_listview1, 1), 0).get("carno"));
        // Sending a call shows a toast and finishes at once, before the portal has stored it,
        // hence the polling below.
        click(taxi, R.id.myfare_taxi_btn1);
        assertEquals("叫車送出成功，請等候訊息回覆!", ShadowToast.getTextOfLatestToast());
        assertTrue(taxi.isFinishing());
        assertTrue(idleUntil(() -> fetchQuietly().contains("等候派車")));
        // The taxi screen reads its community from the comid extra; the stored call then lists
        // first.
        ListView list = list(start(intent(Myfare_taxi.class).putExtra("comid", "C1")), R.id.myfare_taxi_listview1, 2);
        assertEquals("等候派車", row(list, 0).get("carno"));
    }

    /**
     * Any failure reads as "" so polling simply continues; the lambda passed to idleUntil cannot
     * throw checked exceptions.
     */
    private static String fetchQuietly() {
        try {
            return fetch(portal.url() + "/mobile_and/get_taxi.php?comid=C1");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void cCashShowsThePaymentsAndClearsItsBadge() throws Exception {
        Activity info = myInfoFromHome();
        click(info, R.id.main_myinfo_btn_99);
        ListView list = list(start(started(info)), R.id.ccash_pay_listview1, 2);
        assertEquals("A-101 王小明 停車費 120 已付款", row(list, 1).get("title") + " " + row(list, 1).get("amount") + " " + row(list, 1).get("stat"));
        // Opening cCash clears xno58, the key behind its badge.
        assertEquals("0", prefs().getString("xno58", ""));
        // With no notice left, btn_99 shows its label instead of a count, and home's badge drops
        // from " 3" to " 2".
        assertEquals("我的專屬", text(start(intent(Myfare_myinfo.class)), R.id.main_myinfo_btn_99));
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        assertTrue(idleUntil(() -> " 2".equals(text(home, R.id.main_btn_5))));
    }

    @Test
    public void versionAccountAndPopupScreensWorkWhenStarted() throws Exception {
        assertTrue(text(start(intent(Myfare_version.class)), R.id.myfare_version_text).contains("1.0.0"));

        Activity popup = start(intent(Myfare_popup.class).putExtra("title", "停電通知").putExtra("context", "今晚十點停電"));
        // The popup shows its title and context extras as an alert; the positive button finishes
        // the screen.
        assertEquals("停電通知 / 今晚十點停電", dialog());
        okDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(popup.isFinishing());
        Myfare_popup backed = (Myfare_popup) start(intent(Myfare_popup.class).putExtra("title", "停電通知").putExtra("context", "今晚十點停電"));
        // Leaving the dialog by back instead must leave the shadow extracted from backed.kl
        // enabled.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(backed.kl)).isEnabled());

        storeLogin("manager1", "pw1", "1", "C1");
        Activity account = start(intent(Myfare_myinfo_account.class));
        Spinner identity = account.findViewById(R.id.Account_Spinner);
        // The spinner opens on the stored identity "1".
        assertEquals("社區管理人員", identity.getSelectedItem());
        ((EditText) account.findViewById(R.id.main_myinfo_account_text_pwd)).setText("wrong");
        click(account, R.id.main_myinfo_account_btn1);
        // A wrong password brings a warning once the portal replies.
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 帳密或者身分設定錯誤，請檢查帳密!")));

        // Each case is account, password, identity and the greeting that show_title must hold
        // after login.
        String[][] cases = {{"vendor1", "pw2", "2", "陳廠商 關係廠商人員 您好!"}, {"director1", "pw3", "3", "處長 林處長 您好!"},
                {"builder1", "pw4", "4", "張工程師 建設公司人員  您好!"}};
        for (String[] c : cases) {
            Activity again = start(intent(Myfare_myinfo_account.class));
            ((Spinner) again.findViewById(R.id.Account_Spinner)).setSelection(Integer.parseInt(c[2]) - 1);
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) again.findViewById(R.id.main_myinfo_account_text_acc)).setText(c[0]);
            ((EditText) again.findViewById(R.id.main_myinfo_account_text_pwd)).setText(c[1]);
            click(again, R.id.main_myinfo_account_btn1);
            assertTrue(idleUntil(again::isFinishing));
            assertEquals(Myfare_myinfo.class.getName(), started(again).getComponent().getClassName());
            // A good login stores the identity, the user name and the greeting, finishes, and
            // opens my info.
            assertEquals(c[2] + " " + c[0] + " " + c[3], prefs().getString("uident", "") + " " + prefs().getString("username", "")
                    + " " + prefs().getString("show_title", ""));
            // A fresh home reads iintid from the stored login.
            assertEquals(c[0], Robolectric.buildActivity(MyfareActivity.class).setup().get().iintid);
        }

        Activity empty = start(intent(Myfare_myinfo_account.class));
        ((EditText) empty.findViewById(R.id.main_myinfo_account_text_acc)).setText("");
        click(empty, R.id.main_myinfo_account_btn1);
        // An empty account is refused before any request is sent, and the screen stays open.
        assertEquals("系統提示 / 請輸入帳號!", dialog());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void screensWarnWhenThePortalCannotBeReached() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Points the app at an address that the tests expect nothing to answer. Each screen below
        // must show the connection warning and take its progress dialog down.
        MyfareStartup.location_str = "http://127.0.0.1:1";
        // The chat screen needs sid, ft, idx and f extras to start its request.
        Intent chat = intent(Myfare_pushmsgdetail.class).putExtra("sid", "r1001").putExtra("ft", "0").putExtra("idx", "1").putExtra("f", "王小明");
        warnUnreachable(intent(Myfare_message.class), intent(Myfare_pushmsg.class), intent(Ccash_pay.class), intent(Myfare_myinfo_imoney.class),
                intent(Myfare_myinfo_managefee.class), intent(Myfare_taxi.class).putExtra("comid", "C1"), chat, intent(Myfare_pushmsg_group_setting.class));
    }
}
