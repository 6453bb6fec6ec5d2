/*
 * Keeps a list of storage volumes, empty at first, across configuration changes.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.StorageVolume;

import java.util.ArrayList;
import java.util.List;

public class CaptionViewModel extends ViewModel {

    public List<StorageVolume> captions = new ArrayList<>();
}
