/*
 * Lists the entries of a directory for a DirectoryPickerDialog and reports a chosen path back to
 * the fragment that opened the picker. setItems diffs new entries against the shown ones. Tapping
 * a row that is an existing directory asks the dialog to load it; tapping anything else returns
 * that path and closes the picker. The folder icon returns the directory itself and keeps the
 * picker open; it is hidden when pickerTag is R.id.fragment_captions.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.diff.DirectoryDiffCallback;
import app.player.dialogs.DirectoryPickerDialog;
import app.model.StorageVolume;

import com.lorleto.motionplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter {

    public int fragmentId = -1;

    public List<StorageVolume> items = new ArrayList<>();

    public DirectoryPickerDialog dialog;

    public Fragment fragment;


    /**
     * The target fragment and picker tag are captured once, so both must be set on the dialog
     * before this adapter is built.
     */
    public DirectoryAdapter(final DirectoryPickerDialog dialog) {
        this.dialog = dialog;
        this.fragment = dialog.getTargetFragment();
        this.fragmentId = dialog.pickerTag;
    }

    public void setItems(List<StorageVolume> volumes) {
        // The diff reads the current items, so it has to be computed before the list is cleared.
        // items stays the same list instance and is refilled.
        final DirectoryDiffCallback diffCallback = new DirectoryDiffCallback(items, volumes);
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
        items.clear();
        items.addAll(volumes);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_directory, parent, false);
        return new DirectoryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DirectoryHolder holder = (DirectoryHolder) viewHolder;
        final StorageVolume volume = items.get(position);
        holder.titleText.setText(volume.name);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    // Hands the chosen path back to the target fragment
    public static void finishWithResult(final DirectoryAdapter adapter, final StorageVolume volume, boolean finish) {
        // The result is delivered by calling the target fragment's onActivityResult directly, with
        // the dialog's target request code (1 when opened from the captions list), RESULT_OK, and
        // the path under "KEY_VIDEO_PATH".
        final Intent intent = new Intent();
        intent.putExtra("KEY_VIDEO_PATH", volume.path);

        Fragment fragment = adapter.fragment;

        // With no target fragment, nothing is sent and the dialog stays open even when finish is
        // true.
        if (fragment != null) {
            fragment.onActivityResult(adapter.dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
            if (finish) {
                adapter.dialog.dismiss();
            }
        }
    }


    public class DirectoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView iconView;

        public TextView titleText;


        public DirectoryHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.view_holder_directory_text_view);
            iconView = view.findViewById(R.id.view_holder_directory_image_view);

            // The row and the icon get fixed ids so onClick can tell which of the two was tapped.
            view.setId(R.id.view);
            view.setOnClickListener(this);

            // In captions mode the icon is hidden and never gets a listener, so only whole-row
            // taps happen there.
            if (fragmentId == R.id.fragment_captions) {
                iconView.setVisibility(View.GONE);
            } else {
                iconView.setId(R.id.view_holder_directory_image_view);
                iconView.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View view) {

            boolean finish = false;

            final StorageVolume volume = items.get(getAdapterPosition());
            final File file = new File(volume.path);

            switch (view.getId()) {

                case R.id.view:
                    // Anything that is not an existing directory, including a path that no longer
                    // exists, is returned as the result.
                    if (file.exists() && file.isDirectory()) {
                        dialog.loadDirectory(volume.path);
                    } else {
                        finish = true;
                        finishWithResult(DirectoryAdapter.this, volume, finish);
                    }
                    break;

                case R.id.view_holder_directory_image_view:
                    if (file.exists() && file.isDirectory()) {
                        // finish is still false here, so the directory is returned but the picker
                        // is not dismissed. Files are ignored on this branch.
                        finishWithResult(DirectoryAdapter.this, volume, finish);
                    }
                    break;

            }

        }

    }

}
