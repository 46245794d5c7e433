/*
 * Drives the booking screens under Robolectric against the portal that PortalTest supplies. Each
 * test seeds or edits rows in portal.store and opens screens, either by clicking through from the
 * home or community screen or by starting an activity with hand-built extras. It then polls
 * idleUntil for background loads and checks list rows, dialogs, toasts and the rows left in the
 * store. A manager login (type "1") reaches the household list and the community's bookings. A
 * resident login (type "0") reaches its own bookings, the room, date, slot and confirm screens.
 * Point balances are checked in the households table's ivalue column.
 */
package com.wellatec.ihome.mobile.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.wellatec.ihome.mobile.release.manager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Facility booking: households, the community's bookings, signing for use, own bookings, the confirm screen, pages. */
public class BookingTest extends PortalTest {

    /**
     * Two days ahead, in the same ISO form as the bdate column, so new bookings can be found by
     * date; row 2 of the date list is this day.
     */
    private static final String DAY = LocalDate.now().plusDays(2).toString();
    /**
     * The four columns of a community-booking row; rows() joins them as name, count, state, date
     * and time.
     */
    private static final int[] ALL_ROW = {R.id.main_booking_reservelistall_list_textView1, R.id.main_booking_reservelistall_list_textView2,
            R.id.main_booking_reservelistall_list_textView3, R.id.main_booking_reservelistall_list_textView4};
    /**
     * The four columns of an own-booking row: room, count, date and time.
     */
    private static final int[] OWN_ROW = {R.id.main_booking_reservelist_list_textView1, R.id.main_booking_reservelist_list_textView2,
            R.id.main_booking_reservelist_list_textView3, R.id.main_booking_reservelist_list_textView4};

