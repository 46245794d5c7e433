/*
 * Drives the day-plan screens under Robolectric against a local portal whose store is seeded
 * beforehand and inspected afterwards. Each test logs in with storeLogin, starts a screen, acts on
 * its views or dialogs, and then checks both what the lists show and which rows or uploaded files
 * reached portal.store. The private helpers read list rows through their adapters, confirm the add
 * dialog, write small PNG files into DCIM, and walk the gallery chooser so photo screens get a
 * real pick result. Because screens load their data after they start, the tests wait on idleUntil
 * rather than reading the views at once.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;


/** The day plan: menu, work log by date with photos and results, resident and committee tasks with their progress. */
public class DayplanTest extends PortalTest {

    /**
     * Built from year, month and day with no zero padding, so 5 March 2026 gives "2026-3-5". This
     * is the form the tests expect in the lists' date column, and the form split back into the
     * stored year, month and day fields.
     */
    private static final String TODAY = LocalDate.now().getYear() + "-" + LocalDate.now().getMonthValue() + "-" + LocalDate.now().getDayOfMonth();

    /**
     * Builds row i afresh from the adapter with a null convertView, so it reflects the adapter's
     * current data even if the ListView has not laid the row out. Callers fetch the row again
     * after each change instead of keeping an old view.
     */
    private static View row(Activity a, int list, int i) {
        ListView l = a.findViewById(list);
        return l.getAdapter().getView(i, null, l);
    }

    /**
     * Counts the adapter's items rather than the ListView's children, so the count is right even
     * when the list has not been laid out.
     */
    private static int count(Activity a, int list) {
        return ((ListView) a.findViewById(list)).getAdapter().getCount();
    }

