/*
 * Bridge object with no state: the constructor keeps nothing of the context, and no member is
 * exposed.
 */
package app.util;

import android.content.Context;

/**
 * Object that MainActivity adds to the portal's WebView as "Android"; the page calls no member of
 * it yet.
 */
public class AndroidJsInterface {

    public AndroidJsInterface(Context context) {
    }
}
