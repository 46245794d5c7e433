/*
 * Starts the app from its splash screen and follows it to the login screen, checking that its
 * identity spinner offers four entries. The -Dportal property, when set, replaces the portal
 * location before the splash starts. The visible text of the screen is printed by walking its
 * views depth first.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The app's start from its launcher; with -Dportal=URL it runs against that portal and prints what it shows. */
public class StartAppTest extends PortalTest {

    @Test
    public void firstStartEndsOnLoginWithFourIdentities() throws Exception {
        if (System.getProperty("portal") != null) MyfareStartup.location_str = System.getProperty("portal");
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Two seconds of looper time let the splash finish its delay. Two follows then pass
        // through the screen it starts and reach the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity screen = follow(follow(splash));
        System.out.println("portal: " + MyfareStartup.location_str + "\nscreen: " + screen.getClass().getSimpleName() + "\n" + shown(screen.getWindow().getDecorView()));

        assertTrue(screen instanceof MyfareStartup);
        Spinner idents = screen.findViewById(R.id.Startup_Spinner);
        assertEquals(4, idents.getCount());
        assertEquals("社區管理人員", idents.getItemAtPosition(0).toString());
        assertEquals("建設公司人員", idents.getItemAtPosition(3).toString());
    }

    /**
     * Hidden views and everything under them are skipped. A Spinner prints its selected item in
     * brackets and is not descended into, while other TextViews print their text.
     */
    private static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (v instanceof Spinner) out.append("  [").append(((Spinner) v).getSelectedItem()).append("]\n");
        else if (v instanceof TextView) out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(shown(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }
}
