/*
 * Drives the repair screens end to end under Robolectric against the test portal that PortalTest
 * provides. Each test stores a login, starts an activity, and taps buttons and list rows. It then
 * starts each next screen from the intent the previous one fired, and hands results back by hand
 * with receiveResult. Shared helpers read a row's three status lights, open a row's dialog, and
 * stand in for the camera and the gallery by writing real files. The tests check both what the
 * screens show and which rows appear in the portal store's repair_threads, repair_entries and
 * notifications tables.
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
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The repair menu, household repair items and their threads, new reports and replies, and the unified repair list. */
public class RepairTest extends PortalTest {

    /**
     * Stores a login for community C1 and puts a community name and an email built from the
     * account into prefs before starting the menu, so screens that read those prefs find them.
     * Most tests reach their screens through the activity this returns.
     */
    static Activity menu(String account, String password, String uident) throws Exception {
        storeLogin(account, password, uident, "C1");
        prefs().edit().putString("comname", "幸福社區").putString("email", account + "@example.com").commit();
        return start(new Intent(RuntimeEnvironment.getApplication(), Myfare_repair.class));
    }

    /** The household items list, from the menu's first button. */
    private static ListView householdList() throws Exception {
        // The manager account with identity "1" is the one whose fixtures hold the two household
        // threads the list tests count on.
        Activity menu = menu("manager1", "pw1", "1");
        click(menu, R.id.main_repair_admin_btn_1);
        Activity list = follow(menu);
        ListView lv = list.findViewById(R.id.main_repair_admin1_listview1);
        // The list fills only after the portal answers, so this polls instead of reading the
        // adapter at once; the assert fails the test if the list stays empty.
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() > 0));
        return lv;
    }

    /** Taps a row of a list and starts the screen it opens. */
    static Activity open(ListView lv, int position) throws Exception {
        // Builds a fresh row view to click, passing the position as the id too. The cast holds
        // because each ListView here is inflated by an Activity, and follow then starts whatever
        // that activity fired.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        return follow((Activity) lv.getContext());
    }

    /**
     * Passing no convertView makes the adapter inflate a new row, so the result reflects current
     * data and never a recycled view.
     */
    static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    /** A list row's title and its replied / executed / closed lights, ● dark and ○ light. */
    static String lights(ListView lv, int position) {
        View v = row(lv, position);
        // The lights are read in the order imageView13, imageView12, imageView11 and compared by
        // the drawable's source resource. For example, a title whose first light alone is dark
        // yields "廚房水槽漏水 ●○○".
        String s = text(v, R.id.textView4) + " ";
        for (int id : new int[]{R.id.imageView13, R.id.imageView12, R.id.imageView11})
            s += shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.dark ? "●" : "○";
        return s;
    }

    private static AlertDialog rowDialog(ListView lv, int position) {
        lv.performItemClick(row(lv, position), position, position);
        // The click only posts the dialog; without idling, getLatestAlertDialog could still return
        // a dialog from an earlier step.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int button) {
        // Idling afterwards lets the button's handler and any refresh it posts run before the test
        // looks at the list or the store.
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The forward dialog (a plain Dialog with the builder and vendors), once it shows. */
    private static Dialog chooser() {
        // The row dialog that opened this chooser is an AlertDialog and may still be the latest
        // one. Requiring a showing dialog that is not an AlertDialog makes the wait end only on
        // the chooser itself.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)));
        return ShadowDialog.getLatestDialog();
    }

    /** Takes a photo with the camera button, as the camera app would: it writes the picture and returns OK. */
    static byte[] takePhoto(Activity a, int button) throws Exception {
        // Permissions are granted before the click. In
        // newReportFromTheInventoryPageWarnsOfWhatIsMissing, a camera click without them brings up
        // a permission prompt and no intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(a, button);
        Intent camera = started(a);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The app is expected to read the shot from image.jpg in external storage, so an 8x6 JPEG
        // is written there before the OK result arrives with no data intent. Its bytes are
        // returned so callers can compare them with the picture uploaded to the portal.
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", photo);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageView_Upload).getVisibility());
        return Files.readAllBytes(photo.toPath());
    }

    /** Sends a reply from the reply popup that a thread screen opened, and hands its result back as the system would. */
    private static byte[] reply(Activity thread, String content, boolean photo) throws Exception {
        // The thread screen must already have fired the popup intent, from a row dialog's positive
        // button or from the thread menu's first item, before this is called.
        Intent it = started(thread);
        Activity popup = start(it);
        assertTrue(idleUntil(() -> text(popup, R.id.main_repair_popup_id_admin_EditName).equals("王經理")));
        assertEquals("A-101 回覆 -廚房水槽漏水", text(popup, R.id.main_repair_popup_id_admin_textView5) + " "
                + text(popup, R.id.main_repair_popup_id_admin_textView12));
        click(popup, R.id.main_repair_popup_id_admin_btnOK);
        // The first OK with an empty reply must raise the prompt, which shows that nothing is sent
        // without content.
        assertEquals("系統提示 / 請輸入回應內容", dialog());
        type(popup, R.id.main_repair_popup_id_admin_EditReply2, content);
        if (photo) {
            // Picking from the gallery first, and then checking that image.jpg in Pictures still
            // holds OWN, shows that the pick did not overwrite the user's own file of that name.
            pick(popup, R.id.main_repair_popup_id_admin_btnFile, galleryPicture());
            assertArrayEquals(OWN, own());
        }
        byte[] pic = photo ? takePhoto(popup, R.id.main_repair_popup_id_admin_btnPic) : null;
        click(popup, R.id.main_repair_popup_id_admin_btnOK);
        assertTrue(idleUntil(popup::isFinishing));
        // Robolectric does not route a finished activity's result back to its caller. The popup's
        // result code is passed to the thread screen by hand so that its result handler runs.
        shadowOf(thread).receiveResult(it, shadowOf(popup).getResultCode(), null);
        return pic;
    }

    static byte[] picture(String path) throws Exception {
        // Stored paths are relative, such as "../upload/repair/9119.png". Removing "../" gives
        // "upload/repair/9119.png", which is fetched from the portal's base URL.
        return new URL(portal.url() + "/" + path.replace("../", "")).openStream().readAllBytes();
    }

    /** Picks a picture with a form's gallery button; the gallery answers with the given record. */
    static void pick(Activity form, int button, Uri chosen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(form, button);
        Intent pick = started(form);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The chosen Uri goes back as the result intent's data, which is where a gallery app puts
        // its answer to ACTION_PICK.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
    }

    /** The gallery's record of a picture in a folder where the user keeps an image.jpg of his own. */
    static Uri galleryPicture() throws Exception {
        // Writes meter.png into Pictures as InventoryTest.Gallery's picture, along with an
        // image.jpg holding OWN beside it. It then registers that provider under the "media"
        // authority, so the returned content Uri is answered by InventoryTest.Gallery.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        InventoryTest.Gallery.picture = new File(dir, "meter.png");
        Files.write(InventoryTest.Gallery.picture.toPath(), InventoryTest.png());
        Files.write(new File(dir, "image.jpg").toPath(), OWN);
        Robolectric.setupContentProvider(InventoryTest.Gallery.class, "media");
        return Uri.parse("content://media/external/images/media/7");
    }

    /**
     * Marker bytes for the user's own image.jpg; own() is compared with them after a pick.
     */
    static final byte[] OWN = "the user's own picture".getBytes();

    static byte[] own() throws Exception {
        return Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image.jpg").toPath());
    }

    /** A file shared through the app's FileProvider, whose records have no file path. */
    static Uri withoutPath(Activity a) throws Exception {
        // The Uri's authority is the package name. newReportWithAPhotoAppearsInTheList expects
        // picking it to leave the upload preview hidden.
        File f = new File(Environment.getExternalStorageDirectory(), "shared.png");
        Files.write(f.toPath(), InventoryTest.png());
        return android.support.v4.content.FileProvider.getUriForFile(a, a.getPackageName(), f);
    }

    private static List<Map<String, String>> entries(String threadid) {
        // Rows come in the store's order; the tests read index 0 as a thread's first entry and
        // index 2 as a reply added after two existing entries.
        return portal.store.where("repair_entries", "threadid", threadid);
    }

    @Test
    public void repairMenuShowsTheUnreadBadgeAndTheContractorButtons() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        Button homeRepair = home.findViewById(R.id.main_btn_2);
        // The home screen's repair button carries the unread count as its text; " 1" means one
        // unread item.
        assertTrue(idleUntil(() -> " 1".equals(homeRepair.getText().toString())));
        click(home, R.id.main_btn_2);
        Intent it = started(home);
        ActivityController<Myfare_repair> menu = Robolectric.buildActivity(Myfare_repair.class, it).setup();
        assertEquals("1 ", text(menu.get(), R.id.main_repair_admin_btn_1));
        click(menu.get(), R.id.main_repair_admin_btn_1);
        Intent list = started(menu.get());
        assertEquals(Myfare_repair_admin1.class.getName(), list.getComponent().getClassName());
        assertEquals("21", list.getStringExtra("type"));
        // Pausing and resuming after the list was opened makes the menu re-read its badge, which
        // must now be empty.
        menu.pause().resume();
        assertEquals("", text(menu.get(), R.id.main_repair_admin_btn_1));
        int[] buttons = {R.id.main_repair_admin_btn_2, R.id.main_repair_admin_btn_3, R.id.main_repair_admin_btn_4,
                R.id.main_repair_admin_btn_6, R.id.main_repair_admin_btn_7};
        String opened = "";
        for (int b : buttons) {
            click(menu.get(), b);
            Intent i = started(menu.get());
            // Keeps the part of the class name after "Myfare_repair_", so ".Myfare_repair_admin2"
            // becomes "admin2", followed by the "type" extra.
            opened += i.getComponent().getShortClassName().replaceAll(".*Myfare_repair_", "") + ":" + i.getStringExtra("type") + " ";
        }
        assertEquals("admin1_add:1 admin2:22 admin1_add:2 admin3:23 admin1_add:3 ", opened);
        // With this preference removed, a freshly started menu must also show no badge.
        prefs().edit().remove("xno22").commit();
        assertEquals("", text(start(intent(Myfare_repair.class)), R.id.main_repair_admin_btn_1));

        // The last field is the visibility of the three contractor buttons as 1 or 0. The director
        // sees buttons 1 and 3, the builder buttons 1 and 2, and both open the same screen with
        // contractor_type "1".
        String[][] contractors = {{"director1", "pw3", "3", "101"}, {"builder1", "pw4", "4", "110"}};
        for (String[] c : contractors) {
            Activity m = menu(c[0], c[1], c[2]);
            String shown = "";
            for (int id : new int[]{R.id.main_repair_contractor_btn_1, R.id.main_repair_contractor_btn_2, R.id.main_repair_contractor_btn_3})
                shown += m.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
            assertEquals(c[3], shown);
            click(m, R.id.main_repair_contractor_btn_1);
            Intent com = started(m);
            assertEquals(Myfare_repair_contractor_com.class.getName(), com.getComponent().getClassName());
            assertEquals("1", com.getStringExtra("contractor_type"));
        }
    }

    @Test
    public void householdItemsShowTheirLightsAndFilter() throws Exception {
        ListView lv = householdList();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("廚房水槽漏水 ●○○", lights(lv, 0));
        assertEquals("浴室門鎖故障 ●●●", lights(lv, 1));
        Activity list = (Activity) lv.getContext();
        // Filtering is done on screen without waiting, so the counts are read right after each
        // segment tap.
        click(list, R.id.notyet);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("廚房水槽漏水 ●○○", lights(lv, 0));
        click(list, R.id.done);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("浴室門鎖故障 ●●●", lights(lv, 0));
        click(list, R.id.all);
        assertEquals(2, lv.getAdapter().getCount());
    }

    @Test
    public void threadShowsItsEntriesSetsItsTimesAndDeletesAnEntry() throws Exception {
        // The author is changed in the store so the first row's text proves it comes from the
        // entry's author field.
        portal.store.find("repair_entries", "id", "9120").put("author", "Wang Ming");
        Activity detail = open(householdList(), 0);
        ListView lv = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
        View reply = row(lv, 0), report = row(lv, 1);
        assertEquals("A-101 Wang Ming", text(reply, R.id.main_repair_publist_list_detail_textView1));
        assertEquals("回覆 -廚房水槽漏水", text(reply, R.id.main_repair_publist_list_detail_textView3));
        assertEquals("說明 : 水槽下方一直滴水", text(report, R.id.main_repair_publist_list_detail_textView4));
        assertEquals("廚房 給排水問題", text(report, R.id.splace) + " " + text(report, R.id.problem));
        assertEquals("回覆時間 : 2026-11-20 10:00:00", text(detail, R.id.text_reply));

        // Pressing executed must disable it and enable done; done then disables itself, and each
        // press fills its time label.
        Button executed = detail.findViewById(R.id.btn_done), done = detail.findViewById(R.id.btn_exec);
        executed.performClick();
        assertTrue(idleUntil(() -> text(detail, R.id.text_exec).startsWith("執行時間 : 20")));
        assertFalse(executed.isEnabled());
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(idleUntil(() -> text(detail, R.id.text_done).startsWith("完成時間 : 20")));
        assertFalse(done.isEnabled());

        // The resident's report can't be deleted but can be forwarded; the manager's reply the other way round.
        AlertDialog d = rowDialog(lv, 1);
        // In this dialog the neutral button deletes and the negative one forwards.
        assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        d.dismiss();
        d = rowDialog(lv, 0);
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 1));
        // Deleting is soft: the entry stays in the store with deleted set to "1".
        assertEquals("1", portal.store.find("repair_entries", "id", "9120").get("deleted"));

        ListView again = householdList();
        // Back on the list, the same thread now shows all three lights dark after the reply,
        // executed and done steps.
        assertEquals("廚房水槽漏水 ●●●", lights(again, 0));
    }

    @Test
    public void forwardFilesANewReportForAVendorOrTheBuilder() throws Exception {
        Activity detail = open(householdList(), 0);
        ListView lv = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
        // Each target holds the spinner index, the expected vid and the expected thread type.
        // Index 0 is left as the preselected builder, so no selection call is made for it.
        String[][] targets = {{"0", "builder1", "1"}, {"1", "vendor1", "3"}};
        for (String[] target : targets) {
            press(rowDialog(lv, 1), DialogInterface.BUTTON_NEGATIVE);
            Dialog choose = chooser();
            Spinner spinner = choose.findViewById(R.id.spinner1);
            assertEquals("大同水電 陳廠商", spinner.getAdapter().getItem(1));
            if (!target[0].equals("0")) spinner.setSelection(Integer.parseInt(target[0]));
            // Gives the spinner's selection listener time to run before OK, so the chosen vendor
            // is the one sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            choose.findViewById(R.id.dg_button_ok_p).performClick();
            assertTrue(idleUntil(() -> portal.store.find("repair_threads", "vid", target[1], "ftitle", "轉發 -廚房水槽漏水") != null));
            Map<String, String> t = portal.store.find("repair_threads", "vid", target[1], "ftitle", "轉發 -廚房水槽漏水");
            assertEquals(target[2], t.get("type"));
            Map<String, String> e = entries(t.get("id")).get(0);
            // The forwarded entry takes the manager's role as author and keeps the place and
            // problem of the report. Its content is the community and household prefixed to the
            // report's text.
            assertEquals("社區現場主管 社區經理 廚房 給排水問題", e.get("author") + " " + e.get("splace") + " " + e.get("sproblem"));
            assertEquals("幸福社區A-101問題 \r\n水槽下方一直滴水", e.get("fcontent"));
            assertNotNull(portal.store.find("notifications", "iintid", target[1], "msg", "修繕: 轉發 -廚房水槽漏水"));
        }
    }

    @Test
    public void newReportWithAPhotoAppearsInTheList() throws Exception {
        Activity menu = menu("manager1", "pw1", "1");
        click(menu, R.id.main_repair_admin_btn_2);
        Activity add = follow(menu);
        Spinner households = add.findViewById(R.id.hid_Spinner), vendors = add.findViewById(R.id.fac_Spinner);
        assertTrue(idleUntil(() -> vendors.getAdapter() != null && vendors.getAdapter().getCount() == 3));
        assertEquals("幸福社區", text(add, R.id.main_repair_admin1_add_textView2));
        assertEquals("A-102", households.getAdapter().getItem(1));
        households.setSelection(1);
        // As in the forward dialog, the selection only takes effect once the looper has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        type(add, R.id.main_repair_admin1_add_editTitle, "陽台排水孔堵塞");
        type(add, R.id.main_repair_admin1_add_EditName, "李小華");
        type(add, R.id.main_repair_admin1_add_EditContext, "下雨時積水");
        type(add, R.id.main_repair_admin1_add_EditTypeOther, "曬衣間");
        type(add, R.id.main_repair_admin1_add_EditVoucher, "V200");
        click(add, R.id.main_repair_admin1_add_pos6);
        click(add, R.id.main_repair_admin1_add_type6);
        click(add, R.id.main_repair_admin1_add_type8);
        pick(add, R.id.main_repair_admin1_add_btnFile, withoutPath(add));
        // A FileProvider record without a file path yields no preview.
        assertFalse(add.findViewById(R.id.imageView_Upload).getVisibility() == View.VISIBLE);
        // A second pick from the gallery, and then a camera shot, follow; the shot's bytes are
        // what the portal must store as the entry's picture.
        pick(add, R.id.main_repair_admin1_add_btnFile, galleryPicture());
        assertArrayEquals(OWN, own());
        byte[] photo = takePhoto(add, R.id.main_repair_admin1_add_btnPic);
        click(add, R.id.main_repair_admin1_add_btnOK);
        assertTrue(idleUntil(add::isFinishing));

        Map<String, String> t = portal.store.find("repair_threads", "ftitle", "陽台排水孔堵塞");
        // Type "0" and vid builder1 are stored even though no vendor was chosen, since the vendor
        // spinner was left on its first item.
        assertEquals("0 A-102 builder1 V200", t.get("type") + " " + t.get("hid") + " " + t.get("vid") + " " + t.get("ticketid"));
        Map<String, String> e = entries(t.get("id")).get(0);
        // The tapped place and the typed other place join with a comma, as do the two tapped
        // problem types.
        assertEquals("李小華 陽台,曬衣間 給排水問題,滲水問題", e.get("author") + " " + e.get("splace") + " " + e.get("sproblem"));
        assertTrue(java.util.Arrays.equals(photo, picture(e.get("picurl"))));
        assertNotNull(portal.store.find("notifications", "iintid", "builder1", "msg", "修繕: 陽台排水孔堵塞"));

        ListView lv = householdList();
        assertEquals(3, lv.getAdapter().getCount());
        // The new thread comes first in the list and has no light on yet.
        assertEquals("陽台排水孔堵塞 ○○○", lights(lv, 0));
        Activity detail = open(lv, 0);
        ListView entries = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> entries.getAdapter().getCount() == 1));
        assertEquals("A-102 李小華", text(row(entries, 0), R.id.main_repair_publist_list_detail_textView1));

        // Forwarded, the report goes with a copy of its picture.
        press(rowDialog(entries, 0), DialogInterface.BUTTON_NEGATIVE);
        chooser().findViewById(R.id.dg_button_ok_p).performClick();
        assertTrue(idleUntil(() -> portal.store.find("repair_threads", "ftitle", "轉發 -陽台排水孔堵塞") != null));
        String forwarded = entries(portal.store.find("repair_threads", "ftitle", "轉發 -陽台排水孔堵塞").get("id")).get(0).get("picurl");
        assertTrue(picture(forwarded).length > 0);
    }

    @Test
    public void newReportFromTheInventoryPageWarnsOfWhatIsMissing() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        prefs().edit().putString("aname", "王經理").commit();
        Activity page = Robolectric.buildActivity(Myfare_inventory_webview.class).setup().get();
        // Calls the web page's plugin with one equipment record, as the page's script would.
        // Fields 3 and 4 form the title ("一號梯 E1"), and the last field ends the prefilled content
        // as the specification.
        new cordova_plugin.cordova_plugin_2().execute("gotorepair", new org.json.JSONArray("[[\"電梯\",\"昇降\",\"一號梯\",\"E1\",\"15人\"]]"),
                new org.apache.cordova.CallbackContext("1", Myfare_inventory_webview.cordovaWebView));
        Activity add = follow(page);
        assertTrue(add instanceof Myfare_repair_admin1_add);
        assertTrue(idleUntil(() -> ((Spinner) add.findViewById(R.id.fac_Spinner)).getAdapter() != null));
        assertEquals("王經理", text(add, R.id.main_repair_admin1_add_EditName));
        assertEquals("一號梯 E1", text(add, R.id.main_repair_admin1_add_editTitle));
        assertTrue(text(add, R.id.main_repair_admin1_add_EditContext).endsWith("設備規格:15人"));
        // Title and content are cleared so that the required-field warnings can be walked through
        // below.
        type(add, R.id.main_repair_admin1_add_editTitle, "");
        type(add, R.id.main_repair_admin1_add_EditContext, "");

        click(add, R.id.main_repair_admin1_add_btnPic);
        assertEquals("權限要求 / 需要使用此功能，需同意相機與儲存的權限，同意後才可以使用。", dialog());
        type(add, R.id.main_repair_admin1_add_EditName, "");
        // Each OK shows only the first missing field, in this fixed order. Each fix fills that
        // field, so the next OK moves to the next warning.
        String[] warnings = {"請輸入提報主題", "請輸入姓名", "請輸入補充說明", "請選擇問題類別", "請選擇狀況位置"};
        Runnable[] fixes = {() -> type(add, R.id.main_repair_admin1_add_editTitle, "電梯按鈕失靈"),
                () -> type(add, R.id.main_repair_admin1_add_EditName, "王經理"),
                () -> type(add, R.id.main_repair_admin1_add_EditContext, "按鈕沒反應"),
                () -> click(add, R.id.main_repair_admin1_add_type7), () -> click(add, R.id.main_repair_admin1_add_pos7)};
        for (int i = 0; i < warnings.length; i++) {
            click(add, R.id.main_repair_admin1_add_btnOK);
            assertEquals("系統提示 / " + warnings[i], dialog());
            fixes[i].run();
        }
        // No thread may exist while any field is still missing.
        assertEquals(null, portal.store.find("repair_threads", "ftitle", "電梯按鈕失靈"));
        click(add, R.id.main_repair_admin1_add_btnOK);
        assertTrue(idleUntil(add::isFinishing));
        // Tapping position 7 is stored as this place name.
        assertEquals("停車位", entries(portal.store.find("repair_threads", "ftitle", "電梯按鈕失靈").get("id")).get(0).get("splace"));
    }

    @Test
    public void replyWithAPhotoShowsInTheThread() throws Exception {
        Activity detail = open(householdList(), 0);
        ListView lv = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
        // The positive button of the report's dialog opens the reply popup that reply() then fills
        // in.
        press(rowDialog(lv, 1), DialogInterface.BUTTON_POSITIVE);
        byte[] photo = reply(detail, "已更換水管", true);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 3));
        // This detail screen lists the newest entry first, while the unified thread screen further
        // down puts it last.
        assertEquals("說明 : 已更換水管", text(row(lv, 0), R.id.main_repair_publist_list_detail_textView4));
        Map<String, String> e = entries("9118").get(2);
        // The reply's replyto is the report it answers (9119), and the resident r1001 is notified.
        assertEquals("9119 王經理", e.get("replyto") + " " + e.get("author"));
        assertTrue(java.util.Arrays.equals(photo, picture(e.get("picurl"))));
        assertNotNull(portal.store.find("notifications", "iintid", "r1001", "msg", "回覆修繕需求: 廚房水槽漏水"));
    }

    @Test
    public void aStoredPasswordWithReservedCharactersLogsIn() throws Exception {
        // The stored and typed password both contain "|", space, "+", "#" and "&". Every request
        // below (list, popup, vendor list, unified list) must still be accepted by the portal.
        portal.store.find("accounts", "iextid", "manager1").put("passwd", "p|w 1+#&");
        Activity menu = menu("manager1", "p|w 1+#&", "1");
        click(menu, R.id.main_repair_admin_btn_1);
        ListView lv = follow(menu).findViewById(R.id.main_repair_admin1_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == 2));
        Activity detail = open(lv, 0);
        ListView entries = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> entries.getAdapter().getCount() == 2));
        press(rowDialog(entries, 1), DialogInterface.BUTTON_POSITIVE);
        Activity popup = start(started(detail));
        assertTrue(idleUntil(() -> text(popup, R.id.main_repair_popup_id_admin_EditName).equals("王經理")));
        click(menu, R.id.main_repair_admin_btn_2);
        Spinner vendors = follow(menu).findViewById(R.id.fac_Spinner);
        assertTrue(idleUntil(() -> vendors.getAdapter() != null && vendors.getAdapter().getCount() == 3));
        ListView unified = start(intent(Myfare_repair_list.class).putExtra("type", "21")).findViewById(R.id.main_repair_admin1_listview1);
        assertTrue(idleUntil(() -> unified.getAdapter().getCount() == 2));
    }

    private static Activity unifiedThread(Intent listIntent) throws Exception {
        // Starts the unified list, waits until it fills, and opens its first thread.
        ListView lv = start(listIntent).findViewById(R.id.main_repair_admin1_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() > 0));
        return open(lv, 0);
    }

    /**
     * Waits until a thread screen shows exactly count entries and returns its list.
     */
    private static ListView entriesOf(Activity detail, int count) {
        ListView lv = detail.findViewById(R.id.main_repair_admin1_detail_listview1);
        assertTrue(idleUntil(() -> lv.getAdapter().getCount() == count));
        return lv;
    }

    /** Picks an action from the thread menu ("回應留言", "已執行", "已完成", "轉發"). */
    private static void action(Activity detail, int item) {
        // The menu is an AlertDialog item list; item 0 replies, 1 sets executed, 2 sets done and 3
        // forwards.
        click(detail, R.id.select);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean dark(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.dark;
    }

    @Test
    public void unifiedListShowsAThreadThatIsSetExecutedDoneAndLosesAnEntry() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // Gives report 9119 a real file on the portal so its row has a picture to load.
        portal.store.files.put("/upload/repair/9119.png", InventoryTest.png());
        portal.store.find("repair_entries", "id", "9119").put("picurl", "../upload/repair/9119.png");
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), Myfare_repair_list.class).putExtra("type", "21");
        Activity list;
        synchronized (portal.store) { // the portal answers once a segment is tapped
            list = start(listIntent);
            click(list, R.id.notyet);
        }
        ListView lv = list.findViewById(R.id.main_repair_admin1_listview1);
        // The count is read from the ListView itself, after the first segment tap.
        assertTrue(idleUntil(() -> lv.getCount() == 2));
        assertEquals("廚房水槽漏水 ●○○", lights(lv, 0));
        assertEquals("浴室門鎖故障 ●●●", lights(lv, 1));
        click(list, R.id.done);
        assertEquals("浴室門鎖故障 ●●●", lights(lv, 0));
        click(list, R.id.notyet);
        assertEquals(1, lv.getAdapter().getCount());

        Activity detail = open(lv, 0);
        assertEquals("住戶事項追蹤", text(detail, R.id.textView1));
        ListView entries = entriesOf(detail, 2);
        assertEquals("A-101 王小明 水槽下方一直滴水", text(row(entries, 0), R.id.main_repair_publist_list_detail_textView1) + " "
                + text(row(entries, 0), R.id.main_repair_publist_list_detail_textView3));
        assertEquals("廚房 給排水問題 2026-11-20 10:00:00", text(detail, R.id.space) + " " + text(detail, R.id.problem) + " "
                + text(detail, R.id.text_reply));
        // The report's picture shows; its row reused for the reply, which has none, shows none.
        View report = row(entries, 0);
        // The picture loads asynchronously, so each poll idles 250 ms of looper time.
        ImageView pic = report.findViewById(R.id.main_repair_publist_list_detail_pic1);
        assertTrue(idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return pic.getDrawable() != null;
        }));
        // Rebinding the same row view to the reply, which has no picture, must clear the image;
        // otherwise the report's picture would stay on a reused row.
        entries.getAdapter().getView(1, report, entries);
        assertEquals(null, pic.getDrawable());
        action(detail, 1);
        assertTrue(idleUntil(() -> dialog().equals("設定結果 / 設定完成")));
        // After setting a state the thread screen starts itself again, so the next checks run on
        // the newly started screen.
        Activity executed = follow(detail);
        entriesOf(executed, 2);
        assertTrue(text(executed, R.id.text_exec).startsWith("20") && dark(executed, R.id.imageProcess) && !dark(executed, R.id.imageFinish));
        action(executed, 2);
        assertTrue(idleUntil(() -> shadowOf(executed).peekNextStartedActivity() != null));
        Activity done = follow(executed);
        ListView left = entriesOf(done, 2);
        assertTrue(text(done, R.id.text_done).startsWith("20") && dark(done, R.id.imageFinish));

        // The original report can't be deleted; a reply can.
        AlertDialog d = rowDialog(left, 0);
        assertFalse(d.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        d.dismiss();
        press(rowDialog(left, 1), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(idleUntil(() -> shadowOf(done).peekNextStartedActivity() != null));
        entriesOf(follow(done), 1);
        assertEquals("1", portal.store.find("repair_entries", "id", "9120").get("deleted"));

        // With every entry gone, the reply still opens for the thread.
        portal.store.find("repair_entries", "id", "9119").put("deleted", "1");
        Activity empty = start(intent(Myfare_repair_list_detail.class).putExtra("threadid", "9118").putExtra("type", "21"));
        settle();
        action(empty, 0);
        // The reply popup still gets the thread id, here "9118", from the screen's extras.
        assertEquals("9118", started(empty).getStringExtra("sthreadid"));
    }

    @Test
    public void unifiedThreadTakesAReplyAndIsForwardedToTheBuilder() throws Exception {
        storeLogin("builder1", "pw4", "4", "C1");
        Intent builderList = new Intent(RuntimeEnvironment.getApplication(), Myfare_repair_list.class)
                .putExtra("type", "31").putExtra("pvcom_comid", "C1");
        // The builder's list is counted before the forward to show that forwarding adds one thread
        // to it.
        ListView before = start(builderList).findViewById(R.id.main_repair_admin1_listview1);
        assertTrue(idleUntil(() -> before.getAdapter().getCount() == 2));

        storeLogin("manager1", "pw1", "1", "C1");
        Activity detail = unifiedThread(new Intent(RuntimeEnvironment.getApplication(), Myfare_repair_list.class).putExtra("type", "21"));
        entriesOf(detail, 2);
        action(detail, 0);
        reply(detail, "已更換水管", false);
        Activity replied = follow(detail);
        // The new reply is the third row here, since the unified screen lists entries oldest
        // first.
        assertEquals("已更換水管", text(row(entriesOf(replied, 3), 2), R.id.main_repair_publist_list_detail_textView3));

        // Cancel sends nothing; the builder shown first is then taken as it is.
        for (int button : new int[]{R.id.dg_button_cancel_p, R.id.dg_button_ok_p}) {
            action(replied, 3);
            Dialog choose = chooser();
            assertEquals("幸福建設 張工程師", ((Spinner) choose.findViewById(R.id.spinner1)).getSelectedItem());
            choose.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(idleUntil(() -> dialog().equals("轉發結果 / 轉發完成")));
        // Forwarding from the unified screen reassigns thread 9118 itself, setting its vid, and
        // does not file a new thread.
        assertEquals("builder1", portal.store.find("repair_threads", "id", "9118").get("vid"));
        assertNotNull(portal.store.find("notifications", "iintid", "builder1", "msg", "修繕: 轉發 廚房水槽漏水"));

        storeLogin("builder1", "pw4", "4", "C1");
        ListView after = start(builderList).findViewById(R.id.main_repair_admin1_listview1);
        assertTrue(idleUntil(() -> after.getAdapter().getCount() == 3));
        assertEquals("廚房水槽漏水 ●○○", lights(after, 0));
    }
}
