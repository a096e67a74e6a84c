/*
 * Drives PinActivity through its on-screen keypad. With a "u" extra the activity creates a PIN: an
 * entry, then a confirmation, refusing weak, short or mismatched codes. On success it stores a
 * derived value under "pin_hash", makes the user active, drops that user from "users", and starts
 * MainActivity with "pin" set to 1 and RESULT_OK. Without the extra it checks the stored PIN and
 * ignores Back. Failures are counted across instances, and the fifth clears the hash and token and
 * starts AccessActivity. A six-digit mode chosen on the create screen stays in force for later
 * instances.
 */
package solretec.ve.vepatria.ui.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.util.AppUtils;
import solretec.ve.vepatria.R;
import solretec.ve.vepatria.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
    /**
     * The array is ordered by digit value, so KEYS[d] is the key view for digit d.
     */
    private static final int[] KEYS = {R.id.tvNum0, R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4,
            R.id.tvNum5, R.id.tvNum6, R.id.tvNum7, R.id.tvNum8, R.id.tvNum9};

    private static PinActivity open(Intent intent) {
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    /** Types the digits and taps OK. */
    private static void enter(PinActivity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns a character into its key index; any non-digit character would fall
            // outside the array, so pins passed here must be digits only.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        // OK is always pressed after the digits, even for short entries, so tests can show that OK
        // is ignored until the full length is typed.
        activity.findViewById(R.id.tvOK).performClick();
    }

    private static String title(PinActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvPin)).getText().toString();
    }

    /** Creates the PIN 1357 for V12345678 as the password step does. */
    private static PinActivity create() {
        // The "u" extra puts the activity in create mode, which is how the password step opens it.
        PinActivity activity = open(new Intent().putExtra("u", "V12345678"));
        enter(activity, "1357");
        // The second, identical entry is the confirmation that completes creation.
        enter(activity, "1357");
        return activity;
    }

    @Test
    public void creatingAndConfirmingStoresThePinAndOpensThePortal() {
        AppUtils.putStringSetPref(RuntimeEnvironment.getApplication(), "users",
                new HashSet<>(Arrays.asList("V12345678", "E84000001")));
        PinActivity activity = open(new Intent().putExtra("u", "V12345678"));
        assertEquals(activity.getString(R.string.createPin), title(activity));
        enter(activity, "1357");
        assertEquals(activity.getString(R.string.confirPin), title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_change_pin).getVisibility());
        enter(activity, "1357");

        String stored = AppUtils.getStringPref(activity, "pin_hash");
        assertFalse(stored.isEmpty());
        // The stored value differs from the typed digits, so only a derived form of the PIN is
        // kept.
        assertNotEquals("1357", stored);
        assertEquals("V12345678", AppUtils.getStringPref(activity, "user_active"));
        // The set held V12345678 and E84000001; creating the PIN removes the user who just became
        // active.
        assertEquals(Collections.singleton("E84000001"), AppUtils.getStringSetPref(activity, "users"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pin", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void insecureShortAndMismatchedPinsAreRefused() {
        PinActivity activity = open(new Intent().putExtra("u", "V12345678"));
        // Each of these is refused with the insecure-PIN toast, and the screen stays on create, so
        // the next entry starts fresh.
        for (String pin : new String[]{"1112", "1234", "9876"}) {
            enter(activity, pin);
            assertEquals(pin, activity.getString(R.string.insecure_pin), ShadowToast.getTextOfLatestToast());
            assertEquals(activity.getString(R.string.createPin), title(activity));
        }
        // "1122" has no digit three times in a row: accepted.
        enter(activity, "1122");
        assertEquals(activity.getString(R.string.confirPin), title(activity));
        // A confirmation that does not match shows the error and returns to create. The six-digit
        // option, hidden during confirmation, becomes visible again.
        enter(activity, "1123");
        assertEquals(activity.getString(R.string.incorrectPin), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.createPin), title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_change_pin).getVisibility());

        // OK does nothing before the full length; delete drops the last digit.
        enter(activity, "135");
        assertEquals(activity.getString(R.string.createPin), title(activity));
        activity.findViewById(R.id.imgDelete).performClick();
        enter(activity, "79");
        assertEquals(activity.getString(R.string.confirPin), title(activity));
        enter(activity, "1379");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSixDigitChoiceNeedsSixDigitsAndIsKept() {
        PinActivity activity = open(new Intent().putExtra("u", "V12345678"));
        assertEquals(View.GONE, activity.findViewById(R.id.imgPing5).getVisibility());
        // The tap switches to six digits, shown by the sixth indicator becoming visible.
        activity.findViewById(R.id.textView_change_pin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgPing6).getVisibility());
        // Four digits no longer complete an entry. Adding "92" makes "135792", six digits, which
        // moves on to confirmation.
        enter(activity, "1357");
        assertEquals(activity.getString(R.string.createPin), title(activity));
        enter(activity, "92");
        assertEquals(activity.getString(R.string.confirPin), title(activity));
        // "124444" repeats a digit four times: refused in six-digit mode.
        PinActivity again = open(new Intent().putExtra("u", "V12345678"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.imgPing6).getVisibility());
        enter(again, "124444");
        assertEquals(again.getString(R.string.insecure_pin), ShadowToast.getTextOfLatestToast());
        // "124449" still has three 4s in a row yet is accepted, while four-digit mode refused
        // "1112".
        enter(again, "124449");
        assertEquals(again.getString(R.string.confirPin), title(again));
    }

    @Test
    public void theSavedPinIsVerifiedAndBackIsIgnored() {
        create();
        // Without "u", and with a PIN already created, the screen opens in verify mode.
        PinActivity activity = open(new Intent());
        assertEquals(activity.getString(R.string.inPin), title(activity));
        // Back is ignored while verifying, and the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        enter(activity, "1357");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pin", 0));
    }

    @Test
    public void fiveWrongPinsWipeTheSession() {
        create();
        AppUtils.putStringPref(RuntimeEnvironment.getApplication(), "key_token", "token");
        PinActivity activity = open(new Intent());
        // Failures 1 and 2 show the plain message and failure 3 reports 2 left. Failure 4 reports
        // one left and failure 5 wipes, so the limit is five.
        enter(activity, "2468");
        enter(activity, "2468");
        assertEquals(activity.getString(R.string.incorrectPin), ShadowToast.getTextOfLatestToast());
        enter(activity, "2468");
        assertEquals(activity.getString(R.string.incorrectPin) + "2 " + activity.getString(R.string.left_incorrectPin),
                ShadowToast.getTextOfLatestToast());

        // The new instance continues the count, so failures are persisted rather than kept per
        // activity.
        PinActivity later = open(new Intent());
        enter(later, "2468");
        assertEquals(later.getString(R.string.incorrectPin) + later.getString(R.string.one_left_incorrectPin),
                ShadowToast.getTextOfLatestToast());
        enter(later, "2468");
        // The fifth failure clears both pin_hash and key_token, then sends the user back to
        // AccessActivity and finishes.
        assertEquals("", AppUtils.getStringPref(later, "pin_hash"));
        assertEquals("", AppUtils.getStringPref(later, "key_token"));
        assertEquals(AccessActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }
}
