/*
 * Exercises the login screen, the splash path and the home screen under Robolectric against the
 * test portal, whose data each test edits through portal.store. Tests also set the shared
 * preferences before building activities. loginScreen fills in and submits the login form. Callers
 * then wait with idleUntil until the reply has been acted on, read the intent the screen started,
 * and build the next screen from it. Home screen checks compare the greeting, which buttons are
 * visible, badge counts and preferences written from portal replies. The other tests follow the
 * version dialog, the home buttons, a relogin and notification extras to the screens they open.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** The start: login with each identity, home with its badges, version check, home's buttons, notification links. */
public class LoginHomeTest extends PortalTest {

    /**
     * Builds and fully sets up a fresh startup screen, picks the identity by its spinner position,
     * fills in account and password and presses OK. It does not wait for the reply, so callers
     * must idle until its effects show.
     */
    private static MyfareStartup loginScreen(Intent intent, int identity, String account, String password) {
        MyfareStartup s = Robolectric.buildActivity(MyfareStartup.class, intent).setup().get();
        ((Spinner) s.findViewById(R.id.Startup_Spinner)).setSelection(identity);
        // The selection's listener runs from the main looper, so the looper is idled to let it
        // take effect before the fields are filled and the form is sent.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) s.findViewById(R.id.Startup_textUname)).setText(account);
        ((EditText) s.findViewById(R.id.Startup_textUpass)).setText(password);
        click(s, R.id.Startup_btnOK);
        return s;
    }

    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachIdentityLogsInToItsHome() throws Exception {
        // Each row holds the account, the password, the expected greeting and a mask of main_btn_1
        // to main_btn_4, where '1' means visible. The row index is also the spinner position, and
        // index plus one is the uident the login must store. For example, row 1 (vendor1) expects
        // uident "2" and mask "0000".
        String[][] cases = {
                {"manager1", "pw1", "幸福社區 社區的管理人員 王經理 您好!", "1111"},
                {"vendor1", "pw2", "陳廠商 關係廠商人員 您好!", "0000"},
                {"director1", "pw3", "處長 林處長 您好!", "0100"},
                {"builder1", "pw4", "張工程師 建設公司人員  您好!", "0100"}};
        for (int i = 0; i < cases.length; i++) {
            String uident = String.valueOf(i + 1);
            MyfareStartup s = loginScreen(new Intent(), i, cases[i][0], cases[i][1]);
            // Waits until the startup screen is finishing and the preferences hold this row's
            // uident, so the intent read next is the one the login started.
            assertTrue(idleUntil(() -> s.isFinishing() && uident.equals(prefs().getString("uident", ""))));
            Intent next = started(s);
            assertEquals(MyfareActivity.class.getName(), next.getComponent().getClassName());
            while (started(s) != null) ;
            // The loop above drains any further intents the startup screen queued, so none is left
            // to be read in a later round.
            Activity home = start(next);
            assertEquals(cases[i][2], text(home, R.id.main_textView1).trim());
            String buttons = "";
            // Builds the mask in the same order as the case column. For example, manager1 shows
            // all four buttons and gives "1111".
            for (int id : new int[]{R.id.main_btn_1, R.id.main_btn_2, R.id.main_btn_3, R.id.main_btn_4})
                buttons += shown(home, id) ? "1" : "0";
            assertEquals(cases[i][3], buttons);
            assertTrue(idleUntil(() -> !loading(home))); // what home starts on its count reply lands before the next login
            while (started(home) != null) ;
        }
    }

