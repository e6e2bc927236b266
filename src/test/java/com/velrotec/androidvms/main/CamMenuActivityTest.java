package com.velrotec.androidvms.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CamMenuActivityTest {
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startListsStoredServersAndAsksPermissions() {
        AppTestSupport.insert(AppTestSupport.item("Office", 3300, "1234", "VMSMobile", false));
        CamMenuActivity activity = Robolectric.buildActivity(CamMenuActivity.class).setup().get();

        assertEquals(activity.getString(R.string.app_name_vms), activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Office", text(row, R.id.vmsTitle));
        assertEquals("127.0.0.1:3300", text(row, R.id.vmsInfoA));
        assertEquals("admin", text(row, R.id.vmsInfoB));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
