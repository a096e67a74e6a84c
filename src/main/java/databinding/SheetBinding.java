/*
 * Holds the account sheet's views: a header with a toggle, the active-user label, an add button,
 * and three fixed rows, each with a text and a remove button. It has no inflate; MainBinding finds
 * the included root and passes it to bind.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solretec.ve.vepatria.R;

/**
 * View binding of layout sheet, included in main under the id sheet (which replaces the root's id).
 */
public final class SheetBinding {
    private final RelativeLayout rootView;
    public final TextView activeUserText;
    public final Button addUserButton;
    public final Button removeUserOneButton;
    public final Button removeUserThreeButton;
    public final Button removeUserTwoButton;
    public final RelativeLayout sheetContainer;
    public final LinearLayout sheetHeader;
    public final Button sheetToggle;
    public final LinearLayout userOneRow;
    public final TextView userOneText;
    public final LinearLayout userThreeRow;
    public final TextView userThreeText;
    public final LinearLayout userTwoRow;
    public final TextView userTwoText;

    private SheetBinding(RelativeLayout rootView) {
        this.rootView = rootView;
        this.activeUserText = rootView.findViewById(R.id.active_user_text);
        this.addUserButton = rootView.findViewById(R.id.add_user_button);
        this.removeUserOneButton = rootView.findViewById(R.id.remove_user_one_button);
        this.removeUserThreeButton = rootView.findViewById(R.id.remove_user_three_button);
        this.removeUserTwoButton = rootView.findViewById(R.id.remove_user_two_button);
        // The container is the root itself. The include's id replaced the root's own id, so a
        // lookup by the container's original id would find nothing.
        this.sheetContainer = rootView;
        this.sheetHeader = rootView.findViewById(R.id.sheet_header);
        this.sheetToggle = rootView.findViewById(R.id.sheet_toggle);
        this.userOneRow = rootView.findViewById(R.id.user_one_row);
        this.userOneText = rootView.findViewById(R.id.user_one_text);
        this.userThreeRow = rootView.findViewById(R.id.user_three_row);
        this.userThreeText = rootView.findViewById(R.id.user_three_text);
        this.userTwoRow = rootView.findViewById(R.id.user_two_row);
        this.userTwoText = rootView.findViewById(R.id.user_two_text);
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static SheetBinding bind(View rootView) {
        // The view must be the RelativeLayout root of the included layout; any other view fails
        // the cast.
        return new SheetBinding((RelativeLayout) rootView);
    }
}
