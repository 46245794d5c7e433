/*
 * Tests the inventory web page that home's button 6 opens, its Cordova plugin cordova_plugin_2,
 * and the inventory menu. Under Robolectric the page's JavaScript does not run, so Script plays
 * its part by sending the bridge's prompt messages to the page's WebChromeClient. A gap_init
 * prompt gets the bridge secret, a gap: prompt runs a plugin action, and gap_poll prompts collect
 * the JavaScript the app has queued for the page. Gallery stands in for the media records and
 * DebugShadow records the remote-debugging flag, so each test can follow an action out to the
 * intent it starts and back into the JavaScript sent to the page.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.wellatec.ihome.mobile.release.manager.R;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The inventory page (home's button 6) and its plugin, and the inventory menu. */
public class InventoryTest extends PortalTest {

    /**
     * The URL the page activity loads, also passed as the origin of every prompt.
     */
    private static final String PAGE = "file:///android_asset/www/InventoryManage.html";

    /** The page's script, which does not run here: it drives the Cordova bridge through the prompt as cordova.js does. */
    private static class Script {
        /**
         * Read from the activity's static field when the Script is created, so the page must
         * already exist.
         */
        final WebView view = Myfare_inventory_webview.inventory_wv01;
        final StringBuilder got = new StringBuilder();
        /**
         * Set once by the gap_init handshake; every later gap: and gap_poll message must carry it.
         */
        final String secret = prompt("", "gap_init:0");

        String prompt(String message, String value) {
            // A one-slot array lets the lambda store the handler's answer. If the handler never
            // confirms the prompt, prompt returns null.
            String[] reply = new String[1];
            shadowOf(view).getWebChromeClient().onJsPrompt(view, PAGE, message, value,
                    new JsPromptResult(r -> reply[0] = ((JsPromptResult) r).getStringResult()));
            return reply[0];
        }

        /** cordova.exec(..., "cordova_plugin_2", action, args). */
        void exec(String action, String args) {
            // The prompt's value names the secret, the service, the action and the callback id
            // "cb", while the message carries the JSON arguments. Any synchronous reply is kept
            // with the polled output.
            got.append(prompt(args, "gap:[" + secret + ",\"cordova_plugin_2\",\"" + action + "\",\"cb\"]"));
        }

        /** What the app has sent the script since the last look. */
        String received() {
            // Runs the main looper first so messages the app posted are queued. It then polls
            // until an empty reply and clears the buffer, so each call returns only what arrived
            // since the last one.
            shadowOf(Looper.getMainLooper()).idle();
            for (String s; !(s = prompt("", "gap_poll:" + secret)).isEmpty(); ) got.append(s);
            String all = got.toString();
            got.setLength(0);
            return all;
        }
    }