    /** The rows a list shows (past its header), each the texts of the given views joined by spaces. */
    private static List<String> rows(Activity a, int list, int... ids) {
        ListView lv = a.findViewById(list);
        List<String> out = new ArrayList<>();
        // getView with a null convert view builds a fresh row each time, so the texts come from
        // the adapter's data, not from what is on screen.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            StringBuilder s = new StringBuilder();
            for (int id : ids) s.append(((TextView) v.findViewById(id)).getText()).append(' ');
            out.add(s.toString().trim());
        }
        return out;
    }

    /**
     * Counts adapter rows past the headers, so it reflects loaded data even before the list lays
     * out.
     */
    private static int count(Activity a, int list) {
        ListView lv = a.findViewById(list);
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    private static void tap(Activity a, int list, int row) {
        ListView lv = a.findViewById(list);
        // Header views shift adapter positions, so a data row index is offset before the click.
        int pos = row + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // Idling the main looper runs what the click posted, such as starting an activity or
        // showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(Activity a, int list, int row) {
        ListView lv = a.findViewById(list);
        int pos = row + lv.getHeaderViewsCount();
        // The listener is called directly with the row's view, the arguments a real long press
        // would deliver.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Acts on the most recent alert dialog, so the dialog under test must be the last one
        // shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The width of the picture an image view shows, 0 when none. */
    private static int picture(ImageView v) {
        // Gives 0 for no drawable, a drawable that is not a bitmap, or a bitmap drawable without a
        // bitmap.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Home's button 1 for the manager: the household list, loaded. */
    private static Activity households() throws Exception {
        // Role "1" makes home's button 1 open the household list rather than the resident's own
        // bookings.
        storeLogin("manager1", "pw1", "1", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        click(home, R.id.main_btn_1);
        Activity households = follow(home);
        // Community C1 holds three households in the store.
        assertTrue(idleUntil(() -> count(households, R.id.main_booking_household_listview1) == 3));
        return households;
    }

    /** The household list's button (1 all, 2 today) to the community's bookings. */
    private static Activity communityBookings(int button) throws Exception {
        Activity households = households();
        click(households, button == 1 ? R.id.main_booking_household_bt1 : R.id.main_booking_household_bt2);
        return follow(households);
    }

    private static Activity ownBookings(String account) throws Exception {
        // user_type "0" opens the list as a resident sees it; the account goes in main_iextid.
        return start(new Intent(RuntimeEnvironment.getApplication(), Myfare_booking_reservelist.class).putExtra("main_iextid", account).putExtra("user_type", "0"));
    }

    /**
     * Checks the household rows, then that tapping the first opens a titled web page whose HTML
     * the portal serves with the expected script calls.
     */
    @Test
    public void managerListsHouseholdsAndOpensOnesPage() throws Exception {
        Activity households = households();
        int[] cols = {R.id.main_booking_household_list_textView1, R.id.main_booking_household_list_textView2, R.id.main_booking_household_list_textView4};
        // Columns 1, 2 and 4 give the household code, name and point balance; the first household
        // starts with 120 points.
        assertEquals(List.of("(A-101) 王小明 120", "(A-102) 李小華 80", "(B-201) 陳大同 0"), rows(households, R.id.main_booking_household_listview1, cols));

        tap(households, R.id.main_booking_household_listview1, 0);
        Activity page = follow(households);
        assertTrue(page instanceof Myfare_booking_household_new);
        assertEquals("(A-101)王小明", text(page, R.id.title));
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals(portal.url() + "/myfare_resident/pub", url);
        // The page is read from the portal so its content is checked as well as its address.
        String html = fetch(url);
        assertTrue(html.contains("Android.Start()") && html.contains("function getlist()") && html.contains("get_book.php"));
    }

    /**
     * A long press asks to cancel only a booking that can still be cancelled; confirming removes
     * it and returns its points to the household.
     */
    @Test
    public void longPressCancelsACommunityBooking() throws Exception {
        // Booking 5101 is set to 3 people and 15 points so its refund can be told apart; it is
        // shown as row 3.
        portal.store.find("bookings", "id", "5101").putAll(java.util.Map.of("number", "3", "point", "15"));
        Activity list = communityBookings(1);
        assertEquals("全部預約清單", text(list, R.id.main_booking_reservelistall_list_title_textView));
        // Four bookings in date order: two past ones, then two future ones.
        assertTrue(idleUntil(() -> count(list, R.id.main_booking_reservelistall_listview1) == 4));
        assertEquals(List.of("王小明 2 已使用 2020-12-01 10:00-11:00", "李小華 1 已過期 2020-12-02 09:00-10:00",
                "李小華 8 未使用 2035-01-06 19:00-21:00", "王小明 3 未使用 2035-01-08 09:00-10:00"),
                rows(list, R.id.main_booking_reservelistall_listview1, ALL_ROW));

        longPress(list, R.id.main_booking_reservelistall_listview1, 0);
        // Row 0 is a past booking, so no cancel prompt appears and dialog() stays empty.
        assertEquals("", dialog());
        longPress(list, R.id.main_booking_reservelistall_listview1, 3);
        assertEquals("是否取消預約 / 取消健身房預約?", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> count(list, R.id.main_booking_reservelistall_listview1) == 3));
        assertFalse(rows(list, R.id.main_booking_reservelistall_listview1, ALL_ROW).toString().contains("2035-01-08"));
        // The household held 120 points; cancelling returns the booking's 15, giving 135.
        assertEquals("135", portal.store.find("households", "iintid", "r1001").get("ivalue"));

        // Leaves only the booking shown as row 2, so once it is cancelled the reload finds
        // nothing.
        portal.store.table("bookings").removeIf(b -> !b.get("bdate").equals("2035-01-06"));
        longPress(list, R.id.main_booking_reservelistall_listview1, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // With the store empty, the reload shows the no-data dialog instead of rows.
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 沒資料")));
        ListView lv = list.findViewById(R.id.main_booking_reservelistall_listview1);
        // Forces a layout pass before the emptied list is counted.
        lv.layout(0, 0, lv.getWidth() + 1, lv.getHeight() + 1);
        assertEquals(0, count(list, R.id.main_booking_reservelistall_listview1));
    }

    /**
     * Button 2 lists only bookings dated today.
     */
    @Test
    public void todaysListShowsOnlyTodaysBookings() throws Exception {
        // None of the seeded bookings fall on today, so the first visit finds none.
        Activity none = communityBookings(2);
        assertEquals("今日預約清單", text(none, R.id.main_booking_reservelistall_list_title_textView));
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 沒資料")));

        // An 8-person booking dated today is the only one this list should then show.
        portal.store.insert("bookings", "comid", "C1", "iintid", "r1002", "rid", "5002", "bdate", LocalDate.now().toString(), "timeid", "5021",
                "number", "8", "exclusive", "1", "point", "30", "stat", "1", "sign", "", "signed_at", "", "created_by", "r1002");
        Activity today = communityBookings(2);
        assertTrue(idleUntil(() -> count(today, R.id.main_booking_reservelistall_listview1) == 1));
        assertTrue(rows(today, R.id.main_booking_reservelistall_listview1, ALL_ROW).get(0).startsWith("李小華 8 "));
    }

    /**
     * Selecting two bookings and signing for them marks both used in the store and in the reopened
     * list.
     */
    @Test
    public void signingMarksChosenBookingsUsed() throws Exception {
        Activity list = communityBookings(1);
        assertTrue(idleUntil(() -> count(list, R.id.main_booking_reservelistall_listview1) == 4));
        // Taps toggle selection; rows 2 and 3 carry rid 5002 and 5001.
        tap(list, R.id.main_booking_reservelistall_listview1, 2);
        tap(list, R.id.main_booking_reservelistall_listview1, 3);
        click(list, R.id.main_booking_reservelistall_sure_button);
        Intent signIntent = started(list);
        // The chosen rows' rid values reach the sign screen quoted and comma-joined in tap order.
        assertEquals("'5002','5001'", signIntent.getStringExtra("rid"));
        Activity sign = start(signIntent);
        // The names arrive quoted and comma-joined in the same order.
        assertEquals("'李小華','王小明'", text(sign, R.id.mail_booking_sign_iname));

        click(sign, R.id.finish);
        // Finishing with an empty pad is refused with a dialog.
        assertEquals("訊息提示 / 您尚未簽名!", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        View pad = sign.findViewById(R.id.DoSignView);
        // Down at (10,10), a move to (60,40) and up at (90,55) make one stroke of three points.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 55, 0));
        click(sign, R.id.finish);
        assertTrue(idleUntil(sign::isFinishing));
        // Result code 2 tells the list that signing succeeded.
        assertEquals(2, shadowOf(sign).getResultCode());
        // The signature is stored as text ending in ";" and the stroke's points, in the form
        // SignView.setDrawContent reads.
        assertTrue(portal.store.find("bookings", "id", "5101").get("sign").endsWith(";10,10 60,40 90,55"));

        // Handing result 2 back to the list makes it start the list screen again.
        shadowOf(list).receiveResult(signIntent, 2, null);
        Activity again = follow(list);
        assertTrue(idleUntil(() -> count(again, R.id.main_booking_reservelistall_listview1) == 4));
        List<String> shown = rows(again, R.id.main_booking_reservelistall_listview1, ALL_ROW);
        assertEquals("李小華 8 已使用 2035-01-06 19:00-21:00", shown.get(2));
        // The count reads 1 because this test leaves booking 5101's number unchanged.
        assertEquals("王小明 1 已使用 2035-01-08 09:00-10:00", shown.get(3));
    }

    /**
     * The sure button refuses an empty selection and one holding a used booking; signing for a
     * booking deleted meanwhile ends with result code 3.
     */
    @Test
    public void signingRefusesUsedNoneAndVanishedBookings() throws Exception {
        Activity list = communityBookings(1);
        assertTrue(idleUntil(() -> count(list, R.id.main_booking_reservelistall_listview1) == 4));
        click(list, R.id.main_booking_reservelistall_sure_button);
        assertEquals(" / 您尚未選取任何項目!", dialog());
        tap(list, R.id.main_booking_reservelistall_listview1, 0);
        tap(list, R.id.main_booking_reservelistall_listview1, 3);
        click(list, R.id.main_booking_reservelistall_sure_button);
        // Row 0 is already used, so a selection containing it is refused.
        assertEquals(" / 項目中不能包含已使用項目，請重新選取!", dialog());
        press(DialogInterface.BUTTON_NEGATIVE);

        // Tapping row 0 again unselects it, leaving only row 3, booking 5101.
        tap(list, R.id.main_booking_reservelistall_listview1, 0);
        click(list, R.id.main_booking_reservelistall_sure_button);
        Activity sign = start(started(list));
        // Deleting the booking after the sign screen opened makes the server refuse the signature.
        portal.store.table("bookings").remove(portal.store.find("bookings", "id", "5101"));
        View pad = sign.findViewById(R.id.DoSignView);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A tap at a single point still counts as a signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        click(sign, R.id.finish);
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 簽用錯誤，該預約不可簽名使用。")));
        press(DialogInterface.BUTTON_POSITIVE);
        // Result code 3 reports the refusal to the list.
        assertEquals(3, shadowOf(sign).getResultCode());
        assertTrue(sign.isFinishing());
    }

    /**
     * A resident books two slots on DAY through the room, date and slot screens, sees them in the
     * own list with points deducted, and cancels one.
     */
    @Test
    public void ownBookingsChainBooksSlotsAndCancelsThem() throws Exception {
        // Role "0" sends home's button 1 straight to the resident's own bookings.
        storeLogin("r1001", "pw0", "0", "C1");
        MyfareActivity home = Robolectric.buildActivity(MyfareActivity.class).setup().get();
        click(home, R.id.main_btn_1);
        Activity own = follow(home);
        assertTrue(own instanceof Myfare_booking_reservelist);
        assertTrue(idleUntil(() -> count(own, R.id.main_booking_reservelist_listview1) == 2));
        assertFalse(loading(own));
        assertEquals("健身房 1 2035-01-08 09:00-10:00", rows(own, R.id.main_booking_reservelist_listview1, OWN_ROW).get(1));

        click(own, R.id.add_button);
        Activity rooms = follow(own);
        int[] roomCols = {R.id.main_booking_roomlist_list_textView1};
        assertTrue(idleUntil(() -> count(rooms, R.id.main_booking_roomlist_listview1) == 3));
        assertEquals(List.of("健身房", "KTV室", "游泳池 (暫停預約)"), rows(rooms, R.id.main_booking_roomlist_listview1, roomCols));
        tap(rooms, R.id.main_booking_roomlist_listview1, 0);
        Activity dates = follow(rooms);
        // The date list offers 14 days; row 2 is DAY.
        assertTrue(idleUntil(() -> count(dates, R.id.main_booking_reserve_listview1) == 14));
        // The room picture loads in the background, so its width is polled until the 120-pixel
        // image shows.
        assertTrue(idleUntil(() -> picture(dates.findViewById(R.id.reserve_image)) == 120));
        tap(dates, R.id.main_booking_reserve_listview1, 2);
        Activity slots = follow(dates);
        // textView2 shows the household's 120 points once loaded; textView shows its code.
        assertTrue(idleUntil(() -> text(slots, R.id.main_booking_section_textView2).equals("120")));
        assertFalse(loading(slots));
        assertEquals("A-101", text(slots, R.id.main_booking_section_textView));
        ListView slotList = slots.findViewById(R.id.main_booking_section_listview1);
        assertTrue(idleUntil(() -> slotList.getChildCount() == 2));
        ((Spinner) slotList.getChildAt(0).findViewById(R.id.main_booking_section_list_spin)).setSelection(3);
        ((Spinner) slotList.getChildAt(1).findViewById(R.id.main_booking_section_list_spin)).setSelection(1);
        // Idling lets the spinner selection callbacks reach the slot screen before booking.
        shadowOf(Looper.getMainLooper()).idle();
        click(slots, R.id.main_booking_section_bt1);
        assertTrue(idleUntil(slots::isFinishing));
        // The toast holds one line per slot; comparing sets ignores their order.
        assertEquals(Set.of("[09:00-10:00] 預約成功", "[10:00-11:00] 預約成功"), Set.of(ShadowToast.getTextOfLatestToast().split("\n")));
        // Bookings are saved in the background, so the store is polled for the two new rows.
        assertTrue(idleUntil(() -> portal.store.where("bookings", "bdate", DAY).size() == 2));

        Activity after = ownBookings("r1001");
        assertTrue(idleUntil(() -> count(after, R.id.main_booking_reservelist_listview1) == 4));
        // Spinner item 3 booked 2 people, and item 1 took the whole slot, shown as 10.
        assertEquals(List.of("健身房 2 " + DAY + " 09:00-10:00", "健身房 10 " + DAY + " 10:00-11:00"),
                rows(after, R.id.main_booking_reservelist_listview1, OWN_ROW).subList(1, 3));
        // 120 − 70 = 50 points, matching 2 × 5 + 40 with the per-person and exclusive values that
        // confirm() gives room 5001.
        assertEquals("70", portal.store.find("households", "iintid", "r1001").get("ivalue"));

        // Row 1 is now the 2-person booking on DAY.
        tap(after, R.id.main_booking_reservelist_listview1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 is refused with a toast and the screen stays open; item 1 below cancels and
        // closes it.
        assertEquals("超過預約人數，預約取消失敗 !", ShadowToast.getTextOfLatestToast());
        tap(after, R.id.main_booking_reservelist_listview1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(idleUntil(after::isFinishing));
        assertEquals("預約取消成功 !", ShadowToast.getTextOfLatestToast());
        Activity last = ownBookings("r1001");
        // Four rows drop to three, and the 2-person booking is no longer listed.
        assertTrue(idleUntil(() -> count(last, R.id.main_booking_reservelist_listview1) == 3));
        assertFalse(rows(last, R.id.main_booking_reservelist_listview1, OWN_ROW).contains("健身房 2 " + DAY + " 09:00-10:00"));
    }

    /**
     * The slot screen checks each choice against remaining places, points and exclusive use; a
     * booking the server refuses is reported and nothing is stored.
     */
    @Test
    public void slotChoicesBeyondPlacesPointsOrSharedUseAreWarned() throws Exception {
        // Another household already holds 9 places in slot 5011; with capacity 10, one place
        // remains and exclusive use is impossible there.
        portal.store.insert("bookings", "comid", "C1", "iintid", "r1001", "rid", "5001", "bdate", DAY, "timeid", "5011",
                "number", "9", "exclusive", "0", "point", "45", "stat", "1", "sign", "", "signed_at", "", "created_by", "r1001");
        // The extras open the slot screen directly for household r1002 and room 5001 on DAY, with
        // capacity 10, 5 points a person and 40 for exclusive use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Myfare_booking_section.class).putExtra("pvsection_rname", "健身房")
                .putExtra("pvsection_iintid", "r1002").putExtra("pvsection_comid", "C1").putExtra("pvsection_rid", "5001")
                .putExtra("pvsection_bdate", DAY).putExtra("pvsection_year", "y").putExtra("pvsection_month", "m").putExtra("pvsection_day", "d")
                .putExtra("pvsection_week", "w").putExtra("pvsection_rcapacity", "10").putExtra("pvsection_rvalue", "5")
                .putExtra("pvsection_rexclusivevalue", "40").putExtra("pvsection_rstate", "1").putExtra("pvsection_dfilename", "gym.png")
                .putExtra("pvsection_rweek", "").putExtra("pvsection_remarks", "").putExtra("pvsection_rparam2", "")
                .putExtra("user_type", "0").putExtra("pvsection_uname", "r1002");
        Activity slots = start(intent);
        ListView slotList = slots.findViewById(R.id.main_booking_section_listview1);
        assertTrue(idleUntil(() -> slotList.getChildCount() == 2));
        // textView3 of the first slot shows the one remaining place, 10 − 9.
        assertEquals("1", ((TextView) slotList.getChildAt(0).findViewById(R.id.main_booking_section_list_textView3)).getText().toString());
        Spinner first = slotList.getChildAt(0).findViewById(R.id.main_booking_section_list_spin);
        // Item 1 asks for exclusive use, refused because places are already taken.
        first.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(slots, R.id.main_booking_section_bt1);
        assertEquals("[09:00-10:00] 此時段目前無法包場預約\n", ShadowToast.getTextOfLatestToast());

        // With 30 points the household cannot afford the 40-point exclusive use.
        portal.store.find("households", "iintid", "r1002").put("ivalue", "30");
        Activity again = start(intent);
        ListView list2 = again.findViewById(R.id.main_booking_section_listview1);
        assertTrue(idleUntil(() -> list2.getChildCount() == 2));
        ((Spinner) list2.getChildAt(0).findViewById(R.id.main_booking_section_list_spin)).setSelection(4);
        ((Spinner) list2.getChildAt(1).findViewById(R.id.main_booking_section_list_spin)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(again, R.id.main_booking_section_bt1);
        // Item 4 asks for 3 people where one place remains, and item 1 on the second slot costs 40
        // of the 30 points. The lines come in slot order and no booking is stored.
        assertEquals("[09:00-10:00] 超過剩餘數量\n[10:00-11:00] 點數不足\n", ShadowToast.getTextOfLatestToast());
        assertEquals(0, portal.store.where("bookings", "iintid", "r1002", "bdate", DAY).size());

        Activity third = start(intent);
        ListView list3 = third.findViewById(R.id.main_booking_section_listview1);
        assertTrue(idleUntil(() -> list3.getChildCount() == 2));
        ((Spinner) list3.getChildAt(0).findViewById(R.id.main_booking_section_list_spin)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Points drop to 0 after the screen loaded 30, so the screen's own check passes for a
        // one-person, 5-point choice while the server refuses it.
        portal.store.find("households", "iintid", "r1002").put("ivalue", "0");
        click(third, R.id.main_booking_section_bt1);
        assertTrue(idleUntil(third::isFinishing));
        // The screen still closes; the toast reports the failure and no booking is stored.
        assertEquals("[09:00-10:00] 預約失敗\n", ShadowToast.getTextOfLatestToast());
        assertEquals(0, portal.store.where("bookings", "iintid", "r1002", "bdate", DAY).size());
    }

    /**
     * With the portal unreachable, the own list and the room list show the connection dialog and
     * stay usable.
     */
    @Test
    public void unreachablePortalLeavesOwnBookingsAndRoomsUsable() throws Exception {
        // Points location_str at an unreachable host, so every request fails to connect.
        MyfareStartup.location_str = "http://127.0.0.1:9";
        Activity own = ownBookings("r1001");
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
        press(DialogInterface.BUTTON_POSITIVE);
        click(own, R.id.add_button);
        // With no data loaded, the add button starts no activity.
        assertNull(started(own));
        Activity rooms = start(intent(Myfare_booking_roomlist.class).putExtra("pv_iintid", "r1001").putExtra("pv_comid", "C1")
                .putExtra("user_type", "0").putExtra("uname", "r1001"));
        assertTrue(idleUntil(() -> dialog().equals("系統提示 / 無法連線，請稍後在試。")));
        // The loading indicator is cleared after the failure.
        assertFalse(loading(rooms));
    }

    /**
     * Confirm-screen extras for room 5001, slot 5012 on DAY, 5 points a person and 40 for
     * exclusive use; places left and household points vary per call.
     */
    private static Intent confirm(String surplus, String ivalue) {
        return new Intent(RuntimeEnvironment.getApplication(), Myfare_booking_reservesure.class).putExtra("pvsection_iintid", "r1001")
                .putExtra("pvsection_rid", "5001").putExtra("pvsection_comid", "C1").putExtra("pvsection_rtime", "10:00-11:00")
                .putExtra("pvsection_surplus_num", surplus).putExtra("pvsection_timeid", "5012").putExtra("pvsection_rname", "健身房")
                .putExtra("pvsection_rweek", "週一至週日").putExtra("pvsection_remarks", "請穿運動鞋").putExtra("pvsection_rexclusivevalue", "40")
                .putExtra("pvsection_rvalue", "5").putExtra("pvsection_hid", "A-101").putExtra("pvsection_ivalue", ivalue)
                .putExtra("pvsection_dfilename", "gym.png").putExtra("pvsection_bdate", DAY).putExtra("pvsection_rcapacity", "10")
                .putExtra("pvsection_rparam2", "").putExtra("user_type", "0");
    }

    /**
     * Booking 3 people for one slot from the confirm screen adds a row to the own list.
     */
    @Test
    public void confirmScreenBooksOneSlot() throws Exception {
        Activity sure = start(confirm("10", "120"));
        assertEquals("A-101", text(sure, R.id.main_booking_reservesure_textView));
        click(sure, R.id.single_button);
        assertEquals("請選擇預約人數", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Item 2 of the count dialog means 3 people, as the own list then shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(idleUntil(sure::isFinishing));
        assertEquals("公設預約成功 ，請記得於預約時間使用公設!", ShadowToast.getTextOfLatestToast());

        Activity own = ownBookings("r1001");
        assertTrue(idleUntil(() -> count(own, R.id.main_booking_reservelist_listview1) == 3));
        assertEquals("健身房 3 " + DAY + " 10:00-11:00", rows(own, R.id.main_booking_reservelist_listview1, OWN_ROW).get(1));
    }

    /**
     * The confirm screen refuses exclusive use without enough points or with places taken, a count
     * above the places left, and an exclusive booking the server refuses.
     */
    @Test
    public void confirmScreenRefusesWhatCannotBeBooked() throws Exception {
        Intent bare = confirm("10", "120");
        // Without pvsection_rparam2, both booking buttons are still shown.
        bare.removeExtra("pvsection_rparam2");
        Activity both = start(bare);
        assertEquals(View.VISIBLE, both.findViewById(R.id.exclusive_button).getVisibility());
        assertEquals(View.VISIBLE, both.findViewById(R.id.single_button).getVisibility());
        // 30 points against a 40-point exclusive price.
        Activity poor = start(confirm("10", "30"));
        click(poor, R.id.exclusive_button);
        assertEquals("點數不足，請洽管理員!", ShadowToast.getTextOfLatestToast());
        // 7 places left out of 10 means others hold places, so exclusive use is refused.
        Activity shared = start(confirm("7", "120"));
        click(shared, R.id.exclusive_button);
        assertEquals("此時段目前無法包場預約，請重新預約!", ShadowToast.getTextOfLatestToast());
        click(shared, R.id.single_button);
        // Item 7 means 8 people, more than the 7 left.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals("公設預約失敗，超過剩餘數量，請重新預約!", ShadowToast.getTextOfLatestToast());

        // Another household now holds the slot exclusively, while the screen below still believes
        // 10 places are left.
        portal.store.insert("bookings", "comid", "C1", "iintid", "r1002", "rid", "5001", "bdate", DAY, "timeid", "5012",
                "number", "10", "exclusive", "1", "point", "40", "stat", "1", "sign", "", "signed_at", "", "created_by", "r1002");
        Activity stale = start(confirm("10", "120"));
        click(stale, R.id.exclusive_button);
        assertTrue(idleUntil(stale::isFinishing));
        assertEquals("無法預約，請洽管理中心!", ShadowToast.getTextOfLatestToast());
        // The refused booking leaves the household's 120 points untouched.
        assertEquals("120", portal.store.find("households", "iintid", "r1001").get("ivalue"));
    }

    /**
     * The community screen's button 6 opens the public facility help page.
     */
    @Test
    public void publicFacilityPageFromCommunityScreen() throws Exception {
        storeLogin("manager1", "pw1", "1", "C1");
        Activity comm = Robolectric.buildActivity(Myfare_comm.class).setup().get();
        click(comm, R.id.main_comm_btn_6);
        Activity page = follow(comm);
        assertTrue(page instanceof Myfare_comm_webpublic);
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals(portal.url() + "/myfare_resident/pub/reserve_des.html", url);
        String html = fetch(url);
        assertTrue(html.contains("公設預約說明") && html.contains("Android.Start()") && html.contains("function getlist()"));
    }
}