    /** Types text into the screen's add dialog and confirms it. */
    private static void add(Activity a, int button, String text) {
        click(a, button);
        // Takes the most recent alert dialog, so the button must be one that opens a dialog;
        // otherwise an earlier dialog would be filled in.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.show_edit1)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper, so the caller's next wait
        // starts after the submit has been sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a real PNG of width by 4 pixels into DCIM, creating the folder if needed. Different
     * widths give different bytes, which lets an upload be matched to its source file by content.
     */
    private static File picture(String name, int width) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        f.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /** Chooses the pictures in the gallery that answers the photo screen's pick intent and hands back its choice. */
    private static String[] pick(Activity screen, File... pictures) throws Exception {
        click(screen, R.id.main_dayplan_detail_pic_btnPic1);
        // The photo button's intent is the pick request; it is kept so the result can be delivered
        // against it.
        Intent pick = started(screen);
        // Finds which gallery activity resolves the pick intent, then starts that activity
        // explicitly so the test holds its instance.
        String gallery = screen.getPackageManager().resolveActivity(pick, 0).activityInfo.name;
        Activity chooser = start(new Intent(pick).setClassName(screen, gallery));
        // The chooser's layout is walked by position: content, then its first child, then that
        // child's first child, which holds one check box per picture, each tagged with its file
        // path, followed by a last child that confirms.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (File f : pictures)
            for (int i = 0; i < boxes.getChildCount(); i++)
                if (f.getPath().equals(boxes.getChildAt(i).getTag())) ((CheckBox) boxes.getChildAt(i)).setChecked(true);
        // Clicks the chooser's last child to confirm the choice and set its result.
        boxes.getChildAt(boxes.getChildCount() - 1).performClick();
        // Hands the chooser's result code and intent to the screen's onActivityResult under the
        // original pick intent, as the system would.
        shadowOf(screen).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Returns the chosen paths in the chooser's order. Callers rely on this order: the nth
        // path is expected to be stored as pic n.
        return shadowOf(chooser).getResultIntent().getStringArrayExtra("all_path");
    }

    /** The work log, logged in and moved to 2026-12-01, where the seed has entries 201 (with a result) and 202. */
    private static Myfare_dayplan_detail workLogOnSeedDay() {
        storeLogin("manager1", "pw1", "1", "C1");
        Myfare_dayplan_detail log = (Myfare_dayplan_detail) Robolectric.buildActivity(Myfare_dayplan_detail.class, intent(Myfare_dayplan_detail.class)).setup().get();
        // A comid of C1 shows the screen has finished reading the login; the date is only changed
        // after that, so the load it triggers uses the right community.
        assertTrue(idleUntil(() -> "C1".equals(log.comid)));
        settle();
        ((DatePicker) log.findViewById(R.id.datePicker_dayplan)).updateDate(2026, 11, 1);
        assertTrue(idleUntil(() -> count(log, R.id.main_dayplan_detail_listview1) == 2));
        return log;
    }

    @Test
    public void myInfoButton9OpensTheDayPlanMenu() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        // Home's button 5 opens the my-info screen, and its button 9 opens the day-plan menu.
        click(home, R.id.main_btn_5);
        Activity myinfo = start(started(home));
        click(myinfo, R.id.main_myinfo_btn_9);
        Activity menu = start(started(myinfo));
        assertTrue(menu instanceof Myfare_dayplan);
        int[] buttons = {R.id.main_dayplan_btn_1, R.id.main_dayplan_btn_2, R.id.main_dayplan_btn_3};
        Class<?>[] screens = {Myfare_dayplan_detail.class, Myfare_dayplan_resident_list.class, Myfare_dayplan_admin_list.class};
        // Each of the three menu buttons must start its own screen: the work log, resident tasks
        // and committee tasks, in that order.
        for (int i = 0; i < 3; i++) {
            click(menu, buttons[i]);
            assertEquals(screens[i].getName(), started(menu).getComponent().getClassName());
        }
        // main_comm_btn_13 acts as the menu's back button and closes it.
        click(menu, R.id.main_comm_btn_13);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void workLogShowsTheDayAddsDeletesAndMovesBetweenDates() throws Exception {
        // Gives the account a password containing a space, &, + and #, so the login only works if
        // these characters reach the portal unaltered.
        portal.store.find("accounts", "iextid", "manager1").put("passwd", "pw 1&+#");
        storeLogin("manager1", "pw 1&+#", "1", "C1");
        String[] today = TODAY.split("-");
        // Seeds a single unfinished entry dated today, so the list starts with exactly one row.
        portal.store.insert("dayplans", "comid", "C1", "dtype", "0", "author", "manager1", "year", today[0], "month", today[1],
                "day", today[2], "info", "早班交接", "result", "", "plan_cost", "", "state", "0", "next_year", "", "next_month", "",
                "next_day", "", "pic1", "", "pic2", "", "pic3", "", "pic4", "", "pic5", "");
        Myfare_dayplan_detail log = (Myfare_dayplan_detail) start(intent(Myfare_dayplan_detail.class));
        int list = R.id.main_dayplan_detail_listview1;
        assertTrue(idleUntil(() -> count(log, list) == 1));
        // The new entry is appended after the seeded one as row 1, under the login id and today's
        // date. State 0 shows as the [未完成] prefix, and the & in the text must survive the round
        // trip.
        add(log, R.id.main_dayplan_btaddnew, "整理管理室 & 倉庫");
        assertTrue(idleUntil(() -> count(log, list) == 2));
        View added = row(log, list, 1);
        assertEquals("manager1", text(added, R.id.main_dayplan_list_detail_textView1));
        assertEquals(TODAY, text(added, R.id.main_dayplan_list_detail_textView2));
        assertEquals("[未完成]\n整理管理室 & 倉庫", text(added, R.id.main_dayplan_list_detail_textView3));

        ((DatePicker) log.findViewById(R.id.datePicker_dayplan)).updateDate(2026, 11, 1);
        // Waits until row 0 holds a seeded entry of 2026-12-01, which shows the date change has
        // reloaded the list.
        assertTrue(idleUntil(() -> text(row(log, list, 0), R.id.main_dayplan_list_detail_textView3).contains("巡視地下室停車場")));
        View done = row(log, list, 0);
        // An entry with a recorded result also lists its cost and its next completion date,
        // written as year/month/day without padding.
        assertEquals("[未完成]\n巡視地下室停車場\n花費金額:\n450\n下次完成日期:\n2026/12/8", text(done, R.id.main_dayplan_list_detail_textView3));
        assertEquals("執行結果:\n更換B2照明燈管三支", text(done, R.id.main_dayplan_list_detail_textView4));
        // The delete button is hidden on an entry that has a result. Only row 1, entry 202 with no
        // result, can be deleted, and that deletion removes it from the store.
        assertEquals(View.GONE, done.findViewById(R.id.main_dayplan_detail_list_btn2).getVisibility());
        row(log, list, 1).findViewById(R.id.main_dayplan_detail_list_btn2).performClick();
        assertTrue(idleUntil(() -> count(log, list) == 1));
        assertNull(portal.store.find("dayplans", "id", "202"));

        // An entry added while the picker shows another day is stored under the picked date,
        // 2026-12-1, not under today.
        add(log, R.id.main_dayplan_btaddnew, "補充消防栓說明");
        assertTrue(idleUntil(() -> count(log, list) == 2));
        assertEquals("2026-12-1", text(row(log, list, 1), R.id.main_dayplan_list_detail_textView2));
    }

    @Test
    public void upToFivePhotosUploadAndShowInTheEntry() throws Exception {
        Myfare_dayplan_detail log = workLogOnSeedDay();
        int list = R.id.main_dayplan_detail_listview1;
        // Button 1 of row 1 opens the photo screen for entry 202, whose id travels in the "id"
        // extra.
        row(log, list, 1).findViewById(R.id.main_dayplan_detail_list_btn1).performClick();
        Intent toPhotos = started(log);
        assertEquals("202", toPhotos.getStringExtra("id"));
        Activity photos = start(toPhotos);
        File[] shots = new File[6];
        // Six pictures with widths 4 to 9 give six distinct files, one more than the entry can
        // hold.
        for (int i = 0; i < 6; i++) shots[i] = picture("entry202_" + i + ".png", 4 + i);
        String[] chosen = pick(photos, shots);
        // The chooser returns all six paths, and the screen fills its fifth image view.
        assertEquals(6, chosen.length);
        assertEquals(View.VISIBLE, photos.findViewById(R.id.imageView5).getVisibility());
        click(photos, R.id.main_dayplan_detail_pic_btnOK);
        assertTrue(idleUntil(photos::isFinishing));
        // Result code 10 is the code the work log expects back after a successful upload.
        assertEquals(10, shadowOf(photos).getResultCode());

        Map<String, String> entry = portal.store.find("dayplans", "id", "202");
        // Only the first five choices are uploaded: pic n of entry 202 names a file under
        // /web_plan/ whose bytes equal the nth chosen picture.
        for (int n = 1; n <= 5; n++)
            assertArrayEquals(Files.readAllBytes(new File(chosen[n - 1]).toPath()), portal.store.files.get("/web_plan/" + entry.get("pic" + n)));
        // Delivering code 10 to the work log makes it reload, so the rebuilt row can show pictures
        // 1 to 5.
        shadowOf(log).receiveResult(toPhotos, 10, null);
        settle();
        View shown = row(log, list, 1);
        ImageView first = shown.findViewById(R.id.main_dayplan_list_detail_pic1), last = shown.findViewById(R.id.main_dayplan_list_detail_pic5);
        // Picasso hands its pictures over in batches 200 ms apart: the clock is moved on for them.
        assertTrue(idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return first.getDrawable() != null && last.getDrawable() != null;
        }));
    }

    @Test
    public void executionResultIsRecordedAndEdited() throws Exception {
        Myfare_dayplan_detail log = workLogOnSeedDay();
        int list = R.id.main_dayplan_detail_listview1;
        // Button 3 of entry 202 opens the result screen. No "result" extra is sent for an entry
        // without a result, so the screen opens in first-record mode.
        row(log, list, 1).findViewById(R.id.main_dayplan_detail_list_btn3).performClick();
        Intent toResult = started(log);
        assertNull(toResult.getStringExtra("result"));
        Activity first = start(toResult);
        // The author appears under the display name 王經理, not the login id, beside the entry's
        // text.
        assertEquals("王經理", text(first, R.id.main_dayplan_detail_result_textAuthor));
        assertEquals("檢查消防設備", text(first, R.id.main_dayplan_detail_result_textTitle));
        ((EditText) first.findViewById(R.id.main_dayplan_detail_result_EditResult)).setText("滅火器三具過期 + 待換");
        ((EditText) first.findViewById(R.id.main_dayplan_detail_result_editCost)).setText("1200");
        ((RadioButton) first.findViewById(R.id.radio_result_1)).setChecked(true);
        ((DatePicker) first.findViewById(R.id.datePicker_next)).updateDate(2026, 11, 20);
        click(first, R.id.main_dayplan_detail_result_btnOK);
        assertTrue(idleUntil(first::isFinishing));
        assertEquals(10, shadowOf(first).getResultCode());
        shadowOf(log).receiveResult(toResult, 10, null);
        // After code 10 reaches the log, the row is rebuilt until its result column shows the new
        // text, including the + sign.
        assertTrue(idleUntil(() -> text(row(log, list, 1), R.id.main_dayplan_list_detail_textView4).equals("執行結果:\n滅火器三具過期 + 待換")));
        View entry = row(log, list, 1);
        assertEquals("[未完成]\n檢查消防設備\n花費金額:\n1200\n下次完成日期:\n2026/12/20", text(entry, R.id.main_dayplan_list_detail_textView3));
        assertEquals(View.GONE, entry.findViewById(R.id.main_dayplan_detail_list_btn2).getVisibility());

        // Opening the result screen again for an entry that has a result switches it to edit mode:
        // the completion section is hidden and the old cost is filled in.
        entry.findViewById(R.id.main_dayplan_detail_list_btn3).performClick();
        Intent toEdit = started(log);
        Activity edit = start(toEdit);
        assertEquals(View.GONE, edit.findViewById(R.id.layout_Complete).getVisibility());
        assertEquals("1200", text(edit, R.id.main_dayplan_detail_result_editCost));
        ((EditText) edit.findViewById(R.id.main_dayplan_detail_result_EditResult)).setText("已更換滅火器三具");
        ((EditText) edit.findViewById(R.id.main_dayplan_detail_result_editCost)).setText("3600");
        click(edit, R.id.main_dayplan_detail_result_btnOK);
        assertTrue(idleUntil(edit::isFinishing));
        Map<String, String> stored = portal.store.find("dayplans", "id", "202");
        // The stored row keeps state 0 and the next date 2026-12-20 from the first record, while
        // the result and cost take the edited values, 3600 replacing 1200.
        assertEquals("已更換滅火器三具 3600 0 2026-12-20", stored.get("result") + " " + stored.get("plan_cost") + " " + stored.get("state")
                + " " + stored.get("next_year") + "-" + stored.get("next_month") + "-" + stored.get("next_day"));
    }

    @Test
    public void residentAndCommitteeTasksListAndAddUnderTheManagersName() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Starting the home screen is what the test waits on to place the display name aname in
        // preferences; the task screens then store that name as author.
        Robolectric.buildActivity(MyfareActivity.class).setup();
        assertTrue(idleUntil(() -> "王經理".equals(prefs().getString("aname", ""))));
        Class<?>[] screens = {Myfare_dayplan_resident_list.class, Myfare_dayplan_admin_list.class};
        // Each case holds the seeded task's text, its date, the text to add, the expected dtype,
        // and the title the detail screen receives. Index 0 covers resident tasks, with dtype 1;
        // index 1 covers committee tasks, with dtype 2.
        String[][] cases = {{"A-101 反映水龍頭漏水", "2026-12-2", "B-201 反映門鈴故障", "1", "住戶交辦"}, {"清洗水塔", "2026-12-1", "中庭植栽修剪", "2", "委員交辦"}};
        for (int i = 0; i < 2; i++) {
            String[] c = cases[i];
            Activity tasks = start(intent(screens[i]));
            assertTrue(idleUntil(() -> count(tasks, R.id.listView1) == 1));
            assertEquals(c[0], text(row(tasks, R.id.listView1, 0), R.id.text_content));
            assertEquals(c[1], text(row(tasks, R.id.listView1, 0), R.id.text_date));
            settle();
            add(tasks, R.id.dayplan_resident_btaddnew, c[2]);
            assertTrue(idleUntil(() -> count(tasks, R.id.listView1) == 2));
            // Task lists put the newest task first at row 0, unlike the work log, which appends
            // its entries.
            assertEquals(c[2], text(row(tasks, R.id.listView1, 0), R.id.text_content));
            assertEquals(TODAY, text(row(tasks, R.id.listView1, 0), R.id.text_date));
            Map<String, String> stored = portal.store.find("dayplans", "info", c[2]);
            assertEquals("王經理 " + c[3], stored.get("author") + " " + stored.get("dtype"));
            ListView l = tasks.findViewById(R.id.listView1);
            // Clicking the new task passes its text, the list's title and the stored row id to the
            // detail screen.
            l.performItemClick(row(tasks, R.id.listView1, 0), 0, 0);
            Intent detail = started(tasks);
            assertEquals(c[2] + " " + c[4] + " " + stored.get("id"),
                    detail.getStringExtra("info") + " " + detail.getStringExtra("title") + " " + detail.getStringExtra("dp_id"));
        }
    }

    @Test
    public void taskProgressListsDeletesAddsWithPhotosAndFinishes() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity tasks = start(intent(Myfare_dayplan_admin_list.class));
        assertTrue(idleUntil(() -> count(tasks, R.id.listView1) == 1));
        ((ListView) tasks.findViewById(R.id.listView1)).performItemClick(row(tasks, R.id.listView1, 0), 0, 0);
        ActivityController<Myfare_dayplan_resident_list_detail> screen =
                Robolectric.buildActivity(Myfare_dayplan_resident_list_detail.class, started(tasks)).setup();
        Activity task = screen.get();
        int list = R.id.main_dayplan_detail_listview1;
        assertEquals("委員交辦", task.getTitle().toString());
        assertEquals("清洗水塔", text(task, R.id.text_content));
        assertTrue(idleUntil(() -> count(task, list) == 1));
        assertEquals("已聯絡清洗廠商 2026-12-02 10:00:00", text(row(task, list, 0), R.id.main_dayplan_list_detail_textView1)
                + " " + text(row(task, list, 0), R.id.main_dayplan_list_detail_textView2));
        // Button 1 of a progress entry opens it for editing with its own id, its task id 204, the
        // community and a dtype.
        row(task, list, 0).findViewById(R.id.main_dayplan_detail_list_btn1).performClick();
        Intent toEntry = started(task);
        assertEquals("205 204 C1 1", toEntry.getStringExtra("dpmid") + " " + toEntry.getStringExtra("dpid") + " "
                + toEntry.getStringExtra("comid") + " " + toEntry.getStringExtra("dtype"));

        click(task, R.id.main_dayplan_detial_bt2);
        Intent toNew = started(task);
        // Button bt2 opens a new progress entry, marked by an empty dpmid, and that screen shows
        // the execution-result section.
        assertEquals("", toNew.getStringExtra("dpmid"));
        Activity entry = start(toNew);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.layout_exec_result).getVisibility());
        String[] chosen = pick(entry, picture("tower1.png", 5), picture("tower2.png", 7));
        ((EditText) entry.findViewById(R.id.edit_exe_result)).setText("水塔清洗完成");
        click(entry, R.id.main_dayplan_detail_pic_btnOK);
        assertTrue(idleUntil(entry::isFinishing));
        // Pausing and resuming the task screen refreshes its list, and the new entry is appended
        // as row 1.
        screen.pause().resume();
        assertTrue(idleUntil(() -> count(task, list) == 2));
        View added = row(task, list, 1);
        assertEquals("水塔清洗完成", text(added, R.id.main_dayplan_list_detail_textView1));
        ImageView pic2 = added.findViewById(R.id.main_dayplan_list_detail_pic2);
        assertTrue(idleUntil(() -> pic2.getDrawable() != null));
        Map<String, String> stored = portal.store.find("dayplan_progress", "info", "水塔清洗完成");
        // The second chosen picture is stored as pic2, and its bytes reach /web_plan/ unchanged.
        assertArrayEquals(Files.readAllBytes(new File(chosen[1]).toPath()), portal.store.files.get("/web_plan/" + stored.get("pic2")));

        // Deleting row 0 removes progress entry 205 from both the list and the store.
        row(task, list, 0).findViewById(R.id.main_dayplan_detail_list_btn2).performClick();
        assertTrue(idleUntil(() -> count(task, list) == 1));
        assertNull(portal.store.find("dayplan_progress", "id", "205"));

        // Button bt1 finishes the task and closes the screen. Reopening the committee list
        // afterwards shows no tasks, so a finished task drops out of the list.
        click(task, R.id.main_dayplan_detial_bt1);
        assertTrue(idleUntil(task::isFinishing));
        Activity again = start(intent(Myfare_dayplan_admin_list.class));
        settle();
        assertEquals(0, count(again, R.id.listView1));
    }

    @Test
    public void publicAreaRepairReportReachesTheRepairList() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity report = start(intent(Myfare_dayplan_add.class));
        // The household spinner is filled with three entries from the portal, and the screen must
        // no longer be loading.
        assertTrue(idleUntil(() -> ((Spinner) report.findViewById(R.id.hid_Spinner)).getCount() == 3));
        assertFalse(loading(report));
        assertEquals("幸福社區", text(report, R.id.main_dayplan_add_textView2));
        click(report, R.id.main_dayplan_add_btnPic);
        Intent camera = started(report);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to this content URI. The test puts the photo in image.jpg at
        // the root of external storage, where the screen reads it back after RESULT_OK, even
        // though no data intent is sent.
        assertEquals("content://com.wellatec.ihome.mobile.release.manager/external/image.jpg", output.toString());
        byte[] shot = Files.readAllBytes(picture("shot.png", 6).toPath());
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(), shot);
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
        // The "other" place and "other" problem fields are stored alongside the checked boxes:
        // pos2 adds 電梯間 to splace and type5 adds 電路問題 to sproblem.
        type(report, R.id.main_dayplan_add_EditPosOther, "中庭");
        type(report, R.id.main_dayplan_add_EditTypeOther, "燈具老舊");
        ((EditText) report.findViewById(R.id.main_dayplan_add_EditName)).setText("王經理");
        ((EditText) report.findViewById(R.id.main_dayplan_add_editTitle)).setText("電梯間燈不亮");
        ((EditText) report.findViewById(R.id.main_dayplan_add_EditContext)).setText("三樓電梯間燈管閃爍");
        ((CheckBox) report.findViewById(R.id.main_dayplan_add_pos2)).setChecked(true);
        ((CheckBox) report.findViewById(R.id.main_dayplan_add_type5)).setChecked(true);
        click(report, R.id.main_dayplan_add_btnOK);
        // A report creates a thread for the first household, A-101, with the login id and display
        // name, plus an entry holding the description. The photo is saved as /upload/repair/<entry
        // id>.jpg.
        assertTrue(idleUntil(() -> portal.store.find("repair_threads", "ftitle", "電梯間燈不亮") != null));
        Map<String, String> thread = portal.store.find("repair_threads", "ftitle", "電梯間燈不亮");
        assertEquals("C1 A-101 manager1 王經理", thread.get("comid") + " " + thread.get("hid") + " " + thread.get("iintid") + " " + thread.get("attorney"));
        Map<String, String> entry = portal.store.find("repair_entries", "threadid", thread.get("id"));
        assertEquals("王經理 三樓電梯間燈管閃爍", entry.get("author") + " " + entry.get("fcontent"));
        assertTrue(entry.get("splace").contains("電梯間") && entry.get("sproblem").contains("電路問題"));
        assertTrue(entry.get("splace").contains("中庭") && entry.get("sproblem").contains("燈具老舊"));
        assertArrayEquals(shot, portal.store.files.get("/upload/repair/" + entry.get("id") + ".jpg"));
        // The title must also appear in the portal's public repair list for community C1.
        assertTrue(fetch(portal.url() + "/mobile_and/u_publist.php?comid=C1").contains("電梯間燈不亮"));
    }

    @Test
    public void emptyEntriesAreRefusedWithTheScreensWarnings() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // The row count is taken first so the test can show that no refused add wrote to the
        // store.
        int before = portal.store.table("dayplans").size();
        Myfare_dayplan_detail log = (Myfare_dayplan_detail) start(intent(Myfare_dayplan_detail.class));
        assertTrue(idleUntil(() -> "C1".equals(log.comid)));
        // Confirming an empty add dialog shows the screen's warning, and no entry is created.
        add(log, R.id.main_dayplan_btaddnew, "");
        assertEquals("系統提示 / 請輸入工作內容", dialog());
        for (Class<?> screen : new Class<?>[]{Myfare_dayplan_resident_list.class, Myfare_dayplan_admin_list.class}) {
            Activity tasks = start(intent(screen));
            add(tasks, R.id.dayplan_resident_btaddnew, "");
            assertEquals("系統提示 / 請輸入交辦事項", dialog());
        }
        settle();
        assertEquals(before, portal.store.table("dayplans").size());

        // The result screen and the progress-entry screen are opened directly with the extras
        // their callers send. Saving with an empty result shows each screen's warning and leaves
        // the screen open.
        Activity result = start(intent(Myfare_dayplan_detail_result.class).putExtra("id", "202").putExtra("aname", "王經理").putExtra("info", "檢查消防設備"));
        click(result, R.id.main_dayplan_detail_result_btnOK);
        assertEquals("系統提示 / 請輸入執行結果", dialog());
        Activity entry = start(intent(Myfare_dayplan_detail_pic.class).putExtra("dpmid", "").putExtra("dpid", "204").putExtra("comid", "C1").putExtra("dtype", "1"));
        click(entry, R.id.main_dayplan_detail_pic_btnOK);
        assertEquals("系統提示 / 請輸入執行結果!", dialog());
        assertTrue(!result.isFinishing() && !entry.isFinishing());

        // The report needs a name, a title and a description. With only the name filled, the
        // warning asks for title and description; with only the description filled, it asks for
        // name and title.
        Activity report = start(intent(Myfare_dayplan_add.class));
        ((EditText) report.findViewById(R.id.main_dayplan_add_EditName)).setText("王經理");
        click(report, R.id.main_dayplan_add_btnOK);
        assertEquals("系統提示 / 請輸入提報主題，補充說明", dialog());
        ((EditText) report.findViewById(R.id.main_dayplan_add_EditName)).setText("");
        ((EditText) report.findViewById(R.id.main_dayplan_add_EditContext)).setText("燈管閃爍");
        click(report, R.id.main_dayplan_add_btnOK);
        assertEquals("系統提示 / 請輸入姓名，提報主題", dialog());
    }

    @Test
    public void photosOfAVanishedEntryFailAndAnUnreachablePortalIsReported() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Id 999 matches no stored entry, so the upload fails and the screen shows its
        // network-error dialog and stays open, even though the portal is reachable.
        Activity photos = start(intent(Myfare_dayplan_detail_pic.class).putExtra("id", "999"));
        pick(photos, picture("lost.png", 3));
        click(photos, R.id.main_dayplan_detail_pic_btnOK);
        assertTrue(idleUntil(() -> dialog().equals("更新錯誤 / 請檢查網路連線!")));
        assertTrue(!photos.isFinishing());

        // Points the base address the screens use at a local port the test expects to refuse
        // connections, so loading the resident list reports that it cannot connect.
        MyfareStartup.location_str = "http://127.0.0.1:9";
        Activity tasks = start(intent(Myfare_dayplan_resident_list.class));
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
        // None of these screens may stay in the loading state when the portal cannot be reached.
        // Each failing screen is named by its class in the assertion message.
        for (Intent login : new Intent[]{intent(Myfare_dayplan_detail.class), intent(Myfare_dayplan_add.class),
                intent(Myfare_dayplan_detail_result.class).putExtra("id", "202").putExtra("aname", "王經理").putExtra("info", "檢查消防設備")}) {
            Activity screen = start(login);
            assertTrue(login.getComponent().getClassName(), idleUntil(() -> !loading(screen)));
        }
    }
}
