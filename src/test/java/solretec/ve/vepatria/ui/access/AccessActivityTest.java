/*
 * Drives AccessActivity, the ID-entry screen, through Robolectric, with the StandIn class rule
 * answering requests. Tests also stop that rule to make requests fail. A valid ID gets its prefix,
 * is sent, and leads to AccessImgActivity started for a result. RESULT_OK from that screen is
 * passed back as this activity's own result. Refused or failed input leaves the form enabled and
 * shows a toast. The extras "u", "change_user" and "add_user" preset the user, lock the field,
 * submit at once and are forwarded.
 */
package solretec.ve.vepatria.ui.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn();

    private static AccessActivity open(Intent intent) {
        // setup runs the full create/start/resume cycle, so the layout exists and any
        // submit-on-create logic has already run before a test touches views.
        return Robolectric.buildActivity(AccessActivity.class, intent).setup().get();
    }

    private static void submit(AccessActivity activity, String id) {
        ((EditText) activity.findViewById(R.id.user_input)).setText(id);
        // Typing and then clicking follows the same path a user takes; the keyboard's Done action
        // is exercised separately.
        activity.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void digitsGetTheirPrefixAndOpenTheSecurityImage() throws Exception {
        AccessActivity activity = open(new Intent());
        submit(activity, "12345678");
        // Eight bare digits come back as "V12345678", so the activity adds the V prefix before
        // sending.
        assertEquals("V12345678", ((EditText) activity.findViewById(R.id.user_input)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // The lookup finishes asynchronously. Waiting for the started activity and the re-enabled
        // button together makes sure the whole request cycle has ended, not only the navigation.
        StandIn.await(() -> shadow.peekNextStartedActivity() != null
                && activity.findViewById(R.id.submit_button).isEnabled());
        // Taking it as a started-for-result intent proves the image screen was launched for a
        // result, which receiveResult below depends on.
        Intent next = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AccessImgActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("V12345678", next.getStringExtra("id"));
        assertEquals("http://127.0.0.1:8765/images/V12345678.png", next.getStringExtra("imgUrl"));
        // The launch intent had no flags, yet both arrive as 0; the default of -1 proves they were
        // actually put in the intent.
        assertEquals(0, next.getIntExtra("change_user", -1));
        assertEquals(0, next.getIntExtra("add_user", -1));

        // Returning RESULT_OK from the image screen must finish this one with the same code, so
        // success travels back up the access flow.
        shadow.receiveResult(next, Activity.RESULT_OK, null);
        StandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void refusedInputShowsItsMessageAndKeepsTheFormUsable() throws Exception {
        AccessActivity activity = open(new Intent());
        // Empty input is refused at once with the empty-field toast, without any wait.
        submit(activity, "");
        assertEquals(activity.getString(R.string.campos_empty_user_pass), ShadowToast.getTextOfLatestToast());
        // This eight-digit value is refused by the local ID check, again synchronously, before any
        // request.
        submit(activity, "45000000");
        assertEquals(activity.getString(R.string.validate_cedula), ShadowToast.getTextOfLatestToast());

        // Unknown ID, sent with the keyboard's Done.
        EditText input = activity.findViewById(R.id.user_input);
        input.setText("V20000000");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Right after Done the button is disabled, so repeated taps cannot start a second request
        // while one is in flight.
        assertFalse(activity.findViewById(R.id.submit_button).isEnabled());
        StandIn.await(() -> activity.findViewById(R.id.submit_button).isEnabled());
        // An ID the server does not accept ends with the connect error, a hidden progress bar and
        // no started screen, so the user can try again.
        assertEquals(activity.getString(R.string.ERROR_CONNECT), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aStoppedServerGivesTheConnectError() throws Exception {
        // Stopping the rule makes every request fail for this test only. The finally block
        // restarts it so the other tests, which share the class rule, still get answers.
        StandIn.stop();
        try {
            AccessActivity activity = open(new Intent());
            submit(activity, "V12345678");
            StandIn.await(() -> activity.findViewById(R.id.submit_button).isEnabled());
            assertEquals(activity.getString(R.string.ERROR_CONNECT), ShadowToast.getTextOfLatestToast());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void aPresetUserIsLockedAndSubmittedAtOnce() throws Exception {
        // A preset "u" with both flags set to 1 disables the field, fills it, and sends the
        // request without any click.
        AccessActivity activity = open(new Intent().putExtra("change_user", 1).putExtra("add_user", 1)
                .putExtra("u", "V12345678"));
        EditText input = activity.findViewById(R.id.user_input);
        assertFalse(input.isEnabled());
        assertEquals("V12345678", input.getText().toString());
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The defaults of 0 differ from the expected 1, so a dropped extra would fail here.
        assertEquals(1, next.getIntExtra("change_user", 0));
        assertEquals(1, next.getIntExtra("add_user", 0));
    }

    @Test
    public void backClosesAndTheRegisterTextIsALink() {
        AccessActivity activity = open(new Intent());
        // LinkMovementMethod on the register text makes the links in it respond to taps.
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.register_text)).getMovementMethod()
                instanceof LinkMovementMethod);
        ((Button) activity.findViewById(R.id.back_button)).performClick();
        assertTrue(activity.isFinishing());
        // A fresh instance is needed because the first one is already finishing; the system Back
        // path finishes with RESULT_CANCELED.
        AccessActivity other = open(new Intent());
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
