/*
 * Robolectric tests of the server list screen: listing stored items, adding, editing, deleting and
 * reordering them, and the status light on each row. Each test fills the app database through
 * AppTestSupport.insert, builds the activity, and reads rows from the RecyclerView after idling
 * the main looper. storedTitles reads the database back in fetch order to check what was saved.
 * Robolectric only records started activities, so runEdit builds the edit screen from the recorded
 * intent and feeds its result back to the list.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.VmsServer;

@RunWith(RobolectricTestRunner.class)
public class CamMenuActivityTest {
    /**
     * A new folder for each test, used for the server's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        // Idling first lets pending adapter updates and layout run, so the child views match the
        // data.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    static List<String> storedTitles() {
        CamDatabaseManager db = new CamDatabaseManager(AppTestSupport.context()).open();
        List<String> titles = new ArrayList<>();
        Cursor cursor = db.fetch();
        // Walks rows from first to last in the order fetch returns them, which the tests compare
        // with the list order.
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            titles.add(cursor.getString(cursor.getColumnIndex("title")));
        }
        cursor.close();
        db.close();
        return titles;
    }

    /** Runs the CamEditActivity that the list started, lets the test act on it, and hands its result back. */
    static CamEditActivity runEdit(CamMenuActivity menu, java.util.function.Consumer<CamEditActivity> action) {
        Intent started = shadowOf(menu).getNextStartedActivityForResult().intent;
        // The edit screen gets exactly the intent the list sent, with its item and position
        // extras.
        CamEditActivity edit = Robolectric.buildActivity(CamEditActivity.class, started).setup().get();
        action.accept(edit);
        ShadowActivity result = shadowOf(edit);
        // The action must end the screen, or there is no result to hand back.
        assertTrue(edit.isFinishing());
        // Delivers the edit screen's result code and data to the list's onActivityResult.
        shadowOf(menu).receiveResult(started, result.getResultCode(), result.getResultIntent());
        return edit;
    }

    @Test
    public void startListsStoredServersAndAsksPermissions() {
        AppTestSupport.insert(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false));
        CamMenuActivity activity = Robolectric.buildActivity(CamMenuActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_name_vms), activity.getTitle().toString());
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Office", text(row, R.id.vmsTitle));
        // The row shows the address as host:port and the user name.
        assertEquals("127.0.0.1:3300", text(row, R.id.vmsInfoA));
        assertEquals("admin", text(row, R.id.vmsInfoB));
        // Both permissions are requested on start, camera first, then audio.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void addServerStoresTheEditedTemplate() {
        AppTestSupport.addCameras();
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        // clickMenuItem returns true when the activity handled the item.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.action_add));

        CamEditActivity edit = runEdit(menu, screen -> {
            assertEquals(screen.getString(R.string.edit_activity_title_new), screen.getTitle().toString());
            // A new item starts from a template; only its address is changed here.
            assertEquals("VMS Server", ((EditText) screen.findViewById(R.id.editTitle)).getText().toString());
            ((EditText) screen.findViewById(R.id.editAddress)).setText("10.1.2.3");
            screen.findViewById(R.id.btnEditConfirm).performClick();
        });
        // camera ids and the first size up to 800x800 come from CameraManager
        assertEquals(1, edit.mCamInfoItem.camFrontId);
        assertEquals(0, edit.mCamInfoItem.camBackId);
        assertEquals(640, edit.mCamInfoItem.camBackWidth);
        assertEquals(480, edit.mCamInfoItem.camFrontHeight);

        RecyclerView list = list(menu);
        assertEquals(1, list.getAdapter().getItemCount());
        // The port 3300 comes from the template, not from the test.
        assertEquals("10.1.2.3:3300", text(list.getChildAt(0), R.id.vmsInfoA));
        // One stored row, under the template title.
        assertEquals(List.of("VMS Server"), storedTitles());
    }

    @Test
    public void editUpdatesTheRowAndDeleteRemovesIt() {
        AppTestSupport.insert(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false),
                AppTestSupport.item("Home", 3300, "1234", "VMSMobile", false));
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();

        // Row 1 is Home, the second item inserted.
        list(menu).getChildAt(1).findViewById(R.id.itemButtonEdit).performClick();
        runEdit(menu, screen -> {
            assertEquals(screen.getString(R.string.edit_activity_title_edit), screen.getTitle().toString());
            assertEquals("Home", ((EditText) screen.findViewById(R.id.editTitle)).getText().toString());
            ((EditText) screen.findViewById(R.id.editTitle)).setText("Cottage");
            screen.findViewById(R.id.btnEditConfirm).performClick();
        });
        assertEquals("Cottage", text(list(menu).getChildAt(1), R.id.vmsTitle));
        // Stored positions are kept: the edited row stays second.
        assertEquals(List.of("Office", "Cottage"), storedTitles());

        list(menu).getChildAt(0).findViewById(R.id.itemButtonEdit).performClick();
        runEdit(menu, screen -> {
            // Delete asks first; accepting finishes with result code 1, and afterwards the list
            // and the database both lack the row.
            screen.findViewById(R.id.btnEditDelete).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.edit_ask_delete), shadowOf(ask).getMessage().toString());
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, shadowOf(screen).getResultCode());
        });
        RecyclerView list = list(menu);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Cottage", text(list.getChildAt(0), R.id.vmsTitle));
        assertEquals(List.of("Cottage"), storedTitles());
    }

    @Test
    public void reorderDragsARowByItsHandle() {
        AppTestSupport.insert(AppTestSupport.item("A", 3300, "1234", "VMSMobile", false),
                AppTestSupport.item("B", 3300, "1234", "VMSMobile", false),
                AppTestSupport.item("C", 3300, "1234", "VMSMobile", false));
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        // RoboMenu lets the test build the options menu itself and read the state of its items.
        Menu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        assertTrue(options.getItem(0).isVisible());

        // Reorder mode changes the item's title to the text for going back to edit mode and puts a
        // drag handle where each row's edit button was.
        menu.onOptionsItemSelected(options.findItem(R.id.action_reorder));
        assertEquals(menu.getString(R.string.top_btn_mode_to_edit), options.findItem(R.id.action_reorder).getTitle());
        RecyclerView list = list(menu);
        ImageView handle = list.getChildAt(0).findViewById(R.id.itemButtonEdit);
        assertEquals(R.drawable.baseline_drag_indicator_24, shadowOf(handle.getDrawable()).getCreatedFromResId());

        // press the first row's handle and drag it down past the second row
        View row = list.getChildAt(0);
        // The handle's centre in list coordinates: the row's top plus the handle's position within
        // the row.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // Fifteen moves, 20 ms apart, carry the pointer 1.4 row heights down, idling after each so
        // the list can react between moves.
        for (int i = 1; i <= 15; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x,
                    y + i * row.getHeight() * 1.4f / 15, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Releases at 400 ms, 1.4 rows below the press: from the first row's centre at 0.5 rows
        // this ends at 1.9, past the second row's centre at 1.5.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 400, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.4f, 0));

        // The move is saved: A and B swap and C stays third.
        assertEquals(List.of("B", "A", "C"), storedTitles());
        list = list(menu);
        assertEquals("B", text(list.getChildAt(0), R.id.vmsTitle));
        assertEquals("A", text(list.getChildAt(1), R.id.vmsTitle));
    }

    @Test
    public void rowsMovedInAScrolledListEditTheirOwnServer() {
        // Twelve rows, so positions 10 and 11 are reached only after scrolling.
        for (int i = 0; i < 12; i++) {
            AppTestSupport.insert(AppTestSupport.item("R" + i, 3300, "1234", "VMSMobile", false));
        }
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        RecyclerView list = list(menu);
        list.scrollToPosition(11);
        list = list(menu);
        // Keeps the view that shows R10; after the move it stands at position 11.
        View moved = list.getLayoutManager().findViewByPosition(10);
        assertEquals("R10", text(moved, R.id.vmsTitle));

        ((CamMenuActivity.RecyclerViewAdapter) list.getAdapter()).onRowMoved(10, 11);
        list(menu);
        assertEquals("R10", storedTitles().get(11));
        // Clicking that view must open R10 itself, not whatever item now sits at position 10.
        moved.findViewById(R.id.itemButtonEdit).performClick();
        VMSCamItem opened = shadowOf(menu).getNextStartedActivityForResult().intent
                .getParcelableExtra(CamEditActivity.kItemInfo);
        assertEquals("R10", opened.title);
    }

    @Test
    public void statusLightFollowsTheServer() throws Exception {
        VmsServer server = AppTestSupport.startServer(folder.getRoot());
        // Down uses a port with no listener, so its connection fails.
        AppTestSupport.insert(AppTestSupport.item("Up", server.getPort(), "1234", "VMSMobile", false),
                AppTestSupport.item("Down", AppTestSupport.closedPort(), "1234", "VMSMobile", false));
        CamMenuActivity menu = Robolectric.buildActivity(CamMenuActivity.class).setup().get();
        RecyclerView list = list(menu);
        ImageView up = list.getChildAt(0).findViewById(R.id.statusIndicator);
        ImageView down = list.getChildAt(1).findViewById(R.id.statusIndicator);
        // the layout starts with indicator_fail, so the closed port is judged after the live one lights up
        AppTestSupport.waitFor(() -> shadowOf(up.getDrawable()).getCreatedFromResId() == R.drawable.indicator_on);
        // Waits until the lines the server received include "status: on".
        AppTestSupport.waitFor(() -> server.lines.contains("status: on"));
        // The closed port keeps the starting indicator_fail.
        assertEquals(R.drawable.indicator_fail, shadowOf(down.getDrawable()).getCreatedFromResId());
        // Stops the server at the end of the test.
        server.stop();
    }
}
