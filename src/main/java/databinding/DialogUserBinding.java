/*
 * Inflates the remove-user dialog's content and keeps its two buttons and its message as fields.
 * The caller places the unattached root into a dialog.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout dialog_user.
 */
public final class DialogUserBinding {
    private final LinearLayout rootView;
    public final Button cancelButton;
    public final Button confirmButton;
    public final TextView removeUserMessage;

    private DialogUserBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.cancelButton = rootView.findViewById(R.id.cancel_button);
        this.confirmButton = rootView.findViewById(R.id.confirm_button);
        this.removeUserMessage = rootView.findViewById(R.id.remove_user_message);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogUserBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the view's layout params come only from where the caller
        // adds it.
        return new DialogUserBinding((LinearLayout) inflater.inflate(R.layout.dialog_user, null, false));
    }
}
