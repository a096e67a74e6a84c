/*
 * Checks the intro screen: the version label, the title's text size, and that its button starts
 * AccessActivity for a result. The screen finishes only on RESULT_OK.
 */
package solretec.ve.vepatria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.ui.access.AccessActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void showsTheVersionAndOpensTheIdScreenForAResult() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The label is the word Versión followed by the app's version name.
        assertEquals("Versión 1.0", ((TextView) activity.findViewById(R.id.version_text)).getText().toString());
        assertEquals(5f, ((TextView) activity.findViewById(R.id.title_text)).getTextSize(), 0.01f);

        activity.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccessActivity.class.getName(), started.intent.getComponent().getClassName());
        // A canceled result must leave the intro open; only RESULT_OK finishes it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
