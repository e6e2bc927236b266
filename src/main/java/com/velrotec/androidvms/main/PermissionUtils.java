/*
 * Checks camera and microphone permission for an activity. If either is missing, it asks the
 * system for both in a single request, and the answer goes to that activity under request code 2.
 */
package com.velrotec.androidvms.main;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    static PermissionUtils permissionUtils;
    /**
     * Lazily creates the single instance and keeps it in a static field.
     */
    public static PermissionUtils getInstance() {
        if (permissionUtils == null)
            permissionUtils = new PermissionUtils();
        return permissionUtils;
    }

    public static final int REQUEST_CODE_PERMISSION = 2;
    private static String[] PERMISSIONS_REQ = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    public boolean verifyPermissions(Activity activity) {
        int result_camera = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int result_audio = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (result_camera != PackageManager.PERMISSION_GRANTED || result_audio != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested even if only one is missing. The call returns at
            // once, and the outcome arrives in the activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_REQ, REQUEST_CODE_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Triggers the check and request and discards the boolean result.
     */
    public void initialize(Activity activity) {
        verifyPermissions(activity);
    }
}
