/*
 * Gives typed access to the views of the chime_init_dialog layout. The constructor looks each one
 * up once by id on the root, and the public final fields keep them for the dialog. inflate always
 * inflates without attaching, so the parent's layout params still apply, and then adds the root
 * itself when attachToParent is true. Both paths end in bind.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.chime.widget.ChimeEditText;

/** The view binding of layout/chime_init_dialog.xml, as view binding generates it. */
public final class ChimeInitDialogBinding {

    private final FrameLayout rootView;
    public final Button chimeInitializationEditButton;
    public final Button chimeInitializationRetryButton;
    public final LinearLayout editAccountView;
    public final LinearLayout initAccountDialogContent;
    public final ImageView initAccountImage;
    public final TextView initAccountMessage;
    /**
     * The custom edit view; its inner EditText is its first child.
     */
    public final ChimeEditText initAccountNameEdit;
    public final ProgressBar initAccountProgress;
    public final LinearLayout initAccountView;

    /**
     * Each lookup searches the whole tree under the root, so views nested inside the LinearLayouts
     * are found too.
     */
    private ChimeInitDialogBinding(FrameLayout rootView) {
        this.rootView = rootView;
        chimeInitializationEditButton = rootView.findViewById(R.id.chime_initialization_edit_button);
        chimeInitializationRetryButton = rootView.findViewById(R.id.chime_initialization_retry_button);
        editAccountView = rootView.findViewById(R.id.edit_account_view);
        initAccountDialogContent = rootView.findViewById(R.id.init_account_dialog_content);
        initAccountImage = rootView.findViewById(R.id.init_account_image);
        initAccountMessage = rootView.findViewById(R.id.init_account_message);
        initAccountNameEdit = rootView.findViewById(R.id.init_account_name_edit);
        initAccountProgress = rootView.findViewById(R.id.init_account_progress);
        initAccountView = rootView.findViewById(R.id.init_account_view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ChimeInitDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.chime_init_dialog, parent, false);
        if (attachToParent) {
            // attachToParent needs a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ChimeInitDialogBinding bind(View rootView) {
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
        return new ChimeInitDialogBinding((FrameLayout) rootView);
    }
}
