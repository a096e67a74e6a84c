/*
 * Holds the views of the layout with an image, a description and a continue button as final
 * fields, all found once at construction. inflate creates the tree, and getRoot hands it to
 * whoever shows it.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout activity_access_img.
 */
public final class ActivityAccessImgBinding {
    private final LinearLayout rootView;
    public final Button backButton;
    public final Button continueButton;
    public final TextView descriptionText;
    public final ImageView imageView;
    public final ProgressBar progressBar;
    public final TextView versionText;

    /**
     * Fields are filled in one pass over the root. An id absent from the layout leaves its field
     * null rather than failing here.
     */
    private ActivityAccessImgBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        this.continueButton = rootView.findViewById(R.id.continue_button);
        this.descriptionText = rootView.findViewById(R.id.description_text);
        this.imageView = rootView.findViewById(R.id.image_view);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.versionText = rootView.findViewById(R.id.version_text);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAccessImgBinding inflate(LayoutInflater inflater) {
        // The null parent means the root gets no layout params from a container until it is
        // attached. A root other than a LinearLayout throws ClassCastException.
        return new ActivityAccessImgBinding((LinearLayout) inflater.inflate(R.layout.activity_access_img, null, false));
    }
}
