/*
 * Shares AppSettings' queueLive object, so observers of videos follow the queue's posted values.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.VideoItem;
import app.video.store.AppSettings;

import java.util.List;

public class VideoListViewModel extends ViewModel {

    public MutableLiveData<List<VideoItem>> videos = AppSettings.getInstance().queueLive;
}
