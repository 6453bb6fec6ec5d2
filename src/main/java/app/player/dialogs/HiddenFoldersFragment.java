/*
 * Shows the sorted list of hidden folders and lets the user add one through DirectoryPickerDialog.
 * The view model's hiddenFolders live data drives the list: each change is sorted, diffed against
 * the adapter's paths and copied into them, and the warning text is updated. The floating button
 * opens the picker in hidden-folder mode with this fragment as target and request code 1, or asks
 * for storage permission. The picker's result comes back through onActivityResult, which passes
 * the folder to VideoUtils.addHiddenFolder.
 */
package app.player.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.HiddenFolderAdapter;
import app.ui.diff.StringDiffCallback;
import app.util.CaseInsensitiveComparator;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.HiddenFoldersViewModel;

import java.util.Collections;
import java.util.List;

public class HiddenFoldersFragment extends Fragment {

    public Context context;
    public TextView warningView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater cloneInflater = LayoutInflater.from(this.context);
        View view = cloneInflater.inflate(R.layout.fragment_hidden_folders, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.icon_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity)HiddenFoldersFragment.this.context).finish();
            }
        });

        final HiddenFolderAdapter hiddenFolderAdapter = new HiddenFolderAdapter(this.context);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_hidden_folders_recycler_view);

        recyclerView.setHasFixedSize(true);
        // With no item animator, diff updates apply without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setAdapter(hiddenFolderAdapter);

        this.warningView = view.findViewById(R.id.text_view_warning);

        FloatingActionButton floatingActionButton = view.findViewById(R.id.fragment_hidden_folders_floating_action_button);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionHelper.hasStoragePermission()) {
                    // The cast needs an AppCompatActivity context.
                    FragmentActivity activity = (AppCompatActivity)HiddenFoldersFragment.this.context;
                    DirectoryPickerDialog directorySelectorDialog = new DirectoryPickerDialog();

                    // Set before show, because the picker's onCreateDialog reads it to choose its
                    // buttons and filter.
                    directorySelectorDialog.pickerTag = R.id.fragment_hidden_folders;
                    // Request code 1 must match the check in onActivityResult.
                    directorySelectorDialog.setTargetFragment(HiddenFoldersFragment.this, 1);
                    directorySelectorDialog.show(activity.getSupportFragmentManager(), "FRAGMENT_DIRECTORIES_DIALOG");
                } else {
                    PermissionHelper.requestStoragePermission(HiddenFoldersFragment.this.context);
                }
            }
        });

        // Scoped to this fragment; the observer below is bound to the fragment's lifecycle, not to
        // the view's.
        HiddenFoldersViewModel viewModel = new ViewModelProvider(this).get(HiddenFoldersViewModel.class);
        Observer<List<String>> hiddenFoldersObserver = new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> foldersList) {

                // Collections.sort reorders the list handed in by the live data itself.
                Collections.sort(foldersList, new CaseInsensitiveComparator());
                // The diff must run against the adapter's current paths before they are replaced,
                // and StringDiffCallback copies both lists, so clearing paths afterwards does not
                // disturb it.
                DiffUtil.calculateDiff(new StringDiffCallback(hiddenFolderAdapter.paths, foldersList)).dispatchUpdatesTo(hiddenFolderAdapter);
                hiddenFolderAdapter.paths.clear();
                hiddenFolderAdapter.paths.addAll(foldersList);

                // Passes the folder count, the warning view and the no-folders text to
                // VideoUtils.updateEmptyView.
                VideoUtils.updateEmptyView(context, foldersList.size(), warningView, getString(R.string.no_hidden_folders_to_show));
            }
        };

        viewModel.hiddenFolders.observe(this, hiddenFoldersObserver);

        VideoUtils.updatePermissionView(this.context, this.warningView);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing intent shows no toast at all.
        if (data == null) {
            return;
        }

        String folderPath = data.getStringExtra("KEY_VIDEO_PATH");

        // Any other request code or result shows the failure toast; a missing extra appears there
        // as 'null' through string concatenation.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            VideoUtils.addHiddenFolder(this.context, folderPath);

            // The toast uses the application instance rather than this fragment's context.
            Toast.makeText(App.instance, getString(R.string.folder) + " '" + folderPath + "' " + getString(R.string.hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.instance, getString(R.string.folder) + " '" + folderPath + "' " + getString(R.string.could_not_be_hidden), Toast.LENGTH_SHORT).show();
        }
    }
}
