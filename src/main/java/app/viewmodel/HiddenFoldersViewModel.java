/*
 * Exposes the AppSettings singleton's own hiddenFolders LiveData, so observers here see every
 * value posted there.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.video.store.AppSettings;

import java.util.List;

public class HiddenFoldersViewModel extends ViewModel {

    public MutableLiveData<List<String>> hiddenFolders = AppSettings.getInstance().hiddenFolders;
}
