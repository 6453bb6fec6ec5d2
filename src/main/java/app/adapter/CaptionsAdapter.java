/*
 * Shows subtitle choices inside the captions dialog and acts on the one tapped. Each
 * StorageVolume's path is either one of three option keys or a subtitle file path. onClick
 * switches on that path to do one of four things: open a directory picker aimed back at the
 * dialog, turn subtitles off, clear the current video's saved subtitle, or select the file. Every
 * change goes to captionsDialog.playerFragment, and the dialog is dismissed after each tap.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.player.dialogs.CaptionsDialogFragment;
import app.player.dialogs.DirectoryPickerDialog;
import app.player.dialogs.VideoPlayerFragment;
import app.model.StorageVolume;

import com.lorleto.motionplayer.App;
import com.lorleto.motionplayer.R;

import java.util.ArrayList;
import java.util.List;

public class CaptionsAdapter extends RecyclerView.Adapter {

    /**
     * These option keys are compared against StorageVolume.path in onClick; any path that matches
     * none of them is loaded as a subtitle file.
     */
    private static final String CAPTION_OPTION_CLEAR = "CAPTION_OPTION_CLEAR";

    private static final String CAPTION_OPTION_OFF = "CAPTION_OPTION_OFF";

    private static final String CAPTION_OPTION_SELECT = "CAPTION_OPTION_SELECT";


    public CaptionsDialogFragment captionsDialog;

    public Context context;

    public List<StorageVolume> captions;


    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter. The
     * context is read only once, here, so the dialog must already be attached for the Toasts and
     * the activity cast in onClick to work.
     */
    public CaptionsAdapter(final CaptionsDialogFragment captionsDialog, List<StorageVolume> captions) {
        this.captionsDialog = captionsDialog;
        this.captions = new ArrayList<>(captions);
        this.context = captionsDialog.getContext();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_caption, parent, false);
        return new CaptionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final CaptionHolder holder = (CaptionHolder) viewHolder;
        final StorageVolume caption = captions.get(position);
        holder.captionText.setText(caption.name);
    }

    @Override
    public int getItemCount() {
        return captions != null ? captions.size() : 0;
    }


    public class CaptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView captionText;

        public CaptionHolder(View view) {
            super(view);
            this.captionText = view.findViewById(R.id.view_holder_caption_text_view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // caption.path must not be null, because a switch on a null String throws
            // NullPointerException.
            final StorageVolume caption = captions.get(getAdapterPosition());

            switch (caption.path) {

                case CAPTION_OPTION_SELECT:
                    // The context must be an AppCompatActivity, or this cast throws.
                    final AppCompatActivity activity = (AppCompatActivity) context;
                    final DirectoryPickerDialog dialog = new DirectoryPickerDialog();
                    // Tagging the picker with R.id.fragment_captions makes its rows hide the
                    // folder icon. Request code 1 is the code the picker sends back to
                    // captionsDialog along with the chosen path.
                    dialog.pickerTag = R.id.fragment_captions;
                    dialog.setTargetFragment(captionsDialog, 1);
                    dialog.show(activity.getSupportFragmentManager(), "FRAGMENT_CAPTIONS_DIALOG");
                    break;

                case CAPTION_OPTION_OFF:
                    // Passing null stops the current subtitles but leaves the video's saved
                    // subtitle fields alone, unlike the clear option below.
                    captionsDialog.playerFragment.setSubtitlePath(null);
                    Toast.makeText(App.instance, context.getString(R.string.subtitles_turned_off), Toast.LENGTH_SHORT).show();
                    break;

                case CAPTION_OPTION_CLEAR:
                    final VideoPlayerFragment playerFragment = captionsDialog.playerFragment;
                    playerFragment.setSubtitlePath(null);
                    // The current video's subtitlePath and subtitleOn are reset and saved before
                    // loadCaptionOptions runs.
                    playerFragment.currentVideo.subtitlePath = null;
                    playerFragment.currentVideo.subtitleOn = 0;
                    playerFragment.saveVideoState(playerFragment.currentVideo);
                    playerFragment.loadCaptionOptions();
                    Toast.makeText(App.instance, context.getString(R.string.subtitles_cleared), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    // The Toast text is built from the subtitles string, then the path in single
                    // quotes, then the selected string.
                    captionsDialog.playerFragment.setSubtitlePath(caption.path);
                    Toast.makeText(App.instance, context.getString(R.string.subtitles) + " " + "'" + caption.path + "'" + " " + context.getString(R.string.selected), Toast.LENGTH_SHORT).show();
                    break;
            }

            // This runs after every branch, so each tap closes the captions dialog, including the
            // tap that opens the picker.
            captionsDialog.dismiss();

        }

    }

}
