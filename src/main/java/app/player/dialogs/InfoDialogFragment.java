/*
 * Shows a read-only properties dialog for one video: name, path, size, duration, width, height and
 * date taken. The list is built once from the VideoItem, plus width, height and rotation read with
 * MediaMetadataRetriever. It is stored in an InfoViewModel, so a recreated dialog reuses it
 * instead of reading the file again. The caller must set video before the dialog is created.
 * onCreate stops without setting a context or view model when storage permission is missing.
 */
package app.player.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropertyAdapter;
import app.model.LabeledValue;
import app.model.VideoItem;
import app.util.PermissionHelper;
import app.util.VideoUtils;
import app.viewmodel.InfoViewModel;

import com.lorleto.motionplayer.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class InfoDialogFragment extends DialogFragment {
    
    /**
     * Holds the properties list across fragment recreation, which makes it the cache checked in
     * onCreateDialog.
     */
    public InfoViewModel viewModel;
    public Context context;
    /**
     * Set by the caller before showing. It is read only when the cache is empty, and its rotated
     * flag is written here.
     */
    public VideoItem video;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PermissionHelper.hasStoragePermission()) {
            // With dialog mode off, the framework does not call onCreateDialog, which would need
            // the context and view model left unset on this path.
            setShowsDialog(false);
            dismiss();
            return;
        }
        
        context = getContext();
        viewModel = new ViewModelProvider(this).get(InfoViewModel.class);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.properties));

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.fragment_info, null);

        // Cache data
        if (viewModel.properties == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.path);

            // Rotation is read in degrees; only 90 and 270 mark the video as rotated.
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Failures on release are ignored because the three values have already been read.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            // The flag is stored on the VideoItem itself, not only used for the list below.
            video.rotated = (rotation == 90 || rotation == 270);

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
            ArrayList<LabeledValue> properties = new ArrayList<>();
            properties.add(new LabeledValue(getString(R.string.name), video.title));
            properties.add(new LabeledValue(getString(R.string.path), video.path));

            // Shows a short human-readable size followed by the exact byte count, grouped for the
            // default locale, for example "(1,500,000 bytes)" in an English locale.
            String sizeStr = Formatter.formatShortFileSize(context, video.size);
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            properties.add(new LabeledValue(getString(R.string.size), sizeStr + " (" + nf.format(video.size) + " bytes)"));
            properties.add(new LabeledValue(getString(R.string.duration), VideoUtils.formatDuration(video.duration)));

            // Swap width and height for rotated videos
            if (video.rotated) {
                // For example, a 1920 by 1080 stream with rotation 90 is listed as width 1080 and
                // height 1920.
                properties.add(new LabeledValue(getString(R.string.width), String.valueOf(h)));
                properties.add(new LabeledValue(getString(R.string.height), String.valueOf(w)));
            } else {
                properties.add(new LabeledValue(getString(R.string.width), String.valueOf(w)));
                properties.add(new LabeledValue(getString(R.string.height), String.valueOf(h)));
            }
            // dateTaken is treated as epoch milliseconds and shown in the device's default time
            // zone and locale.
            calendar.setTimeInMillis(video.dateTaken);
            properties.add(new LabeledValue(getString(R.string.date_taken), dateFormat.format(calendar.getTime())));
            viewModel.properties = properties;
        }


        // A freshly built list always holds seven entries. Only a list placed in the view model
        // some other way can reach the error message.
        if (viewModel.properties.size() < 1) {
            builder.setMessage(getString(R.string.could_not_load_video_properties));
        } else {
            RecyclerView recyclerView = view.findViewById(R.id.fragment_info_recycler_view);
            recyclerView.setAdapter(new PropertyAdapter(viewModel.properties));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            builder.setView(view);
        }
        // OK only dismisses; nothing is written back.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return builder.create();
    }

}
