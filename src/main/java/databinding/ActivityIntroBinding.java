/*
 * Inflates the intro layout, keeps its button, title and version views as fields, and exposes the
 * unattached root for setContentView.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout activity_intro.
 */
public final class ActivityIntroBinding {
    private final LinearLayout rootView;
    public final Button button;
    public final TextView titleText;
    public final TextView versionText;

    private ActivityIntroBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.button = rootView.findViewById(R.id.button);
        this.titleText = rootView.findViewById(R.id.title_text);
        this.versionText = rootView.findViewById(R.id.version_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityIntroBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root is attached only when the caller adds it.
        return new ActivityIntroBinding((LinearLayout) inflater.inflate(R.layout.activity_intro, null, false));
    }
}
