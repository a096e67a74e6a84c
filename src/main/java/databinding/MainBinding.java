/*
 * Binds the portal screen: a web view inside a swipe-refresh container, an error text, an overlay
 * view and the included bottom sheet. The sheet gets its own SheetBinding, so its many views stay
 * grouped under one field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import solretec.ve.vepatria.R;

/**
 * View binding of layout main, with the included sheet layout.
 */
public final class MainBinding {
    private final CoordinatorLayout rootView;
    public final TextView errorText;
    public final SheetBinding sheet;
    public final View sheetOverlay;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView webView;

    private MainBinding(CoordinatorLayout rootView) {
        this.rootView = rootView;
        this.errorText = rootView.findViewById(R.id.error_text);
        // Inside main, the sheet's root carries the include tag's id, sheet. So the root is found
        // by that id and bound as a whole.
        this.sheet = SheetBinding.bind(rootView.findViewById(R.id.sheet));
        this.sheetOverlay = rootView.findViewById(R.id.sheet_overlay);
        this.swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        this.webView = rootView.findViewById(R.id.web_view);
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        return new MainBinding((CoordinatorLayout) inflater.inflate(R.layout.main, null, false));
    }
}
