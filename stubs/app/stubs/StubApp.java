// Stands in for the app start on a device: the device's media store is there before the app
// starts, so this Application registers MediaStoreProvider (authority "media") for Robolectric.
package app.stubs;

import com.lorleto.motionplayer.App;

import org.robolectric.Robolectric;

public class StubApp extends App {

    @Override
    public void onCreate() {
        // Registered before the app's own start, so nothing the app does at start misses it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        // AsyncTasks are counted from execute() on, so Device.settle waits for each one.
        Device.countAsyncTasks();
        super.onCreate();
    }
}
