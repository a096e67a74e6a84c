/*
 * Exercises AppUtils under Robolectric: ID validation and prefixing by number range, preference
 * defaults, the version name, the device name, sp conversion and hiding the keyboard.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final AppUtils utils = AppUtils.INSTANCE;

    @Test
    public void idsAreCheckedByTypeRange() {
        // Valid IDs include both edges of the V and E ranges and a nine-digit S number.
        for (String id : new String[]{"V1", "V1999999", "V2000000", "V32000000", "E80000000", "E99999999", "S123456789"}) {
            assertTrue(id, utils.isCedulaValidWithType(id));
        }
        // Rejected: empty, a prefix without digits, zero, one past each range edge, eight digits
        // or letters after S, letters after V, an unknown prefix, and no prefix at all.
        for (String id : new String[]{"", "V", "V0", "V32000001", "E79999999", "E100000000", "S12345678", "SABCDEFGHI",
                "VABC", "X123", "12345678"}) {
            assertFalse(id, utils.isCedulaValidWithType(id));
        }
    }

    @Test
    public void bareDigitsGetTheirPrefix() {
        // Bare digits get V or E depending on which range they fall in. Values in neither range,
        // zero, empty and non-numeric input are returned as given.
        assertEquals("V1", utils.addCedulaType("1"));
        assertEquals("V32000000", utils.addCedulaType("32000000"));
        assertEquals("E80000000", utils.addCedulaType("80000000"));
        for (String id : new String[]{"", "0", "45000000", "100000000", "abc"}) {
            assertEquals(id, utils.addCedulaType(id));
        }
    }

    @Test
    public void prefsHaveTheirDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", AppUtils.getStringPref(context, "missing"));
        assertEquals(0, AppUtils.getIntPref(context, "missing"));
        assertEquals(Collections.emptySet(), AppUtils.getStringSetPref(context, "missing"));
        AppUtils.putStringPref(context, "flag", "yes");
        // A key holding a string reads as false rather than failing.
        assertFalse(AppUtils.getBooleanPref(context, "flag"));
        AppUtils.putBooleanPref(context, "flag", true);
        assertTrue(AppUtils.getBooleanPref(context, "flag"));
    }

    @Test
    public void versionDeviceSizesAndKeyboard() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0", AppUtils.getAppVersionName(context));
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("ACME Phone 2");
        // When the model already starts with the manufacturer, ignoring case, the model is
        // returned alone. Otherwise the manufacturer is put in front of it.
        assertEquals("ACME Phone 2", utils.getDeviceName());
        ShadowBuild.setModel("Phone 2");
        assertEquals("Acme Phone 2", utils.getDeviceName());

        float density = context.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(12 * density, utils.sp(12, context), 0.001f);
        // spInt truncates the scaled value toward zero.
        assertEquals((int) (7.5f * density), utils.spInt(7.5f, context));

        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        EditText field = new EditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is focused and the keyboard shown first, so hideKeyboard has something to
        // hide.
        imm.showSoftInput(field, 0);
        utils.hideKeyboard(field);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
