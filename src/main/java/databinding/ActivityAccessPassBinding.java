/*
 * Wraps a view tree that already exists, unlike the other bindings. There is no inflate, so the
 * caller inflates or sets the layout first and passes its root to bind.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout access_pass_activity.
 */
public final class ActivityAccessPassBinding {
    private final LinearLayout rootView;
    public final Button closeButton;
    public final Button loginButton;
    public final EditText passwordField;
    public final ProgressBar progressBar;
    public final TextView versionLabel;

    private ActivityAccessPassBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.loginButton = rootView.findViewById(R.id.login_button);
        this.passwordField = rootView.findViewById(R.id.password_field);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.versionLabel = rootView.findViewById(R.id.version_label);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The view passed must be that layout's LinearLayout root, or the cast fails. A subtree
     * without these ids yields null fields.
     */
    public static ActivityAccessPassBinding bind(View rootView) {
        return new ActivityAccessPassBinding((LinearLayout) rootView);
    }
}
