/*
 * Runs AccessPassActivity, the password step, for ID V12345678, with add_user chosen per test. The
 * right password stores a token and starts PinActivity with the ID in "u". With add_user 1 it
 * instead finishes with RESULT_OK, makes the ID the active user and moves the previous active user
 * into the "users" set. A wrong password gives exactly one toast with the server's text, even
 * after a double tap. An empty password first moves focus to the field and only warns on the next
 * try.
 */
package solretec.ve.vepatria.ui.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import app.util.AppUtils;
import solretec.ve.vepatria.R;
import solretec.ve.vepatria.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccessPassActivityTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn();

    private static AccessPassActivity open(int addUser) {
        Intent intent = new Intent().putExtra("id", "V12345678").putExtra("imgUrl", "")
                .putExtra("change_user", 0).putExtra("add_user", addUser);
        return Robolectric.buildActivity(AccessPassActivity.class, intent).setup().get();
    }

    private static void login(AccessPassActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void theRightPasswordSavesTheTokenAndOpensPinCreation() throws Exception {
        AccessPassActivity activity = open(0);
        login(activity, "clave123");
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                && activity.findViewById(R.id.login_button).isEnabled());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("V12345678", next.getStringExtra("u"));
        // A non-empty token shows that a successful login saved the session before handing over to
        // PIN creation.
        assertFalse(AppUtils.getStringPref(activity, "key_token").isEmpty());

        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aWrongPasswordShowsTheServerTextOnceWhileTheRequestRuns() throws Exception {
        AccessPassActivity activity = open(0);
        login(activity, "otra");
        // The second click comes while the first request is still running; the single toast
        // counted below shows it does not send another request.
        activity.findViewById(R.id.login_button).performClick();
        StandIn.await(() -> ShadowToast.shownToastCount() > 0 && activity.findViewById(R.id.login_button).isEnabled());
        // The pause and an await that is true at once leave room for any late second response to
        // show a toast before the count is checked.
        Thread.sleep(300);
        StandIn.await(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Cédula o contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        // A failed login leaves the token preference empty.
        assertEquals("", AppUtils.getStringPref(activity, "key_token"));
    }

    @Test
    public void anEmptyPasswordTakesFocusThenWarns() {
        AccessPassActivity activity = open(0);
        EditText field = activity.findViewById(R.id.password_field);
        // Focus is put on the button first, so the password field gaining focus on the first empty
        // submit can be observed.
        activity.findViewById(R.id.login_button).requestFocus();
        login(activity, "");
        assertTrue(field.hasFocus());
        assertEquals(0, ShadowToast.shownToastCount());
        // Only the second empty submit, made with the field already focused, shows the
        // empty-password toast.
        login(activity, "");
        assertEquals(activity.getString(R.string.validate_pass_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addingAUserUpdatesTheListAndReturnsOk() throws Exception {
        AccessPassActivity activity = open(1);
        // V1000000 is active and V12345678 is already listed. After login they swap: V12345678
        // becomes active and leaves the set, and V1000000 joins it.
        AppUtils.putStringPref(activity, "user_active", "V1000000");
        AppUtils.putStringSetPref(activity, "users", new HashSet<>(Arrays.asList("E84000001", "V12345678")));
        login(activity, "clave123");
        // With add_user 1 the activity finishes instead of starting PinActivity, so the test waits
        // for finishing.
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("V12345678", AppUtils.getStringPref(activity, "user_active"));
        assertEquals(new HashSet<>(Arrays.asList("E84000001", "V1000000")), AppUtils.getStringSetPref(activity, "users"));
    }

    @Test
    public void closeCloses() {
        AccessPassActivity activity = open(0);
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
