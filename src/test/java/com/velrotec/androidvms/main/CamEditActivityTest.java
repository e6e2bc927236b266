/*
 * Robolectric tests of the camera item edit screen, each opening it with an item from
 * AppTestSupport.item at list position 0. One test checks that Cancel finishes at once only when
 * nothing has changed and otherwise asks first. The other picks a camera size and bit rates and
 * checks them in the returned item. Both tests add the shadow cameras before opening the screen,
 * whose size picker lists their three sizes.
 */
package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CamEditActivityTest {
    /**
     * setup runs create, start and resume, so the views are ready when this returns.
     */
    static CamEditActivity open(VMSCamItem item) {
        Intent intent = new Intent(AppTestSupport.context(), CamEditActivity.class);
        intent.putExtra(CamEditActivity.kItemInfo, item);
        intent.putExtra(CamEditActivity.kItemPos, 0);
        return Robolectric.buildActivity(CamEditActivity.class, intent).setup().get();
    }

    static void idle() {
        // Runs tasks posted to the main looper, such as the work done after a dialog button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelClosesWhenUnchangedAndAsksWhenChanged() {
        AppTestSupport.addCameras();
        CamEditActivity unchanged = open(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false));
        unchanged.findViewById(R.id.btnEditCancel).performClick();
        // With nothing changed, Cancel finishes with RESULT_CANCELED and shows no dialog.
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        CamEditActivity changed = open(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false));
        ((EditText) changed.findViewById(R.id.editPort)).setText("3301");
        changed.findViewById(R.id.btnEditCancel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(changed.getString(R.string.edit_ask_cancel), shadowOf(ask).getMessage().toString());
        // The negative button keeps the screen open with its edits.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(changed.isFinishing());

        // an empty port counts as a change on Cancel, and Confirm keeps the screen and its edits
        ((EditText) changed.findViewById(R.id.editPort)).setText("");
        changed.findViewById(R.id.btnEditCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        changed.findViewById(R.id.btnEditConfirm).performClick();
        assertFalse(changed.isFinishing());

        // The positive button discards the edits, and the screen finishes with RESULT_CANCELED.
        changed.findViewById(R.id.btnEditCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(changed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
    }

    @Test
    public void pickedSizeAndBitratesAreStored() {
        AppTestSupport.addCameras();
        CamEditActivity edit = open(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false));
        TextView frontText = edit.findViewById(R.id.camFrontBitrateText);
        // 320x240 gives a standard of 230400 bps
        assertEquals("Front camera (230 kbps)", frontText.getText().toString());

        edit.findViewById(R.id.btnEditCamFront).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof CamResolutionPickerDialog);
        idle();
        RecyclerView sizes = picker.findViewById(R.id.picker_recycler);
        // One row for each shadow camera size, in the order 1280x720, 640x480, 320x240, so row 2
        // is the current 320x240.
        assertEquals(3, sizes.getAdapter().getItemCount());
        RadioButton current = sizes.getChildAt(2).findViewById(R.id.picker_radiobutton);
        assertEquals("320x240", current.getText().toString());
        assertTrue(current.isChecked());
        // Row 1 is 640x480; the choice reaches the screen only on confirm.
        sizes.getChildAt(1).findViewById(R.id.picker_radiobutton).performClick();
        idle();
        picker.findViewById(R.id.picker_confirm_button).performClick();
        idle();

        // The button shows the chosen size, and the rate label follows it.
        assertEquals("640x480", ((Button) edit.findViewById(R.id.btnEditCamFront)).getText().toString());
        // 921 is 921600 / 1000 with the fraction cut off; 921600 = 640 * 480 * 3, just as 230400 =
        // 320 * 240 * 3.
        assertEquals("Front camera (921 kbps)", frontText.getText().toString());
        SeekBar rear = edit.findViewById(R.id.camBackBitrate);
        // At the seek bar's maximum the rear rate is 345600, which is 1.5 times 230400.
        rear.setProgress(rear.getMax());
        assertEquals("Rear camera (345 kbps)",
                ((TextView) edit.findViewById(R.id.camBackBitrateText)).getText().toString());

        edit.findViewById(R.id.btnEditConfirm).performClick();
        // Confirm returns the edited item in the result intent under kItemInfo.
        VMSCamItem result = shadowOf(edit).getResultIntent().getParcelableExtra(CamEditActivity.kItemInfo);
        assertEquals(640, result.camFrontWidth);
        assertEquals(480, result.camFrontHeight);
        assertEquals(921600, result.camFrontBitrate);
        assertEquals(345600, result.camBackBitrate);
    }
}
