/*
 * Loads a camera item from the launching intent, fills unset camera ids, sizes and bitrates with
 * defaults, and shows them in editable fields, two resolution buttons and two bitrate sliders.
 * Text fields and sliders are copied back into the item only in handleConfirm. A confirmed
 * resolution pick, by contrast, writes width and height into the item at once and resets that
 * camera's slider. onClick routes each button to the picker, confirm, cancel or delete handler,
 * and each of the last three finishes the activity with its own result code. The SeekBarEx helpers
 * are built along with the fields but only work after create() runs in onCreate.
 */
package com.velrotec.androidvms.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.PickerDialog;

import java.util.List;

/**
 * Edits one VMSCamItem passed in the intent. It returns RESULT_OK with the edited item and
 * position, RESULT_CANCELED with no data, or RESULT_FIRST_USER with the item and position when the
 * user deletes it.
 */
public class CamEditActivity extends AppCompatActivity
        implements View.OnClickListener
{
    /**
     * Used both to read the incoming intent extras and to write the result extras, so caller and
     * activity share one key for the item.
     */
    public static final String kItemInfo = "kItemInfo";
    /**
     * Read from the launch intent and written back unchanged into the confirm and delete results.
     */
    public static final String kItemPos = "kItemPos";
    public VMSCamItem mCamInfoItem;
    public int mInfoPos = -1; // -1 for new item

    EditText mEditTitle;
    EditText mEditAddress;
    EditText mEditPort;
    EditText mEditUserID;
    EditText mEditUserPW;
    EditText mEditChannelAlias;

    CheckBox mCheckboxAudioIncluded;

    Button mButtonCamFront;
    Button mButtonCamBack;
    /**
     * Built before onCreate with only the activity reference; seekbar and textview stay null until
     * create() is called after setContentView.
     */
    SeekBarEx mSeekBarFront = new SeekBarEx(this);
    SeekBarEx mSeekBarBack = new SeekBarEx(this);
    Button mButtonConfirm;
    Button mButtonCancel;
    Button mButtonDelete;
    CamResolutionInfo mCamResolutionInfo;


    /**
     * Maps the int range min..max onto a SeekBar, whose progress starts at zero, by storing
     * progress as value minus min. The label shows the value in kbps by integer division by 1000,
     * so 1,500,999 shows as 1500.
     */
    static class SeekBarEx {
        public SeekBar seekbar;
        public TextView textview;
        public String title;
        public int min;
        public int max;

        private final CamEditActivity mContext;
        SeekBarEx(CamEditActivity context) {
            mContext = context;
        }
        public void create(int sbid, int tvid, final String t) {
            seekbar = mContext.findViewById(sbid);
            textview = mContext.findViewById(tvid);
            title = t;
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Adds min back to the raw progress so the label matches what getValue
                    // returns.
                    textview.setText(t + " (" + (progress + SeekBarEx.this.min) / 1000 + " kbps)");
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        public void setStdValue(int value) {
            // The range runs from half to one and a half times the standard value. 2,000,000 gives
            // min 1,000,000, max 3,000,000 and a bar of 2,000,000 steps. The int casts truncate,
            // so 1,000,001 gives min 500,000 and max 1,500,001.
            setMinMax((int)(value * 0.5), (int)(value * 1.5));
        }
        public void setMinMax(int min, int max) {
            this.min = min;
            this.max = max;
            // Must run before setValue, which subtracts the current min.
            seekbar.setMax(max - min);
        }
        public void setValue(int value) {
            // With min 1,000,000, a value of 2,000,000 puts progress at 1,000,000. A value outside
            // min..max is clamped by the SeekBar, so getValue then returns the nearest bound while
            // the label still shows the requested value.
            seekbar.setProgress(value - min);
            textview.setText(title + " (" + value / 1000 + " kbps)");
        }
        public int getValue() {
            return seekbar.getProgress() + min;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_edit);

        // Get value from previous activity
        Intent intent = getIntent();
        mCamInfoItem = intent.getParcelableExtra(kItemInfo);
        mInfoPos = intent.getIntExtra(kItemPos, -1);

        // Provide list of camera's resolution
        mCamResolutionInfo = new CamResolutionInfo(this);

        // Default camera and resolution for unset cameras
        if (mCamInfoItem.camBackId == -1) {
            // A camera id of -1 marks that side as unset; it takes the id and initial size that
            // CamResolutionInfo reports for that lens facing.
            mCamInfoItem.camBackId = mCamResolutionInfo.mCamIdBack;
            Size bsize = mCamResolutionInfo.getInitialSize(CameraCharacteristics.LENS_FACING_BACK);
            mCamInfoItem.camBackWidth = bsize.getWidth();
            mCamInfoItem.camBackHeight = bsize.getHeight();
        }
        if (mCamInfoItem.camFrontId == -1) {
            mCamInfoItem.camFrontId = mCamResolutionInfo.mCamIdFront;
            Size fsize = mCamResolutionInfo.getInitialSize(CameraCharacteristics.LENS_FACING_FRONT);
            mCamInfoItem.camFrontWidth  = fsize.getWidth();
            mCamInfoItem.camFrontHeight = fsize.getHeight();
        }

        // Title and widgets
        mEditTitle     = findViewById(R.id.editTitle);
        mEditTitle.setText(mCamInfoItem.title);
        mEditAddress   = findViewById(R.id.editAddress);
        mEditAddress.setText(mCamInfoItem.address);
        mEditPort      = findViewById(R.id.editPort);
        mEditPort.setText(String.valueOf(mCamInfoItem.port));
        mEditUserID    = findViewById(R.id.editUserID);
        mEditUserID.setText(mCamInfoItem.userID);
        mEditUserPW    = findViewById(R.id.editUserPW);
        mEditUserPW.setText(mCamInfoItem.userPW);
        mEditChannelAlias = findViewById(R.id.editChannelAlias);
        mEditChannelAlias.setText(mCamInfoItem.vmsChannelAlias);
        mCheckboxAudioIncluded = findViewById(R.id.checkboxAudioIncluded);
        mCheckboxAudioIncluded.setChecked(mCamInfoItem.vmsCamAudioIncluded);

        mButtonCamFront = findViewById(R.id.btnEditCamFront);
        mButtonCamFront.setOnClickListener(this);
        mButtonCamBack = findViewById(R.id.btnEditCamBack);
        mButtonCamBack.setOnClickListener(this);
        // Needs setContentView to have run, because create() looks up the bar and label views.
        mSeekBarFront.create(R.id.camFrontBitrate, R.id.camFrontBitrateText,
                getBaseContext().getString(R.string.edit_cam_front));
        mSeekBarBack.create(R.id.camBackBitrate, R.id.camBackBitrateText,
                getBaseContext().getString(R.string.edit_cam_rear));

        mButtonConfirm = findViewById(R.id.btnEditConfirm);
        mButtonConfirm.setOnClickListener(this);
        mButtonCancel  = findViewById(R.id.btnEditCancel);
        mButtonCancel.setOnClickListener(this);
        mButtonDelete  = findViewById(R.id.btnEditDelete);
        // An _id of 0 hides the delete button and leaves it without a listener, so handleDelete
        // can't be reached for such an item.
        if (mCamInfoItem._id == 0) {
            mButtonDelete.setVisibility(View.GONE);
        }
        else {
            mButtonDelete.setOnClickListener(this);
        }

        mButtonCamFront.setText(mCamInfoItem.getResolutionFront());
        mButtonCamBack.setText(mCamInfoItem.getResolutionBack());

        // A bitrate of 0 means unset and is replaced by the standard bitrate for the current front
        // resolution.
        if (mCamInfoItem.camFrontBitrate == 0) {
            mCamInfoItem.camFrontBitrate = mCamInfoItem.getStandardBitrateFront();
        }
        // The range is recentred on the standard bitrate before the stored value is applied. A
        // stored bitrate more than 50% away from it is clamped by the bar.
        mSeekBarFront.setStdValue(mCamInfoItem.getStandardBitrateFront());
        mSeekBarFront.setValue(mCamInfoItem.camFrontBitrate);

        if (mCamInfoItem.camBackBitrate == 0) {
            mCamInfoItem.camBackBitrate = mCamInfoItem.getStandardBitrateBack();
        }
        mSeekBarBack.setStdValue(mCamInfoItem.getStandardBitrateBack());
        mSeekBarBack.setValue(mCamInfoItem.camBackBitrate);

        // A position of -1 picks the "new" title; any other position picks the "edit" title.
        if (mInfoPos == -1) {
            setTitle(getString(R.string.edit_activity_title_new));
        }
        else {
            setTitle(getString(R.string.edit_activity_title_edit));
        }
    }

    /**
     * id 0 opens the front picker and id 1 the back picker; any other id opens nothing.
     */
    private void openCamResolutionsList(int id) {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Without a CameraManager no picker is shown and nothing changes.
        if (manager == null) {
            return;
        }
        // A side whose camera id is still -1 opens no picker.
        if (id == 0 && mCamInfoItem.camFrontId != -1) {
            CamResolutionPickerDialog dialog = new CamResolutionPickerDialog(this,
                    getBaseContext().getString(R.string.edit_cam_front),
                    mCamResolutionInfo.mListFront,
                    mCamInfoItem.camFrontWidth, mCamInfoItem.camFrontHeight);
            dialog.setOnConfirmedListener(new PickerDialog.PickDialogListener() {
                @Override
                public void onPickerDialogConfirmed(List<Integer> list) {
                    if (list.size() > 0) {
                        // The first selected index is read against the same list that was given to
                        // the dialog.
                        CamResolutionInfo.InfoItem item = mCamResolutionInfo.mListFront.get(list.get(0));
                        mCamInfoItem.camFrontWidth = item.width;
                        mCamInfoItem.camFrontHeight = item.height;
                        mButtonCamFront.setText(mCamInfoItem.getResolutionFront());
                        // Choosing a resolution replaces any manually set front bitrate with the
                        // new standard and recentres the slider's range on it.
                        int bitrate = mCamInfoItem.getStandardBitrateFront();
                        mSeekBarFront.setStdValue(bitrate);
                        mSeekBarFront.setValue(bitrate);
                    }
                }
            });
            dialog.show();
        }
        if (id == 1 && mCamInfoItem.camBackId != -1) {
            CamResolutionPickerDialog dialog = new CamResolutionPickerDialog(this,
                    getBaseContext().getString(R.string.edit_cam_rear),
                    mCamResolutionInfo.mListBack,
                    mCamInfoItem.camBackWidth, mCamInfoItem.camBackHeight);
            dialog.setOnConfirmedListener(new PickerDialog.PickDialogListener() {
                @Override
                public void onPickerDialogConfirmed(List<Integer> list) {
                    if (list.size() > 0) {
                        // Same steps as the front picker, applied to the back camera's list,
                        // button and slider.
                        CamResolutionInfo.InfoItem item = mCamResolutionInfo.mListBack.get(list.get(0));
                        mCamInfoItem.camBackWidth = item.width;
                        mCamInfoItem.camBackHeight = item.height;
                        mButtonCamBack.setText(mCamInfoItem.getResolutionBack());
                        int bitrate = mCamInfoItem.getStandardBitrateBack();
                        mSeekBarBack.setStdValue(bitrate);
                        mSeekBarBack.setValue(bitrate);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by reference against the stored fields.
        if (v == mButtonCamFront) {
            openCamResolutionsList(0);
        }
        else if (v == mButtonCamBack) {
            openCamResolutionsList(1);
        }
        else if (v == mButtonConfirm) {
            handleConfirm();
        }
        else if (v == mButtonCancel) {
            handleCancel();
        }
        else if (v == mButtonDelete) {
            handleDelete();
        }
    }

    private void handleConfirm() {
        int port;
        try {
            // The port is parsed before any field is written, so a bad port leaves the item
            // unchanged.
            port = Integer.parseInt(mEditPort.getText().toString());
        } catch (NumberFormatException e) {
            // An empty or non-numeric port keeps the screen open with its edits.
            mEditPort.requestFocus();
            return;
        }
        mCamInfoItem.title         = mEditTitle.getText().toString();
        mCamInfoItem.address       = mEditAddress.getText().toString();
        mCamInfoItem.port          = port;
        mCamInfoItem.userID        = mEditUserID.getText().toString();
        mCamInfoItem.userPW        = mEditUserPW.getText().toString();
        mCamInfoItem.vmsChannelAlias = mEditChannelAlias.getText().toString();
        mCamInfoItem.vmsCamAudioIncluded = mCheckboxAudioIncluded.isChecked();
        mCamInfoItem.camFrontBitrate = mSeekBarFront.getValue();
        mCamInfoItem.camBackBitrate  = mSeekBarBack.getValue();

        Intent intent = new Intent();
        // The item now holds the text edits, the slider bitrates and any resolution picks made in
        // the pickers.
        intent.putExtra(kItemInfo, mCamInfoItem);
        intent.putExtra(kItemPos, mInfoPos);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void handleCancel() {
        // The port is compared as text, so changing 80 to 080 counts as an edit and prompts.
        // Resolution picks are not compared, as they are already written into the item.
        boolean bIsSameAsOrg = mCamInfoItem.title.equals(mEditTitle.getText().toString()) &&
            mCamInfoItem.address.equals(mEditAddress.getText().toString()) &&
            String.valueOf(mCamInfoItem.port).equals(mEditPort.getText().toString()) &&
            mCamInfoItem.userID.equals(mEditUserID.getText().toString()) &&
            mCamInfoItem.userPW.equals(mEditUserPW.getText().toString()) &&
            mCamInfoItem.vmsChannelAlias.equals(mEditChannelAlias.getText().toString()) &&
            mCamInfoItem.vmsCamAudioIncluded == mCheckboxAudioIncluded.isChecked() &&
            mCamInfoItem.camFrontBitrate == mSeekBarFront.getValue() &&
            mCamInfoItem.camBackBitrate  == mSeekBarBack.getValue();

        if (bIsSameAsOrg) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
        else {
            // One listener serves both buttons: only the positive one finishes, and the negative
            // one just closes the dialog so editing continues.
            DialogInterface.OnClickListener dli = (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setResult(RESULT_CANCELED, null);
                    finish();
                }
            };
            new AlertDialog.Builder(this).setMessage(R.string.edit_ask_cancel)
                    .setPositiveButton(R.string.yes, dli)
                    .setNegativeButton(R.string.no, dli)
                    .show();
        }
    }

    private void handleDelete() {
        DialogInterface.OnClickListener dli = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    // Carries the item as it is held now, with any confirmed resolution picks but
                    // without unconfirmed text or slider edits.
                    intent.putExtra(kItemInfo, mCamInfoItem);
                    intent.putExtra(kItemPos, mInfoPos);
                    // RESULT_FIRST_USER signals deletion to the caller
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                }
            }
        };
        new AlertDialog.Builder(this).setMessage(R.string.edit_ask_delete)
                .setPositiveButton(R.string.yes, dli)
                .setNegativeButton(R.string.no, dli)
                .show();
    }
}