    @Test
    public void wrongPasswordOrEmptyAccountIsRefused() {
        MyfareStartup s = loginScreen(new Intent(), 0, "manager1", "wrong");
        assertTrue(idleUntil(() -> dialog().contains("帳密或者身分設定錯誤，請檢查帳密!")));
        assertNull(shadowOf(s).getNextStartedActivity());

        // Here a single idle of the main looper must already show the empty-account prompt, with
        // no idleUntil wait.
        MyfareStartup empty = loginScreen(new Intent(), 0, "", "pw1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog().contains("請輸入帳號!"));
        assertNull(shadowOf(empty).getNextStartedActivity());

        // An answer that is not the login reply, then no answer: the progress closes either way.
        for (String portalAt : new String[]{portal.url() + "/login_a.htm?", "http://127.0.0.1:1"}) {
            // location_str is static, so setting it redirects every startup screen built after it.
            MyfareStartup.location_str = portalAt;
            loginScreen(new Intent(), 0, "manager1", "pw1");
            // The progress dialog is captured right after the click and before any idling, because
            // a later dialog would replace what getLatestDialog returns.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(portalAt, idleUntil(() -> !progress.isShowing()));
        }
        // Only the last dialog is checked, so this message comes from the second address in the
        // loop.
        assertEquals("系統提示 / 無法連線，請稍後在試。", dialog());
    }

    @Test
    public void laterStartGoesHomeAndCountsWhatIsNew() throws Exception {
        // The account's password is changed to one with an ampersand, a space and a non-ASCII
        // character, and the same value is saved as the login. The later start therefore sends
        // characters that a query string treats specially.
        portal.store.find("accounts", "iextid", "manager1").put("passwd", "pw&1 密");
        storeLogin("manager1", "pw&1 密", "1", "C1");
        // Removing xno0 and xno6 and seeding str41 with one entry sets up the state that home
        // updates. Afterwards xno0 must read "0", and str41 must have a second entry appended
        // after the seeded one.
        prefs().edit().remove("xno0").remove("xno6").putString("str41", "=委員交辦 主題: 換燈").commit();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Two seconds of main-looper time let any delayed start of the splash screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MyfareActivity> home = Robolectric.buildActivity(MyfareActivity.class, next).setup();
        Button repair = home.get().findViewById(R.id.main_btn_2);
        Button comm = home.get().findViewById(R.id.main_btn_4);
        // Waits for the comm badge and the stored email together. The next line idles until
        // idleUntil gives up, so later replies have landed before the repair and main_btn_5 badges
        // are read.
        assertTrue(idleUntil(() -> " 1".equals(comm.getText().toString()) && "manager1@example.com".equals(prefs().getString("email", ""))));
        idleUntil(() -> false);
        assertEquals(" 1", repair.getText().toString());
        assertEquals(" 3", text(home.get(), R.id.main_btn_5));
        assertEquals("0", prefs().getString("xno0", ""));
        assertEquals("=委員交辦 主題: 換燈=委員交辦 主題: 清洗水塔 新交辦事項", prefs().getString("str41", ""));

        // A new repair notice for manager1 in C1 must raise the repair badge from 1 to 2 after
        // home is paused and resumed, while the comm badge stays at 1.
        portal.store.notify("C1", "manager1", "修繕: 大門故障", "修繕通知");
        home.pause().resume();
        assertTrue(idleUntil(() -> " 2".equals(repair.getText().toString())));
        assertEquals(" 1", comm.getText().toString());
    }

    @Test
    public void firstRunLeadsOnceToTheIntro() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // With chkcount and mobilepic both "0", home must restart itself once. That restarted home
        // must queue the intro exactly once and no further home.
        prefs().edit().putString("chkcount", "0").putString("mobilepic", "0").commit();
        MyfareActivity first = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(first).peekNextStartedActivity() != null));
        Activity second = follow(first);
        assertTrue(second instanceof MyfareActivity);
        // The condition is never true, so this idles until idleUntil gives up, letting every
        // pending reply and delayed start run before counting.
        idleUntil(() -> false);
        int intros = 0, homes = 0;
        // Counts every intent the restarted home queued. An extra intro or a repeated home restart
        // would change the counts from 1 and 0.
        for (Intent i; (i = started(second)) != null; ) {
            if (i.getComponent().getClassName().equals(Myfare_loadpicture_1cata.class.getName())) intros++;
            if (i.getComponent().getClassName().equals(MyfareActivity.class.getName())) homes++;
        }
        assertEquals(1, intros);
        assertEquals(0, homes);
    }

    @Test
    public void newVersionMustBeInstalled() {
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity same = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        // The email wait makes sure home's replies have been handled before checking that no
        // update dialog appeared.
        assertTrue(idleUntil(() -> "manager1@example.com".equals(prefs().getString("email", ""))));
        assertTrue(!dialog().contains("更新版本"));

        Map<String, String> v = portal.store.find("versions", "app_type", "manager");
        // Raising the manager version record to "2.0.0" with update_status "1" must bring up the
        // update dialog. Its positive button opens the store page and finishes the old home.
        v.put("version", "2.0.0");
        v.put("update_status", "1");
        MyfareActivity old = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        assertTrue(idleUntil(() -> dialog().contains("更新版本")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = started(old);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(portal.url() + "/store.htm", store.getDataString());
        assertTrue(old.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        // A fresh home is built for each button, so one click's started intent is never read for
        // the next.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.main_btn_1, Myfare_booking_household.class);
        screens.put(R.id.main_btn_2, Myfare_repair.class);
        screens.put(R.id.main_btn_3, Myfare_mail.class);
        screens.put(R.id.main_btn_4, Myfare_comm.class);
        screens.put(R.id.main_btn_5, Myfare_myinfo.class);
        screens.put(R.id.main_btn_6, Myfare_inventory_webview.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
            click(home, e.getKey());
            assertEquals(e.getValue().getName(), started(home).getComponent().getClassName());
        }
        // Buttons 8 to 10 open portal pages with ACTION_VIEW, and fetch checks that each page is
        // served as HTML.
        String[] pages = {"/login_a.htm", "/login_b.htm", "/login_d.htm"};
        int[] buttons = {R.id.main_btn_8, R.id.main_btn_9, R.id.main_btn_10};
        for (int i = 0; i < 3; i++) {
            MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
            click(home, buttons[i]);
            Intent page = started(home);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(portal.url() + pages[i], page.getDataString());
            assertTrue(fetch(page.getDataString()).contains("<html>"));
        }
    }

    @Test
    public void reloginWithAnotherIdentityAsksForARestart() {
        storeLogin("manager1", "pw1", "1", "C1");
        // With a saved manager login and the extra bye set to "1", logging in as identity 1
        // (vendor1) must store uident "2" and ask for an app restart.
        MyfareStartup s = loginScreen(new Intent().putExtra("bye", "1"), 1, "vendor1", "pw2");
        String restart = s.getString(R.string.restartAPP);
        assertTrue(idleUntil(() -> dialog().startsWith(restart)));
        assertEquals("2", prefs().getString("uident", ""));
    }

    @Test
    public void notificationOpensTheScreenItNames() {
        storeLogin("manager1", "pw1", "1", "C1");
        // Maps gototype codes to screens. Codes 21 and 22 both open repair, and each of 51 to 57
        // opens the web document screen with dtype equal to the code minus 50, so 53 gives "3".
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(1, Myfare_booking_household.class);
        screens.put(21, Myfare_repair.class);
        screens.put(22, Myfare_repair.class);
        screens.put(3, Myfare_mail.class);
        screens.put(41, Myfare_comm_agendum.class);
        screens.put(42, Myfare_comm_agendum_user.class);
        for (int t = 51; t <= 57; t++) screens.put(t, Myfare_comm_webdoc.class);
        screens.put(6, Myfare_pushmsg.class);
        screens.put(7, Myfare_myinfo_managefee.class);
        screens.put(8, Myfare_taxi.class);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            Intent push = new Intent().putExtra("gototype", e.getKey()).putExtra("notify", 0);
            // Each notification gets its own home, which must start the named screen during setup
            // without any click.
            MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class, push).setup().get();
            Intent opened = started(home);
            assertEquals("gototype " + e.getKey(), e.getValue().getName(), opened.getComponent().getClassName());
            // Extras are checked where a target receives them: the account for booking and the
            // community id for taxi.
            if (e.getKey() == 1) assertEquals("manager1", opened.getStringExtra("main_iextid"));
            if (e.getKey() >= 51 && e.getKey() <= 57) assertEquals(String.valueOf(e.getKey() - 50), opened.getStringExtra("dtype"));
            if (e.getKey() == 8) assertEquals("C1", opened.getStringExtra("comid"));
        }
    }
}
