package com.quadania.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Returns true when every permission is already granted (always below API 23). Otherwise it
     * asks the activity for the missing ones under requestCode and returns false; the answer
     * arrives later in the activity's onRequestPermissionsResult.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }

        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}
