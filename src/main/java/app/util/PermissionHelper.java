/*
 * Checks and requests WRITE_EXTERNAL_STORAGE. The check uses App.instance, while the request needs
 * the given context to be an Activity and uses request code 0, which
 * VideoUtils.isPermissionGranted expects.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorleto.motionplayer.App;

public class PermissionHelper {

    public static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(App.instance,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Context context) {
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }

}
