/*
 * Holds the storage-permission request code and a helper that asks for external storage write and
 * read together.
 */
package com.quatavex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class Utility {

    public static final int REQUEST_STORAGE_PERMISSION = 1;

    /**
     * Asks at run time (API 23 and up) for the storage permission that the photo cache needs,
     * unless it is already granted.
     */
    public static void askForPermmision(Activity activity) {
        // Only the write permission is checked. Below API 23 nothing is requested, and the answer
        // arrives in the activity's onRequestPermissionsResult with REQUEST_STORAGE_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }
}
