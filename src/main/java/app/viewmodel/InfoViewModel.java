package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.model.LabeledValue;

import java.util.List;

/**
 * Outlives configuration changes, so a rebuilt dialog reuses the list.
 */
public class InfoViewModel extends ViewModel {

    /**
     * Null until the dialog first builds the list.
     */
    public List<LabeledValue> properties;
}
