package app.util;

import android.content.Context;

/**
 * Object that MainActivity adds to the portal's WebView as "Android".
 */
public class AndroidJsInterface {
    private final Context context;

    public AndroidJsInterface(Context context) {
        this.context = context;
    }
}
