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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.o.y;
import b.s.e.n;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.adapter.HiddenFolderAdapter;
import app.ui.diff.StringDiffCallback;
import app.util.CaseInsensitiveComparator;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.HiddenFoldersViewModel;

import java.util.Collections;
import java.util.List;

/**
 * Lists hidden folders and lets the user add one through DirectoryPickerDialog.
 */
public class HiddenFoldersFragment extends Fragment {

    public Context context;
    public TextView warningView;

    @Override
    public void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);

        this.context = this.m();
    }

    @Override
    public View O(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        recyclerView.setItemAnimator(null);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        recyclerView.setAdapter(hiddenFolderAdapter);

        this.warningView = view.findViewById(R.id.text_view_warning);

        FloatingActionButton floatingActionButton = (FloatingActionButton) view.findViewById(R.id.fragment_hidden_folders_floating_action_button);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionHelper.hasStoragePermission()) {
                    b.m.d.e activity = (b.b.k.j)HiddenFoldersFragment.this.context;
                    DirectoryPickerDialog directorySelectorDialog = new DirectoryPickerDialog();

                    directorySelectorDialog.pickerTag = R.id.fragment_hidden_folders;
                    // Request code 1 must match the check in G.
                    directorySelectorDialog.u0(HiddenFoldersFragment.this, 1);
                    directorySelectorDialog.z0(activity.n(), "FRAGMENT_DIRECTORIES_DIALOG");
                } else {
                    PermissionHelper.requestStoragePermission(HiddenFoldersFragment.this.context);
                }
            }
        });

        HiddenFoldersViewModel viewModel = new y(this).a(HiddenFoldersViewModel.class);
        b.o.q hiddenFoldersObserver = new b.o.q() {
            @Override
            public void a(Object o) {
                List<String> foldersList = (List<String>) o;

                Collections.sort(foldersList, new CaseInsensitiveComparator());
                // The diff is computed against the adapter's current list before that list is
                // replaced; the order matters.
                n.a(new StringDiffCallback(hiddenFolderAdapter.folders, foldersList)).a(hiddenFolderAdapter);
                hiddenFolderAdapter.folders.clear();
                hiddenFolderAdapter.folders.addAll(foldersList);

                // Shows the empty message when the list has no folders.
                VideoUtils.updateEmptyView(context, foldersList.size(), warningView, x(R.string.no_hidden_folders_to_show));
            }
        };

        viewModel.hiddenFolders.e(this, hiddenFoldersObserver);

        VideoUtils.updatePermissionView(this.context, this.warningView);

        return view;
    }

    @Override
    public void G(int requestCode, int resultCode, Intent data) {
        // A result without data shows no message at all.
        if (data == null) {
            return;
        }

        String videoPath = data.getStringExtra("KEY_VIDEO_PATH");

        // -1 equals Activity.RESULT_OK.
        if (requestCode == 1 && resultCode == -1) {
            VideoUtils.addHiddenFolder(this.context, videoPath);

            Toast.makeText(App.instance, x(R.string.folder) + " '" + videoPath + "' " + x(R.string.hidden), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(App.instance, x(R.string.folder) + " '" + videoPath + "' " + x(R.string.could_not_be_hidden), Toast.LENGTH_SHORT).show();
        }
    }
}
