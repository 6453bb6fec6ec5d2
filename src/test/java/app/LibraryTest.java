package app;

import static org.junit.Assert.assertEquals;

import com.lorleto.motionplayer.activities.MainActivity;

import org.junit.Test;

import java.util.Arrays;

public class LibraryTest extends AppFixture {

    @Test
    public void startListsStorageWithCount() throws Exception {
        scan(video("Movies/a.mp4", 65000), video("Clips/b.mp4", 5000));
        MainActivity activity = startLibrary();
        assertEquals(Arrays.asList("folder | external-cache | 2"), rows(activity));
    }
}
