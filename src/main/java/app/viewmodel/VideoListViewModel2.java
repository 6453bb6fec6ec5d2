/*
 * Owns a separate LiveData of videos that holds null until something sets it.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.VideoItem;

import java.util.List;

public class VideoListViewModel2 extends ViewModel {

    public MutableLiveData<List<VideoItem>> videos = new MutableLiveData<>();
}
