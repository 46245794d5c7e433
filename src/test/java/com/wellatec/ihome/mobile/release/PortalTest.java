package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.app.AlertDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import portal.Portal;

/** Starts the portal stand-in for a test class, points the app at it and drives the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    protected static Portal portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        if (portal == null) portal = Portal.start(0);
    }

    @Before
    public void pointAtPortal() throws Exception {
        portal.reset();
        MyfareStartup.location_str = portal.url();
        // FileProvider keeps the storage roots it saw first; each test has storage of its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Idles the main looper, where Volley and AsyncTask replies arrive, until done (at most about 10 s). */
    protected static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Idles the main looper for a while, for replies that change nothing one can wait for. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** A page or reply of the portal, as a browser or WebView would get it. */
    protected static String fetch(String url) throws Exception {
        return new String(new java.net.URL(url).openStream().readAllBytes(), "UTF-8");
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
    }

    /** The login that MyfareStartup stores, for a test that starts behind it. */
    protected static void storeLogin(String account, String password, String uident, String comid) {
        SharedPreferences.Editor e = prefs().edit().putString("username", account).putString("password", password)
                .putString("uident", uident).putString("comid", comid).putString("iintid", account)
                .putString("first", "1").putString("mobilepic", "1").putString("chkcount", "1").putString("lasttime", "");
        for (String n : new String[]{"0", "1", "3", "6", "7", "8", "21", "22", "41", "42", "51", "52", "53", "54", "55", "56", "57", "58"})
            e.putString("xno" + n, "0").putString("xno" + n + "t", "");
        e.commit();
    }

    /** Starts the activity that the given one (or the application) started last, as the system would. */
    protected static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = started(from);
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return start(next);
    }

    /** The next Intent the activity started, past the runtime permission requests that home makes. */
    protected static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
            next = shadowOf(from).getNextStartedActivity();
        return next;
    }

    @SuppressWarnings("unchecked")
    protected static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(c, intent).create();
        if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
        return screen.get();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    protected static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
    }

    /** Whether a progress dialog of the screen still covers it. */
    protected static boolean loading(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d instanceof ProgressDialog && d.isShowing() && c == a) return true;
        }
        return false;
    }

    /** Starts each screen with the portal out of reach: each warns that it cannot connect and takes its progress down. */
    protected static void warnUnreachable(Intent... screens) throws ClassNotFoundException {
        for (Intent i : screens) {
            ShadowAlertDialog.reset();
            Activity failed = start(i);
            String c = i.getComponent().getShortClassName();
            assertTrue(c, idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
            assertFalse(c, loading(failed));
        }
    }

    /** Title and message of the dialog shown last, or "" when none shows. */
    protected static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || !d.isShowing()) return "";
        return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
    }
}
