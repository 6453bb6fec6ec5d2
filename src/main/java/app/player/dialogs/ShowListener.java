/*
 * Attaches the rename ClickListener to the positive button once the rename dialog is showing, and
 * holds the fragment, dialog, parent folder and original base name that the handler reads.
 */
package app.player.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.io.File;

public class ShowListener implements DialogInterface.OnShowListener {
    public final RenameDialogFragment fragment;
    public final AlertDialog dialog;
    public final File parentFile;
    public final String baseName;
    
    public ShowListener(RenameDialogFragment fragment, AlertDialog dialog, File parentFile, String baseName) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.parentFile = parentFile;
        this.baseName = baseName;
    }
    
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button can be fetched only after show. Setting the listener here replaces the
        // dialog's default handler, which would dismiss the dialog on every click.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new ClickListener(this));
    }
}
