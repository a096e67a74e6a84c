/*
 * Launches MainActivity under Robolectric and checks where it routes. With nothing stored it
 * starts IntroActivity and finishes itself. With a stored session but no "pin" extra it starts
 * PinActivity.
 */
package solretec.ve.vepatria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import solretec.ve.vepatria.ui.access.PinActivity;
import solretec.ve.vepatria.vePatria;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutSessionTheLauncherOpensTheIntro() {
        // Confirms that Robolectric built the app's vePatria application class, which the launch
        // routing below runs under.
        assertTrue(RuntimeEnvironment.getApplication() instanceof vePatria);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void savedSessionWithoutPinExtraAsksForThePin() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The token, PIN hash and active user together make a saved session. The launch intent has
        // no "pin" extra, which PinActivity only sets to 1 when it hands back to MainActivity.
        AppUtils.putStringPref(context, "key_token", "t");
        AppUtils.putStringPref(context, "pin_hash", "h");
        AppUtils.putStringPref(context, "user_active", "V12345678");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
