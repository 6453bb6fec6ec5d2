/*
 * Lists hidden folder paths and lets the user unhide one by tapping its close icon. The tap
 * removes the path from the store's hidden-folder collection, passes the collection back to the
 * store and reloads the queue. This adapter's own paths list is not changed here, so the row
 * disappears only once paths is replaced and the adapter is notified.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;

import app.util.VideoUtils;

import java.util.ArrayList;
import java.util.List;

public class HiddenFolderAdapter extends RecyclerView.Adapter {

    public Context context;

    public List<String> paths = new ArrayList<>();


    public HiddenFolderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_hidden_folder, parent, false);
        return new HiddenFolderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final HiddenFolderHolder holder = (HiddenFolderHolder) viewHolder;
        final String path = paths.get(position);
        holder.pathText.setText(path);
    }

    @Override
    public int getItemCount() {
        return paths != null ? paths.size() : 0;
    }


    public class HiddenFolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView pathText;

        public HiddenFolderHolder(View view) {
            super(view);
            pathText = view.findViewById(R.id.view_holder_hidden_folder_text_view);
            // Only the close icon gets a listener; tapping the rest of the row does nothing.
            final ImageView closeImageView = view.findViewById(R.id.view_holder_hidden_folder_image_view);
            closeImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            final String path = paths.get(getAdapterPosition());

            // A path no longer in the store is ignored, so a repeated tap produces no second
            // Toast.
            if (VideoUtils.store.hiddenFolders.getValue().contains(path)) {
                // The collection is changed in place, then the same collection is passed to
                // setHiddenFolders, and loadQueue runs only after that.
                VideoUtils.store.hiddenFolders.getValue().remove(path);
                VideoUtils.store.setHiddenFolders(VideoUtils.store.hiddenFolders.getValue());
                VideoUtils.store.loadQueue();
                Toast.makeText(App.instance, context.getString(R.string.path) + " '" + path + "' " + context.getString(R.string.removed_from_hidden_folders), Toast.LENGTH_SHORT).show();
            }

        }

    }

}