    /** Stands in for the system gallery's records: one picture whose file path is in the DATA column. */
    public static class Gallery extends ContentProvider {
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Every query gets one row. Its DATA column is the picture's path, or null once the
            // test clears picture.
            c.addRow(new Object[]{picture == null ? null : picture.getPath()});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Keeps what the app asks of web views' remote debugging. */
    @Implements(WebView.class)
    public static class DebugShadow extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            // Stays null until the app calls this, so a FALSE reading means the app actively
            // turned debugging off.
            debugging = enabled;
        }
    }

    /**
     * Builds an 8 by 6 PNG in memory, used as both the camera photo and the gallery picture.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Home's button 6, as the user reaches the page. */
    private static Activity openPage() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        click(home, R.id.main_btn_6);
        return start(started(home));
    }

    @Test
    @Config(shadows = DebugShadow.class)
    public void pageLoadsWithThePluginAndReadySendsTheUser() throws Exception {
        Activity page = openPage();
        // The app must switch remote debugging off and load the bundled InventoryManage.html. The
        // asset must include cordova.js and call cordova_plugin_2.
        assertEquals(Boolean.FALSE, DebugShadow.debugging);
        assertEquals(PAGE, shadowOf(Myfare_inventory_webview.inventory_wv01).getLastLoadedUrl());
        try (InputStream html = page.getAssets().open("www/InventoryManage.html"); InputStream js = page.getAssets().open("www/cordova.js")) {
            String text = new String(html.readAllBytes(), "UTF-8");
            assertTrue(text.contains("<script src=\"cordova.js\">") && text.contains("\"cordova_plugin_2\", action"));
            assertTrue(js.readAllBytes().length > 0);
        }
        Script script = new Script();
        script.exec("ready", "[]");
        String sent = script.received();
        // The ready action sends back the login id, the community and the manager flag, then calls
        // webviewReady, and answers the callback cb.
        assertTrue(sent, sent.contains("ausername = 'manager1'; comid = 'C1';var manager = true;webviewReady();"));
        assertTrue(sent, sent.contains("S01 cb sOK"));
    }

    @Test
    public void scanComesBackToThePageAsSeq() throws Exception {
        Activity page = openPage();
        Script script = new Script();
        script.exec("qrCall", "[]");
        Intent scan = started(page);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Activity scanner = start(scan);
        // The scanner's form is reached by position: child 1 is the text field and child 2 the
        // confirm button.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("EQ-0001,冰水主機");
        form.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Clears earlier output so the next read holds only what the scan result produced.
        script.received();
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        String sent = script.received();
        // From "EQ-0001,冰水主機", only the part before the comma comes back as seq.
        assertTrue(sent, sent.contains("ausername = 'manager1'; comid = 'C1'; seq = 'EQ-0001';qrBack();"));
    }

    @Test
    public void photoAndPictureComeBackToThePageAsPic1() throws Exception {
        Activity page = openPage();
        Script script = new Script();
        script.exec("picCall", "[]");
        script.exec("picImgCall", "[]");
        // Without the camera and storage permissions, neither picCall nor picImgCall starts
        // anything.
        assertEquals("nothing opens without the permissions", null, started(page));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        script.exec("picCall", "[]");
        Intent camera = started(page);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.wellatec.ihome.mobile.release.manager/external/image.jpg", output.toString());
        // Writes the photo where the camera's output URI points, so the page receives it as a
        // base64 JPEG data URL in pic1.
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(), png());
        script.received();
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        String sent = script.received();
        assertTrue(sent, sent.contains("pic1 ='data:image/jpeg;base64,") && sent.contains("';picBack();}"));

        Gallery.picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "meter.png");
        Gallery.picture.getParentFile().mkdirs();
        Files.write(Gallery.picture.toPath(), png());
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(page.getContentResolver()).registerInputStream(chosen, new FileInputStream(Gallery.picture));
        script.exec("picImgCall", "[]");
        Intent pick = started(page);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        sent = script.received();
        assertTrue(sent, sent.contains("pic1 ='data:image/jpeg;base64,") && sent.contains("';picBack();}"));

        // With no DATA path and non-image content, the page is sent no pic1.
        Gallery.picture = null;
        Uri notes = Uri.parse("content://media/external/file/8");
        shadowOf(page.getContentResolver()).registerInputStream(notes, new java.io.ByteArrayInputStream("notes".getBytes()));
        script.exec("picImgCall", "[]");
        shadowOf(page).receiveResult(started(page), Activity.RESULT_OK, new Intent().setData(notes));
        sent = script.received();
        assertTrue(sent, !sent.contains("pic1"));
    }

    @Test
    public void repairButtonsAndBackLeaveThePage() throws Exception {
        Activity page = openPage();
        Script script = new Script();
        // The arguments are one array holding category, system, name, number and spec. The repair
        // form's title becomes "name number" and its description lists the five values, one per
        // line.
        script.exec("gotorepair", "[[\"空調\",\"中央空調\",\"冰水主機\",\"CH-01\",\"500RT\"]]");
        Intent repair = started(page);
        assertEquals(Myfare_repair_admin1_add.class.getName(), repair.getComponent().getClassName());
        Activity form = start(repair);
        assertEquals("冰水主機 CH-01", text(form, R.id.main_repair_admin1_add_editTitle));
        assertEquals("設備類別:空調\n系統名稱:中央空調\n設備名稱:冰水主機\n設備編號:CH-01\n設備規格:500RT",
                text(form, R.id.main_repair_admin1_add_EditContext));

        script.exec("gorepair", "[]");
        assertEquals(Myfare_repair.class.getName(), started(page).getComponent().getClassName());

        script.exec("goback", "[]");
        // goback starts home from the application with NEW_TASK and CLEAR_TASK, which clears the
        // back stack.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyfareActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    @Test
    public void inventoryMenuOpensTheScannerAndThePage() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity menu = start(new Intent(RuntimeEnvironment.getApplication(), Myfare_inventory.class));
        click(menu, R.id.main_inventory_btn1);
        Intent scan = shadowOf(menu).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Buttons 1 and 3 both start the scanner, with keyvalue "0" and "2" respectively. Button 2
        // opens the page, which also answers the plugin's ready call.
        assertEquals("0", scan.getStringExtra("keyvalue"));
        click(menu, R.id.main_inventory_btn3);
        assertEquals("2", shadowOf(menu).getNextStartedActivity().getStringExtra("keyvalue"));
        click(menu, R.id.main_inventory_btn2);
        Activity page = start(shadowOf(menu).getNextStartedActivity());
        assertTrue(page instanceof Myfare_inventory_webview);
        new Script().exec("ready", "[]");
        // inventary_back closes the menu.
        click(menu, R.id.inventary_back);
        assertTrue(menu.isFinishing());
    }
}
