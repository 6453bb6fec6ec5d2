/*
 * Reloads all videos and the queue whenever a change notification with a Uri arrives and storage
 * permission is granted; that reload then refreshes the folder listing.
 */
package app.video.store;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.util.PermissionHelper;

public class VideoObserver extends ContentObserver {
    
    public AppSettings controller;

    public VideoObserver(Handler handler) {
        super(handler);
        // Tied to the shared AppSettings when it is constructed.
        this.controller = AppSettings.getInstance();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        if (PermissionHelper.hasStoragePermission()) {
            this.controller.loadQueue();
        }
    }
}
