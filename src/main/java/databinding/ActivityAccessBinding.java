/*
 * Looks up each view of the inflated layout once, so callers use final fields instead of calling
 * findViewById. The activity calls inflate and then attaches getRoot itself. A view whose id is
 * missing from the layout stays null rather than failing here.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout activity_access.
 */
public final class ActivityAccessBinding {
    private final LinearLayout rootView;
    public final Button backButton;
    public final TextView helpText;
    public final ProgressBar progressBar;
    public final TextView registerText;
    public final Button submitButton;
    public final EditText userInput;
    public final TextView versionText;

    /**
     * Each lookup searches the whole tree under the root, so ids only need to be unique within
     * this layout.
     */
    private ActivityAccessBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        this.helpText = rootView.findViewById(R.id.help_text);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.registerText = rootView.findViewById(R.id.register_text);
        this.submitButton = rootView.findViewById(R.id.submit_button);
        this.userInput = rootView.findViewById(R.id.user_input);
        this.versionText = rootView.findViewById(R.id.version_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAccessBinding inflate(LayoutInflater inflater) {
        // Inflating without a parent leaves the root unattached, so the caller must attach it, for
        // example with setContentView(getRoot()). The cast fails if the layout's root is not a
        // LinearLayout.
        return new ActivityAccessBinding((LinearLayout) inflater.inflate(R.layout.activity_access, null, false));
    }
}
