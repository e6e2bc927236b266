/*
 * Lists, at construction time, the output sizes of the first front-facing and the first
 * back-facing camera, together with their numeric ids, and picks a starting size for a facing.
 * prepare runs once per facing from the constructor and fills that facing's list and id.
 * getInitialSize then searches the matching list, and the picker dialog shows the same InfoItem
 * entries. Lists stay null if there is no camera service, and ids stay -1 if no matching camera
 * with a stream map is found.
 */
package com.velrotec.androidvms.main;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class CamResolutionInfo {
    /**
     * A size counts as a starting size only when it is at most 800 wide and at most 800 high.
     */
    static final int OptimalWidth = 800;
    static final int OptimalHeight = 800;
    private static final String TAG = "CamResolutions";

    List<InfoItem> mListFront;
    List<InfoItem> mListBack;
    int mCamIdFront = -1;
    int mCamIdBack = -1;
    private Context mContext;

    /**
     * One selectable size; text is the "WxH" label the picker shows.
     */
    class InfoItem {
        public String text;
        public int width;
        public int height;
    }
    CamResolutionInfo(Context context)
    {
        mContext = context;
        prepare(CameraCharacteristics.LENS_FACING_FRONT);
        prepare(CameraCharacteristics.LENS_FACING_BACK);
    }

    /**
     * Returns the first size in the camera's own listing order that fits within 800x800. For
     * example, 1920x1080, 1280x720 and 800x600 give 800x600. It returns 0x0 for an unknown facing,
     * a null list or no fitting size.
     */
    Size getInitialSize(int facing)
    {
        Size size = new Size(0,0);
        List<InfoItem> list;
        if(Objects.equals(facing, CameraCharacteristics.LENS_FACING_FRONT)) {
            list = mListFront;
        }
        else if(Objects.equals(facing, CameraCharacteristics.LENS_FACING_BACK)) {
            list = mListBack;
        }
        else {
            return size;
        }
        if(list == null) {
            return size;
        }
        for(InfoItem item : list) {
            if(item.width > OptimalWidth || item.height > OptimalHeight)
                continue;
            size = new Size(item.width, item.height);
            break;
        }
        return size;
    }

    private void prepare(int facing)
    {
        CameraManager manager = ((CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE));
        if(manager == null) {
            return;
        }
        Log.d(TAG, "CamResolutions");
        List<InfoItem> sizeItems = new ArrayList<>();
        int cameraID = -1;
        try {
            SparseArray<Integer> numberOfLensFacing = new SparseArray<>();
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facingInfo = characteristics.get(CameraCharacteristics.LENS_FACING);
                if(facingInfo != null){
                    if( facingInfo == CameraCharacteristics.LENS_FACING_FRONT){
                        Integer num = numberOfLensFacing.get(facingInfo) == null ? 0 : numberOfLensFacing.get(facingInfo);
                        numberOfLensFacing.append(facingInfo, ++num);
                    }
                    if( facingInfo == CameraCharacteristics.LENS_FACING_BACK){
                        Integer num = numberOfLensFacing.get(facingInfo) == null ? 0 : numberOfLensFacing.get(facingInfo);
                        numberOfLensFacing.append(facingInfo, ++num);
                    }
                    Log.d(TAG, "cameraId=" + cameraId + " facing=" + facingInfo);
                }
            }

            // Takes the first camera whose facing matches and that has a stream configuration map,
            // collects its SurfaceTexture output sizes, and stops.
            for (String cameraId : manager.getCameraIdList()) {

                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facingInfo = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facingInfo != null && Objects.equals(facingInfo, facing)) {
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                            InfoItem item = new InfoItem();
                            item.text = size.getWidth() + "x" + size.getHeight();
                            item.width = size.getWidth();
                            item.height = size.getHeight();
                            Log.d(TAG, "Adding size: " + item.text);
                            sizeItems.add(item);
                        }
                        // The camera id string is converted to a number for mCamIdFront or
                        // mCamIdBack.
                        cameraID = Integer.parseInt(cameraId);
                        break;
                    }
                }
            }

        }
        catch (CameraAccessException e) {
        }

        // Any facing other than front is stored as back.
        if(facing == CameraCharacteristics.LENS_FACING_FRONT) {
            mListFront = sizeItems;
            mCamIdFront = cameraID;
        }
        else {
            mListBack = sizeItems;
            mCamIdBack = cameraID;
        }
    }
}
