/*
 * Shows the app preferences from an XML resource and copies two mode choices into AppSettings.
 * onCreate makes the hidden-folders entry open HiddenFoldersActivity and keeps its summary matched
 * to the folder count from HiddenFoldersViewModel. It also registers this fragment on the
 * package's default-named preferences file, and onDestroy unregisters it using the same name.
 * onSharedPreferenceChanged maps the stored resume and finish mode strings onto settings, with a
 * fallback for unknown values.
 */
package app.player.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.video.store.AppSettings;
import app.util.VideoUtils;
import app.viewmodel.HiddenFoldersViewModel;

import com.lorleto.motionplayer.activities.HiddenFoldersActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    public Context context;
    public AppSettings settings = AppSettings.getInstance();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(com.lorleto.motionplayer.R.xml.preferences, rootKey);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();

        // This works because PreferenceFragmentCompat's onCreate has already run
        // onCreatePreferences; a key absent from the XML yields null, which the checks below
        // handle.
        final Preference hiddenFoldersPref = findPreference("hidden_folders");

        if (hiddenFoldersPref != null) {
            hiddenFoldersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent hiddenFoldersIntent = new Intent(context, HiddenFoldersActivity.class);

                    // Navigating to new Activity on top of current/previous one
                    startActivity(hiddenFoldersIntent);

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        HiddenFoldersViewModel viewModel = new ViewModelProvider(this).get(HiddenFoldersViewModel.class);
        // Observing with the fragment itself as owner keeps the summary updated for as long as the
        // fragment exists, not only while it has a view.
        viewModel.hiddenFolders.observe(this, new Observer<List<?>>() {
            @Override
            public void onChanged(List<?> folders) {

                if (hiddenFoldersPref != null) {
                    // The summary is the count, the hidden label, then whatever pluralize returns
                    // from the count and the singular and plural words; for example, with 3
                    // folders the text begins "3 ".
                    hiddenFoldersPref.setSummary(folders.size() + " " + getString(com.lorleto.motionplayer.R.string.hidden) + " " +
                            VideoUtils.pluralize(folders.size(),
                            getString(com.lorleto.motionplayer.R.string.folder_lowercase),
                            getString(com.lorleto.motionplayer.R.string.folders_lowercase)));
                }

            }
        });


        // The file name must match the one in onDestroy so that the same listener is removed
        // there.
        context.getSharedPreferences(context.getPackageName() + "_" + "preferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        context.getSharedPreferences(context.getPackageName() + "_" + "preferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys are copied into settings; changes to any other key are ignored.
        if (key.equals("SHARED_PREFERENCE_RESUME_MODE")) {
            // The empty default sends a missing value to the default branch.
            String value = sharedPreferences.getString(key, "");

            switch (value) {
                case "RESUME_MODE_RESUME":
                    settings.setResumeMode("RESUME_MODE_RESUME");
                    break;
                case "RESUME_MODE_RESET":
                    settings.setResumeMode("RESUME_MODE_RESET");
                    break;
                // Any other value, including the empty default, becomes RESUME_MODE_ASK.
                default:
                    settings.setResumeMode("RESUME_MODE_ASK");
                    break;
            }
        } else if (key.equals("SHARED_PREFERENCE_FINISH_MODE")) {
            String value = sharedPreferences.getString(key, "");

            switch (value) {
                case "FINISH_MODE_CONTINUE":
                    settings.setFinishMode("FINISH_MODE_CONTINUE");
                    break;
                // Anything other than FINISH_MODE_CONTINUE, including an empty value, becomes
                // FINISH_MODE_STOP.
                default:
                    settings.setFinishMode("FINISH_MODE_STOP");
                    break;
            }
        }
    }
}
