/*
 * Answers binds in two ways: media browser clients, recognised by the SERVICE_INTERFACE action,
 * get the MediaBrowserServiceCompat binder, while any other intent gets a LocalBinder whose
 * getService returns this instance directly.
 */
package com.lorleto.motionplayer;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the player's media session token; the player binds to it directly, media browsers get an
 * empty root.
 */
public class VideoService extends MediaBrowserServiceCompat {

    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public VideoService getService() {
            return VideoService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets the same root, so browser connections are accepted.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The root never has children; the list sent is always empty.
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }
}
