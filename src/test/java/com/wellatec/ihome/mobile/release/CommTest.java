/*
 * Drives the community screens with Robolectric against the local portal from PortalTest, then
 * checks both what the views show and what the portal's store holds afterwards. Each test stores a
 * login, starts screens from intents, and waits with idleUntil for their background loads and
 * uploads. The helpers read list rows as pipe-joined text, tap a row and capture the intent it
 * started for a result, stand in for a camera app, and press a form's OK and hand its result back
 * to the opener. MyfareStartup.location_str is static state shared by every screen: tests point it
 * at an unreachable address to force failures, so each test that depends on the portal sets it
 * back before starting screens.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The community menu, documents, the committee and resident-feedback boards, the message board and the public-area report. */
public class CommTest extends PortalTest {

    /**
     * LIST holds the thread rows and DETAIL the posts of one thread; both agendum boards use these
     * same ids, so one pair of constants serves both.
     */
    private static final int LIST = R.id.main_comm_agendum_listview1, DETAIL = R.id.main_comm_agendum_detail_listview1;

    /**
     * For screens that need no extras: a bare explicit intent goes through the inherited start
     * helper.
     */
    private static Activity screen(Class<?> c) throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** A list once it holds that many rows (header included). */
    private static ListView rows(Activity a, int id, int count) {
        // Waits until the adapter is set and reports exactly count rows, and fails the test if
        // that never happens; because the header counts, a board with two threads is 3, and the
        // same call also waits out a reload, for example a thread going from 2 posts to 1 after a
        // delete.
        ListView lv = a.findViewById(id);
        assertTrue(idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count));
        return lv;
    }

    private static View row(ListView lv, int i) {
        // Binds a fresh view by passing a null convertView, so each call reflects the adapter's
        // current data and needs no layout pass; the highlight test passes a recycled view on
        // purpose instead.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        // No separator goes before the first non-empty text: texts "", "A", "B" give "A|B", and "1
        // ", "" give "1 |".
        for (int id : ids) s.append(s.length() == 0 ? "" : "|").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    private static String listRow(ListView lv, int i) {
        // The six text columns of a thread row in their on-screen order, so a whole row can be
        // compared as one string such as "2|title|time|author|1|flag".
        return text(row(lv, i), R.id.main_comm_agendum_list_textView1, R.id.main_comm_agendum_list_textView2, R.id.main_comm_agendum_list_textView3,
                R.id.main_comm_agendum_list_textView4, R.id.main_comm_agendum_list_textView5, R.id.main_comm_agendum_list_textView6);
    }

    private static String post(ListView lv, int i) {
        // Four fields of a post row; textView2 is left out, so a post reads author, reply marker,
        // content, result.
        return text(row(lv, i), R.id.main_comm_agendum_list_detail_textView1, R.id.main_comm_agendum_list_detail_textView3,
                R.id.main_comm_agendum_list_detail_textView4, R.id.main_comm_agendum_list_detail_textView5);
    }

    /** Taps a list row (0 is the header) and gives the thread it opens, for a result that comes back to the list. */
    private static Intent tap(ListView lv, int i) {
        // Passes the row's own view, position and id, as a real tap would, and then takes the
        // intent the list started for a result; request code 0 is what the tests later pass back
        // through receiveResult.
        lv.performItemClick(row(lv, i), i, i);
        ShadowActivity.IntentForResult opened = shadowOf((Activity) lv.getContext()).getNextStartedActivityForResult();
        assertEquals(0, opened.requestCode);
        return opened.intent;
    }

    private static int background(View v) {
        // Gives the resource id the background was inflated from, so highlighting can be compared
        // with R.drawable ids rather than with drawable objects.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Takes a photo with a form's camera button, as a camera app that stores it only where the form's output points: the
     *  media store's newest picture stays an older, unrelated one; the result comes back OK. */
    private static byte[] photo(Activity form, int button) throws Exception {
        // Granted up front so the form goes straight to the camera intent instead of asking for
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An older gallery picture is served by the "media" provider, so a form that took the
        // newest gallery image would upload older.png, and the byte comparison after sending would
        // fail.
        InventoryTest.Gallery.picture = new File(Environment.getExternalStorageDirectory(), "older.png");
        Files.write(InventoryTest.Gallery.picture.toPath(), InventoryTest.png());
        Robolectric.setupContentProvider(InventoryTest.Gallery.class, "media");
        click(form, button);
        Intent camera = started(form);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The test writes an 8x6 JPEG to image.jpg under external storage; the bytes later
        // compared with the upload are read back from this file, so the form has to take its
        // picture from here.
        File f = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
        // The result comes back OK with null data, so no thumbnail arrives in the intent and the
        // form can only use the file.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        return Files.readAllBytes(f.toPath());
    }

    /** Presses a form's OK; it finishes once the upload is through, and its result goes back to the screen that opened it. */
    private static void send(Activity from, Intent opened, Activity form, int ok) {
        // The form uploads in the background, so it is only known to be done once it finishes.
        click(form, ok);
        assertTrue(idleUntil(form::isFinishing));
        // The opener is a separately started activity, so its onActivityResult is driven here by
        // hand with the form's own result code and the intent that opened it.
        shadowOf(from).receiveResult(opened, shadowOf(form).getResultCode(), null);
    }

    private static Map<String, String> thread(String title) {
        // Looks up a thread by its title, which is why tests that create threads give each board
        // its own title.
        return portal.store.find("comm_threads", "ftitle", title);
    }

    private static List<Map<String, String>> posts(String title) {
        // Posts of the titled thread as stored; the tests index them with the opening post first
        // and replies after it, in the order they were added.
        return portal.store.where("comm_posts", "threadid", thread(title).get("id"));
    }

    @Test
    public void menuFromHomeShowsTheBoardBadgeAndOpensEachScreen() throws Exception {
        // Arguments are login, password, identity ("1" here, "0" for the resident test) and the
        // community id that shows up as comid=C1 in portal URLs.
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        // setup runs the home screen through create, start and resume; its board badge on button 4
        // reads " 1", with the leading space.
        assertTrue(idleUntil(() -> " 1".equals(text(home, R.id.main_btn_4))));
        click(home, R.id.main_btn_4);
        Activity menu = start(started(home));
        // Button 11 shows "1 " and button 12 shows nothing, so the two joined read "1 |".
        assertEquals("1 |", text(menu, R.id.main_comm_btn_11) + "|" + text(menu, R.id.main_comm_btn_12));
        // The board button takes its on-state drawable while something is new; button 1 keeps its
        // plain one.
        assertEquals(R.drawable.comm_10_on2, background(menu.findViewById(R.id.main_comm_btn_11)));
        assertEquals(R.drawable.comm_01, background(menu.findViewById(R.id.main_comm_btn_1)));
        assertEquals(View.GONE, menu.findViewById(R.id.main_comm_btn_3x).getVisibility());
        // Button 8 is left out because it finishes the menu, and the document test checks it on
        // its own.
        int[] buttons = {R.id.main_comm_btn_1, R.id.main_comm_btn_2, R.id.main_comm_btn_3, R.id.main_comm_btn_4, R.id.main_comm_btn_5,
                R.id.main_comm_btn_6, R.id.main_comm_btn_7, R.id.main_comm_btn_9, R.id.main_comm_btn_11, R.id.main_comm_btn_12, R.id.main_comm_btn_13};
        StringBuilder opened = new StringBuilder();
        for (int b : buttons) {
            click(menu, b);
            Intent i = started(menu);
            // The greedy pattern strips the package and then a leading Myfare_comm_ or Myfare:
            // "...Myfare_comm_webdoc" becomes "webdoc" and "...MyfareActivity" becomes "Activity";
            // a dtype extra appends comid then dtype, giving "webdocC11".
            opened.append(i.getComponent().getShortClassName().replaceAll(".*\\.(Myfare_comm_|Myfare)?", ""))
                    .append(i.hasExtra("dtype") ? i.getStringExtra("comid") + i.getStringExtra("dtype") : "").append(" ");
        }
        assertEquals("webdocC11 webdocC12 webdocC13 webdocC14 webdocC15 webpublic webdocC17 msg agendum agendum_user Activity ", opened.toString());
    }

    /** What home opens for a notification of the given type: a document category, checked as the intent it starts. */
    private static Intent pushed(int type) {
        // Home is only created, not resumed; the gototype extra alone makes it start the document
        // screen.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MyfareActivity.class).putExtra("gototype", type);
        Intent i = started(Robolectric.buildActivity(MyfareActivity.class, push).create().get());
        // The dtype is the notification type minus 50, so type 53 opens dtype "3" for comid C1.
        assertEquals(Myfare_comm_webdoc.class.getName() + " C1 " + (type - 50),
                i.getComponent().getClassName() + " " + i.getStringExtra("comid") + " " + i.getStringExtra("dtype"));
        return i;
    }

    @Test
    public void documentsOpenFromNotificationsAndClearTheirBadgeAndTheCommitteePageOpens() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Seeds a count of 2 and a comma-separated list of two times for notification type 53, so
        // the test can see that opening the document clears them.
        prefs().edit().putString("xno53", "2").putString("xno53t", "2026-12-01 10:00:00,2026-12-02 10:00:00").commit();
        Intent doc = pushed(53);
        // home has counted (and saved its counters) before the document opens
        assertTrue(idleUntil(() -> !prefs().getString("lasttime", "").isEmpty()));
        settle();
        Activity page = start(doc);
        WebView wv = page.findViewById(R.id.webView1);
        // The page loads asynchronously, so the URL is read only once one has been loaded.
        assertTrue(idleUntil(() -> shadowOf(wv).getLastLoadedUrl() != null));
        String url = shadowOf(wv).getLastLoadedUrl();
        assertEquals(portal.url() + "/myfare_resident/pub/webdoc.php?comid=C1&dtype=3", url);
        // Opening the document sets its counter to "0" and empties its list of times.
        assertEquals("0|", prefs().getString("xno53", "") + "|" + prefs().getString("xno53t", ""));
        // The page is fetched from the portal directly, to check that the URL the viewer was given
        // serves the expected document.
        String html = fetch(url);
        assertTrue(html, html.contains("幸福社區 環保設備") && html.contains("<h2>資源回收時間</h2>"));

        Activity menu = screen(Myfare_comm.class);
        // The committee button starts the web viewer and then finishes the menu itself.
        click(menu, R.id.main_comm_btn_8);
        assertTrue(idleUntil(menu::isFinishing));
        Intent members = started(menu);
        assertEquals(Myfare_webView.class.getName(), members.getComponent().getClassName());
        // The viewer gets its page only through the url extra, so that extra is fetched and
        // checked for the member table.
        String list = fetch(members.getStringExtra("url"));
        assertTrue(list, list.contains("幸福社區 委員名單") && list.contains("<td>主委</td><td>王小明</td><td>A-101</td>"));
        WebView viewer = start(members).findViewById(R.id.webView1);
        assertEquals(members.getStringExtra("url"), shadowOf(viewer).getLastLoadedUrl());
        // Every other document type maps in the same way: 51 to dtype 1 and so on up to 57.
        for (int type : new int[]{51, 52, 54, 55, 56, 57}) pushed(type);
    }

    @Test
    public void boardListsShowTheirThreadsHighlightWhatIsNewAndSearch() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Home runs its count first, so the later check that opening a thread clears xno41 starts
        // from the counters home saved.
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        assertTrue(idleUntil(() -> " 1".equals(text(home, R.id.main_btn_4))));
        Activity list = screen(Myfare_comm_agendum.class);
        // Header plus two threads.
        ListView lv = rows(list, LIST, 3);
        assertEquals("1|中庭燈具更換|2026-12-03 09:00:00|財委|0|未", listRow(lv, 1));
        assertEquals("2|清洗水塔|2026-12-01 10:00:00|主委|1|是", listRow(lv, 2));
        // Row 2 is the new one and gets the dark background, while row 1 keeps white.
        View fresh = row(lv, 2);
        assertEquals(R.drawable.darkgray, background(fresh));
        assertEquals(R.drawable.white, background(row(lv, 1)));
        // Row 2's highlighted view is reused for row 1, so the adapter has to set white explicitly
        // and not only set the dark background when a row is new.
        assertEquals("a recycled row loses the highlight", R.drawable.white, background(lv.getAdapter().getView(1, fresh, lv)));

        // The second term does not occur in the title it expects, so the search has to match more
        // than thread titles.
        String[][] searches = {{"水塔", "清洗水塔"}, {"很暗", "中庭燈具更換"}};
        for (String[] s : searches) {
            type(list, R.id.main_comm_agendum_searchText, s[0]);
            click(list, R.id.main_comm_agendum_btnSearch);
            // One hit plus the header.
            assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
            assertEquals(s[1], text(row(lv, 1), R.id.main_comm_agendum_list_textView2));
            // An empty search brings back every thread; rows waits for all 3 before the next term.
            type(list, R.id.main_comm_agendum_searchText, "");
            click(list, R.id.main_comm_agendum_btnSearch);
            rows(list, LIST, 3);
        }
        lv.performItemClick(row(lv, 2), 2, 2);
        Intent detail = started(list);
        // Row 2's thread is 6001, and transed "1" goes with the "是" in its last column.
        assertEquals("6001 1", detail.getStringExtra("threadid") + " " + detail.getStringExtra("transed"));
        assertEquals("0|", prefs().getString("xno41", "") + "|" + prefs().getString("xno41t", ""));

        Activity users = screen(Myfare_comm_agendum_user.class);
        ListView ul = rows(users, LIST, 3);
        assertEquals("1|垃圾車時間調整|2026-12-02 18:00:00|B-201|0|未", listRow(ul, 1));
        assertEquals("2|停車場照明不足|2026-11-28 20:00:00|A-102|1|未", listRow(ul, 2));
        // "垃圾 車" is not a substring of the expected title, so the search has to treat the
        // space-separated words separately.
        type(users, R.id.main_comm_agendum_searchText, "垃圾 車");
        click(users, R.id.main_comm_agendum_btnSearch);
        assertTrue(idleUntil(() -> ul.getAdapter().getCount() == 2));
        assertEquals("垃圾車時間調整", text(row(ul, 1), R.id.main_comm_agendum_list_textView2));
    }

    @Test
    public void threadsShowTheirPostsDeleteOwnPostsAndGoToTheDayPlan() throws Exception {
        // the manager's password holds characters that a query reserves, and the portal knows him by an id other than his login
        Map<String, String> me = portal.store.find("accounts", "iextid", "manager1");
        // Both the password and the iintid are changed in the store before login, so the screens
        // have to encode the password and use the portal's id for the manager.
        me.put("passwd", "Sun&Moon+1");
        me.put("iintid", "M-11");
        storeLogin("manager1", "Sun&Moon+1", "1", "C1");
        // list, row opened, its opening post, the manager's reply, row transferred, the task in the day plan, its dtype
        Object[][] boards = {{Myfare_comm_agendum.class, 2, "A-101 王小明|清洗水塔|水塔已半年未清洗，請安排廠商清洗。|夏季用水量大",
                "6102", 1, "中庭燈具更換", "2"}, {Myfare_comm_agendum_user.class, 2, "A-102 李小華|停車場照明不足|B1停車場照明不足。|",
                "6105", 2, "A-102 停車場照明不足", "1"}};
        // On the committee board row 2 is opened and row 1 is transferred; on the resident board
        // the same row 2 is both opened and transferred.
        for (Object[] b : boards) {
            // Assigning the reply to the manager's iintid is what enables its delete button below.
            portal.store.find("comm_posts", "id", (String) b[3]).put("author", "John Lee");
            portal.store.find("comm_posts", "id", (String) b[3]).put("iintid", "M-11");
            Activity list = screen((Class<?>) b[0]);
            ListView lv = rows(list, LIST, 3);
            Intent it = tap(lv, (Integer) b[1]);
            Activity thread = start(it);
            // The opening post and one reply; the thread list has no header.
            ListView posts = rows(thread, DETAIL, 2);
            assertEquals(b[2], post(posts, 0));
            assertTrue(post(posts, 1).startsWith(" John Lee| [ 回覆 ] |已"));
            // The opening post can never be deleted; only the reply that belongs to the manager
            // can.
            assertFalse(row(posts, 0).findViewById(R.id.main_comm_agendum_detail_list_btn2).isEnabled());
            assertTrue(row(posts, 1).findViewById(R.id.main_comm_agendum_detail_list_btn2).isEnabled());
            posts.performItemClick(row(posts, 0), 0, 0);
            // Deletion is asynchronous, and the stored post is only flagged with deleted "1", not
            // removed.
            row(posts, 1).findViewById(R.id.main_comm_agendum_detail_list_btn2).performClick();
            assertTrue(idleUntil(() -> "1".equals(portal.store.find("comm_posts", "id", (String) b[3]).get("deleted"))));
            // On this board a deleted post drops out of the thread when it is opened again, so one
            // row remains.
            thread = start(it);
            rows(thread, DETAIL, 1);

            // A thread that is already transferred hides the transfer button, so the other row is
            // opened to transfer.
            if (!b[4].equals(b[1])) {
                assertEquals(View.GONE, thread.findViewById(R.id.main_agendum_bt).getVisibility());
                it = tap(lv, (Integer) b[4]);
                thread = start(it);
            }
            // Transferring finishes the thread with result code 3 right away, while the day-plan
            // task is stored in the background.
            click(thread, R.id.main_agendum_bt);
            assertTrue(thread.isFinishing());
            assertEquals(3, shadowOf(thread).getResultCode());
            assertTrue(idleUntil(() -> portal.store.find("dayplans", "info", (String) b[5]) != null));
            Map<String, String> task = portal.store.find("dayplans", "info", (String) b[5]);
            // The task carries the board's dtype, the manager's display name as author, and state
            // 0.
            assertEquals(b[6] + " 王經理 0", task.get("dtype") + " " + task.get("author") + " " + task.get("state"));
            assertTrue(fetch(portal.url() + "/mobile_and/get_mission_plan.php?comid=C1&dtype=" + b[6]).contains((String) b[5]));
            // Result 3 makes the list reload, and the transferred row's last column turns to "是";
            // r is copied into a local because the lambda needs an effectively final value.
            shadowOf(list).receiveResult(it, 3, null);
            int r = (Integer) b[4];
            assertTrue(idleUntil(() -> listRow(lv, r).endsWith("|是")));
        }
    }

    /** A picker's provider that gives no file path, as document and cloud providers do. */
    public static class NoPath extends InventoryTest.Gallery {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor whose only column is _id: there is no file-path column and no row,
            // so a form looking up a path gets none.
            return new MatrixCursor(new String[]{"_id"});
        }
    }

    /** Picks a picture from a provider that gives no file path. */
    private static void pickWithoutPath(Activity form, int button) {
        // Registered under the "docs" authority that the picked content URI names.
        Robolectric.setupContentProvider(NoPath.class, "docs");
        RepairTest.pick(form, button, Uri.parse("content://docs/1"));
    }

    /** Presses a new-thread form's OK with the portal out of reach: the form stays with its error; then again with the
     *  portal back: it closes. */
    private static void sendAfterAFailedUpload(Activity form, int ok) {
        // Port 1 on the loopback address refuses connections, so the upload fails quickly.
        MyfareStartup.location_str = "http://127.0.0.1:1";
        click(form, ok);
        assertTrue(idleUntil(() -> dialog().equals("更新錯誤 / 請檢查網路連線!")));
        assertFalse(form.isFinishing());
        // The second press reuses whatever the form still holds after the failure, so it uploads
        // the same thread.
        MyfareStartup.location_str = portal.url();
        click(form, ok);
        assertTrue(idleUntil(form::isFinishing));
    }

    /** The reply forms of a board thread: the first reply with its result text, then a plain reply; with a photo from the
     *  camera's output file (first replies, and the resident-feedback reply through the FileProvider); a picked picture
     *  without a file path attaches nothing; the code's warnings for empty fields. */
    @Test
    public void repliesWithAndWithoutPhotosAndTheFirstOneWithItsResult() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // list, the thread's row, its title, the poster to notify, the notification's word, photo on the first reply
        Object[][] boards = {{Myfare_comm_agendum.class, 1, "中庭燈具更換", "r1002", "委員交辦", true},
                {Myfare_comm_agendum_user.class, 1, "垃圾車時間調整", "r2001", "住戶反應", true}};
        for (Object[] b : boards) {
            // Decides which popup classes are expected and whether the second reply carries a
            // photo.
            boolean admin = b[0] == Myfare_comm_agendum.class;
            Activity list = screen((Class<?>) b[0]);
            Activity thread = start(tap(rows(list, LIST, 3), (Integer) b[1]));
            // Only the opening post, so the first reply goes through the first-reply form.
            ListView posts = rows(thread, DETAIL, 1);
            row(posts, 0).findViewById(R.id.main_comm_agendum_detail_list_btn1).performClick();
            Intent it = started(thread);
            assertEquals(admin ? Myfare_comm_agendum_popup_first.class.getName() : Myfare_comm_agendum_popup_first_user.class.getName(),
                    it.getComponent().getClassName());
            Activity first = start(it);
            // The name field fills in asynchronously with the manager's display name.
            assertTrue(idleUntil(() -> text(first, R.id.main_comm_agendum_popup_first_EditName).equals("王經理")));
            assertEquals("幸福社區|" + b[2], text(first, R.id.main_comm_agendum_popup_first_textView2) + "|" + text(first, R.id.main_comm_agendum_popup_first_textView12));
            // Each step is reply, name and the expected warning; an empty reply together with an
            // empty name gives one combined warning rather than two.
            String[][] steps = {{"", "", "請輸入回應內容與姓名!"}, {"", "王經理", "請輸入回應內容"}, {"已請廠商處理", "", "請輸入姓名!"}};
            for (String[] step : steps) {
                type(first, R.id.main_comm_agendum_popup_first_EditReply, step[0]);
                type(first, R.id.main_comm_agendum_popup_first_EditName, step[1]);
                click(first, R.id.main_comm_agendum_popup_first_btnOK);
                assertEquals("系統提示 / " + step[2], dialog());
            }
            type(first, R.id.main_comm_agendum_popup_first_EditName, "王經理");
            type(first, R.id.main_comm_agendum_popup_first_Result, "下週完成");
            pickWithoutPath(first, R.id.main_comm_agendum_popup_first_btnFile);
            // The picked picture came without a path, so no preview appears and nothing is
            // attached.
            assertEquals(View.GONE, first.findViewById(R.id.imageView_Upload).getVisibility());
            byte[] pic = (Boolean) b[5] ? photo(first, R.id.main_comm_agendum_popup_first_btnPic) : null;
            send(thread, it, first, R.id.main_comm_agendum_popup_first_btnOK);
            rows(thread, DETAIL, 2);
            // The result text becomes the fourth column of the new reply.
            assertEquals(" 王經理| [ 回覆 ] |已請廠商處理|下週完成", post(posts, 1));
            Map<String, String> reply = posts((String) b[2]).get(1);
            if (pic != null) {
                // The uploaded file has to equal the camera's output file byte for byte.
                assertArrayEquals(pic, fetchBytes(reply.get("picurl")));
                ImageView shown = row(posts, 1).findViewById(R.id.main_comm_agendum_list_detail_pic3);
                // Picasso hands its pictures over in batches 200 ms apart: the clock is moved on for them.
                assertTrue(idleUntil(() -> {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                    return shown.getDrawable() != null;
                }));
            }
            // The thread's original poster is notified with the board's word, the title and a
            // reply marker.
            assertNotNull(portal.store.find("notifications", "iintid", (String) b[3], "msg", b[4] + " 主題: " + b[2] + " 有回覆"));

            row(posts, 1).findViewById(R.id.main_comm_agendum_detail_list_btn1).performClick();
            it = started(thread);
            assertEquals(admin ? Myfare_comm_agendum_popup.class.getName() : Myfare_comm_agendum_popup_user.class.getName(),
                    it.getComponent().getClassName());
            Activity again = start(it);
            assertTrue(idleUntil(() -> text(again, R.id.main_comm_agendum_popup_EditName).equals("王經理")));
            // With the reply already empty, clearing the name brings back the combined warning.
            type(again, R.id.main_comm_agendum_popup_EditName, "");
            click(again, R.id.main_comm_agendum_popup_btnOK);
            assertEquals("系統提示 / 請輸入回應內容與姓名!", dialog());
            type(again, R.id.main_comm_agendum_popup_EditName, "王經理");
            type(again, R.id.main_comm_agendum_popup_EditReply, "已完成");
            // Only the resident-feedback reply gets a photo here, and its preview becomes visible.
            pic = admin ? null : photo(again, R.id.main_comm_agendum_popup_btnPic);
            if (!admin) assertEquals(View.VISIBLE, again.findViewById(R.id.imageView_Upload).getVisibility());
            send(thread, it, again, R.id.main_comm_agendum_popup_btnOK);
            rows(thread, DETAIL, 3);
            // A plain reply has no result, so the last column is empty.
            assertEquals(" 王經理| [ 回覆 ] |已完成|", post(posts, 2));
            if (pic != null) {
                assertArrayEquals(pic, fetchBytes(posts((String) b[2]).get(2).get("picurl")));
                View shown = row(posts, 2);
                assertTrue(idleUntil(() -> ((ImageView) shown.findViewById(R.id.main_comm_agendum_list_detail_pic3)).getDrawable() != null));
            }
        }
    }

    private static byte[] fetchBytes(String picurl) throws Exception {
        // Stored picture URLs are relative to a directory one level below the portal root.
        assertTrue(picurl, picurl.startsWith("../upload/comm/"));
        // "../upload/comm/x.jpg" becomes portal.url() + "/upload/comm/x.jpg".
        return new java.net.URL(portal.url() + "/" + picurl.replace("../", "")).openStream().readAllBytes();
    }

    /** New threads: only identity 0 gets the menu item; the form warns of what is missing and stays, and stays after a failed
     *  upload; the thread, with its photo, is listed once stored. */
    @Test
    public void newBoardThreadsFromIdentityZeroAreCreatedAndListed() throws Exception {
        // Identity "0" is the only one offered the new-thread menu item.
        storeLogin("r1001", "pr1001", "0", "C1");
        // The stored title later shows up as the thread's occupation.
        prefs().edit().putString("cmc_title", "主委").commit();
        Object[][] boards = {{Myfare_comm_agendum.class, Myfare_comm_agendum_new.class, "admin", "委員交辦"},
                {Myfare_comm_agendum_user.class, Myfare_comm_agendum_new_user.class, "user", "住戶反應"}};
        for (Object[] b : boards) {
            Activity list = screen((Class<?>) b[0]);
            rows(list, LIST, 3);
            RoboMenu menu = new RoboMenu(list);
            list.onCreateOptionsMenu(menu);
            assertEquals("新增交辦事項", menu.getItem(0).getTitle());
            list.onOptionsItemSelected(menu.getItem(0));
            // Both boards open their own new-thread form with request code 0.
            ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(((Class<?>) b[1]).getName() + " 0", opened.intent.getComponent().getClassName() + " " + opened.requestCode);
            Activity form = start(opened.intent);
            // The household loads in the background; the progress dialog is checked as closed once
            // it appears.
            assertTrue(idleUntil(() -> text(form, R.id.main_comm_agendum_new_textView5).equals("A-101")));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("幸福社區|王小明", text(form, R.id.main_comm_agendum_new_textView2) + "|" + text(form, R.id.main_comm_agendum_new_EditName));
            // The name is prefilled, so the first warning names the content, and once content is
            // typed the next one names the title.
            click(form, R.id.main_comm_agendum_new_btnOK);
            assertEquals("系統提示 / 請輸入留言內容與姓名!", dialog());
            type(form, R.id.main_comm_agendum_new_EditReply, "大門自動門常卡住");
            click(form, R.id.main_comm_agendum_new_btnOK);
            assertEquals("系統提示 / 請輸入主題!", dialog());
            assertFalse(form.isFinishing());
            // Each board's word leads the title, so the two threads can be told apart when looked
            // up by title.
            String title = b[3] + "大門自動門";
            type(form, R.id.main_comm_agendum_new_title, title);
            type(form, R.id.main_comm_agendum_new_explain, "請廠商檢修");
            pickWithoutPath(form, R.id.main_comm_agendum_new_btnFile);
            byte[] pic = photo(form, R.id.main_comm_agendum_new_btnPic);
            sendAfterAFailedUpload(form, R.id.main_comm_agendum_new_btnOK);
            // Result code 1 marks a successful create.
            assertEquals(1, shadowOf(form).getResultCode());
            assertNotNull("the list opens once the thread is stored", thread(title));
            assertArrayEquals(pic, fetchBytes(posts(title).get(0).get("picurl")));
            Map<String, String> t = thread(title);
            // Board, household, the login as iintid, the resident's name, the stored title as
            // occupation, and transed 0.
            assertEquals(b[2] + " A-101 r1001 王小明 主委 0", t.get("board") + " " + t.get("hid") + " " + t.get("iintid") + " "
                    + t.get("author") + " " + t.get("occupation") + " " + t.get("transed"));
            assertEquals("大門自動門常卡住|請廠商檢修", posts(title).get(0).get("fcontent") + "|" + posts(title).get(0).get("fcontent2"));
            Map<String, String> note = portal.store.find("notifications", "iintid", "manager1", "msg", b[3] + " 主題: " + title + " 新交辦事項");
            // The notification to the manager carries the thread's creation time as its ctime.
            assertEquals(t.get("fdatetime"), note.get("ctime"));
            // The form starts the list again, where the new thread is the first row among four.
            Intent next = started(form);
            assertEquals(((Class<?>) b[0]).getName(), next.getComponent().getClassName());
            assertEquals(title, text(row(rows(start(next), LIST, 4), 1), R.id.main_comm_agendum_list_textView2));
        }
    }

    /** The board lists after a failed login lookup (the password was changed elsewhere): a search finds nothing and
     *  crashes nothing; with the portal out of reach they warn and take their progress dialog down. */
    @Test
    public void boardListsAfterAFailedLookupAndWithThePortalOutOfReach() throws Exception {
        // The stored password no longer matches the portal's, so the login lookup fails.
        storeLogin("manager1", "old password", "1", "C1");
        for (Class<?> c : new Class<?>[]{Myfare_comm_agendum.class, Myfare_comm_agendum_user.class}) {
            // The previous loop iteration left the unreachable address in place, so the portal URL
            // is restored first.
            MyfareStartup.location_str = portal.url();
            Activity list = screen(c);
            settle();
            click(list, R.id.main_comm_agendum_btnSearch);
            settle();
            // Only the header row is left, and the search has run without throwing.
            assertEquals(1, ((ListView) list.findViewById(LIST)).getCount());
            MyfareStartup.location_str = "http://127.0.0.1:1";
            Activity failed = screen(c);
            assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
            // The progress indicator is gone once the warning shows.
            assertFalse(loading(failed));
        }
    }

    @Test
    public void messageBoardListsTakesANewMessageAReplyWithAPhotoAndADelete() throws Exception {
        // a password with characters that a query string reserves
        portal.store.find("accounts", "iextid", "manager1").put("passwd", "p&w+1");
        storeLogin("manager1", "p&w+1", "1", "C1");
        Activity menu = screen(Myfare_comm.class);
        click(menu, R.id.main_comm_btn_9);
        Activity list = start(started(menu));
        int lid = R.id.main_comm_msg_listview1, t2 = R.id.main_comm_msg_list_textView2;
        // Header plus two messages.
        ListView lv = rows(list, lid, 3);
        // The first message's fourth column is empty.
        assertEquals("拾獲鑰匙|2026-12-04 09:00:00|", text(row(lv, 1), t2, R.id.main_comm_msg_list_textView3, R.id.main_comm_msg_list_textView4));
        assertEquals("社區烤肉活動|A-101|1", text(row(lv, 2), t2, R.id.main_comm_msg_list_textView4, R.id.main_comm_msg_list_textView5));

        RoboMenu options = new RoboMenu(list);
        list.onCreateOptionsMenu(options);
        // The first options item opens the new-message form.
        list.onOptionsItemSelected(options.getItem(0));
        Activity form = start(started(list));
        assertTrue(idleUntil(() -> text(form, R.id.main_comm_msg_new_textView2).equals("幸福社區")));
        type(form, R.id.main_comm_msg_new_EditReply, "本週六大掃除");
        click(form, R.id.main_comm_msg_new_btnOK);
        assertEquals("系統提示 / 請輸入主題!", dialog());
        assertFalse(form.isFinishing());
        type(form, R.id.main_comm_msg_new_title, "大掃除");
        byte[] pic = photo(form, R.id.main_comm_msg_new_btnPic);
        sendAfterAFailedUpload(form, R.id.main_comm_msg_new_btnOK);
        assertArrayEquals(pic, fetchBytes(posts("大掃除").get(0).get("picurl")));
        // The message board stores the login itself as iintid.
        assertEquals("msg manager1", thread("大掃除").get("board") + " " + thread("大掃除").get("iintid"));
        // The form starts the list again, and the new message comes first.
        Activity fresh = start(started(form));
        assertEquals("大掃除", text(row(rows(fresh, lid, 4), 1), t2));

        ListView l2 = rows(fresh, lid, 4);
        // The new message pushed the older thread down one row, so thread 6005 is now at row 3.
        Intent it = tap(l2, 3);
        assertEquals("6005", it.getStringExtra("threadid"));
        Activity thread = start(it);
        int did = R.id.main_comm_msg_detail_listview1, del = R.id.main_comm_msg_detail_list_btn2;
        ListView posts = rows(thread, did, 2);
        assertEquals("A-102 李小華| [ 回覆 ] |贊成。", text(row(posts, 1), R.id.main_comm_msg_list_detail_textView1,
                R.id.main_comm_msg_list_detail_textView3, R.id.main_comm_msg_list_detail_textView4));
        // The reply belongs to another household, so it cannot be deleted.
        assertFalse(row(posts, 1).findViewById(del).isEnabled());
        row(posts, 1).findViewById(R.id.main_comm_msg_detail_list_btn1).performClick();
        Intent opened = started(thread);
        Activity popup = start(opened);
        assertTrue(idleUntil(() -> text(popup, R.id.main_comm_msg_popup_textView12).equals("社區烤肉活動")));
        type(popup, R.id.main_comm_msg_popup_EditName, "");
        click(popup, R.id.main_comm_msg_popup_btnOK);
        assertEquals("系統提示 / 請輸入留言內容與姓名!", dialog());
        type(popup, R.id.main_comm_msg_popup_EditName, "Amy Wu");
        type(popup, R.id.main_comm_msg_popup_EditReply, "好主意");
        pickWithoutPath(popup, R.id.main_comm_msg_popup_btnFile);
        pic = photo(popup, R.id.main_comm_msg_popup_btnPic);
        send(thread, opened, popup, R.id.main_comm_msg_popup_btnOK);
        rows(thread, did, 3);
        // The id of the new reply, taken before deleting it.
        String key = posts("社區烤肉活動").get(2).get("id");
        assertArrayEquals(pic, fetchBytes(posts("社區烤肉活動").get(2).get("picurl")));
        View mine = row(posts, 2);
        // The reply's picture loads asynchronously into its row.
        assertTrue(idleUntil(() -> ((ImageView) mine.findViewById(R.id.main_comm_msg_list_detail_pic3)).getDrawable() != null));
        mine.findViewById(del).performClick();
        assertTrue(idleUntil(() -> "1".equals(portal.store.find("comm_posts", "id", key).get("deleted"))));
        // Unlike the agendum boards, the message board keeps a deleted reply in the thread: three
        // rows remain.
        ListView again = rows(start(it), did, 3);
        assertFalse(row(again, 2).findViewById(del).isEnabled());
        TextView struck = row(again, 2).findViewById(R.id.main_comm_msg_list_detail_textView4);
        assertEquals("好主意", struck.getText().toString());
        // A deleted reply keeps its text but is drawn struck through, and its delete button is
        // disabled.
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        again.performItemClick(row(again, 2), 2, 2);
    }

    /** The message board's screens let go of their progress when the portal cannot be reached; a thread whose refresh
     *  fails half way keeps its list in step. */
    @Test
    public void messageBoardScreensFreeThemselvesWhenThePortalFails() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Starts the thread directly with its id extra, skipping the list.
        Activity thread = start(intent(Myfare_comm_msg_detail.class).putExtra("threadid", "6005"));
        ListView posts = rows(thread, R.id.main_comm_msg_detail_listview1, 2);
        row(posts, 1).findViewById(R.id.main_comm_msg_detail_list_btn1).performClick();
        // Result code 10 from the reply popup makes the thread refresh, and the portal is switched
        // off straight away, so that refresh fails part way.
        shadowOf(thread).receiveResult(started(thread), 10, null);
        MyfareStartup.location_str = "http://127.0.0.1:1";
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
        // ListView.getCount keeps the count it was last told, so matching the adapter shows the
        // list was notified of whatever the failed refresh changed.
        assertEquals(posts.getAdapter().getCount(), posts.getCount());

        // Each of these screens has to warn and drop its progress indicator when the portal is
        // unreachable.
        warnUnreachable(intent(Myfare_comm_msg.class), intent(Myfare_comm_msg_detail.class).putExtra("threadid", "6005"),
                intent(Myfare_comm_msg_add.class));
    }

    /** Screens nothing starts: the public-area repair report (it reaches the repair list) and the committee member card. */
    @Test
    public void publicAreaReportReachesTheRepairListAndTheMemberCardShows() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity add = screen(Myfare_comm_msg_add.class);
        // Email, community and name are filled in from the account in the background.
        assertTrue(idleUntil(() -> text(add, R.id.main_comm_msg_add_EditEmail).equals("manager1@example.com")));
        assertEquals("幸福社區|王經理", text(add, R.id.main_comm_msg_add_textView2) + "|" + text(add, R.id.main_comm_msg_add_EditName));
        type(add, R.id.main_comm_msg_add_editTitle, "B1排水溝堵塞");
        type(add, R.id.main_comm_msg_add_EditContext, "下雨時積水");
        type(add, R.id.main_comm_msg_add_EditMisc, "請盡快處理");
        click(add, R.id.main_comm_msg_add_pos4);
        click(add, R.id.main_comm_msg_add_type6);
        // the free texts under the places and under the problems
        ViewGroup form = (ViewGroup) add.findViewById(R.id.main_comm_msg_add_pos4).getParent();
        int pos4 = form.indexOfChild(add.findViewById(R.id.main_comm_msg_add_pos4)), type8 = form.indexOfChild(add.findViewById(R.id.main_comm_msg_add_type8));
        ((EditText) form.getChildAt(pos4 + 1)).setText("機房");
        ((EditText) form.getChildAt(type8 + 1)).setText("異味");
        byte[] pic = photo(add, R.id.main_comm_msg_add_btnPic);
        click(add, R.id.main_comm_msg_add_btnOK);
        assertTrue(idleUntil(add::isFinishing));
        Map<String, String> t = portal.store.find("repair_threads", "ftitle", "B1排水溝堵塞");
        Map<String, String> e = portal.store.find("repair_entries", "threadid", t.get("id"));
        // Places and problems are stored comma-joined: the chosen option's label first, then the
        // free text.
        assertEquals("王經理|停車場,機房|給排水問題,異味|下雨時積水|請盡快處理", e.get("author") + "|" + e.get("splace") + "|" + e.get("sproblem")
                + "|" + e.get("fcontent") + "|" + e.get("fcontent2"));
        // The upload is read from the portal's file map, keyed by its root-relative path.
        assertArrayEquals(pic, portal.store.files.get("/" + e.get("picurl").replace("../", "")));
        assertTrue(fetch(portal.url() + "/mobile_and/u_publist.php?comid=C1&type=1").contains("B1排水溝堵塞"));

        // The card's community line shows this stored name.
        prefs().edit().putString("comname", "幸福社區").commit();
        Map<String, String> m = portal.store.find("comm_members", "cmtno", "1");
        // The card is built only from extras copied out of the member record.
        Intent card = new Intent(RuntimeEnvironment.getApplication(), Myfare_comm_cmtlist_2detail.class).putExtra("cmtno", m.get("cmtno"))
                .putExtra("cmtsdate", m.get("sdate")).putExtra("cmtedate", m.get("edate")).putExtra("cmt_title", m.get("cmt_title"))
                .putExtra("hid", m.get("hid")).putExtra("iname", m.get("iname")).putExtra("email", m.get("email")).putExtra("chkemail", "1");
        Activity a = start(card);
        // Each line of the card is a label view followed by a value view; the pairs are joined
        // with "|" here.
        assertEquals("職務別：主委|任期區間：2026-01-01~2027-12-31|所屬社區：幸福社區|委員姓名：王小明|戶   別   ：A-101|E-MAIL：r1001@example.com",
                text(a, R.id.ca) + text(a, R.id.c1) + "|" + text(a, R.id.cb) + text(a, R.id.c2) + "|" + text(a, R.id.cc) + text(a, R.id.c3) + "|"
                        + text(a, R.id.cd) + text(a, R.id.c4) + "|" + text(a, R.id.ce) + text(a, R.id.c5) + "|" + text(a, R.id.cf) + text(a, R.id.c6));
    }
}
