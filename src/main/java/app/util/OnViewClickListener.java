/*
 * Lets subclasses handle clicks by implementing onViewClick, which onClick calls with the same
 * view and nothing added.
 */
package app.util;

import android.view.View;

/**
 * Click listener that hands each click on to {@link #onViewClick(View)}.
 */
public abstract class OnViewClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
