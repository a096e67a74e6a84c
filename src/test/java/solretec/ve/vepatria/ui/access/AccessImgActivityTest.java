/*
 * Opens AccessImgActivity with the ID, the image URL and both flags set to 1, the extras
 * AccessActivity forwards. Once the image has loaded, Continue starts AccessPassActivity with the
 * same four extras. RESULT_OK from that screen finishes this one with RESULT_OK. An empty URL
 * shows the empty-image description, and the image view still ends up with a drawable; the back
 * button closes the screen.
 */
package solretec.ve.vepatria.ui.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solretec.ve.vepatria.R;
import solretec.ve.vepatria.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AccessImgActivityTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn();

    private static AccessImgActivity open(String imgUrl) {
        Intent intent = new Intent().putExtra("id", "V12345678").putExtra("imgUrl", imgUrl)
                .putExtra("change_user", 1).putExtra("add_user", 1);
        return Robolectric.buildActivity(AccessImgActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheImageAndContinuesToThePasswordWithTheSameExtras() throws Exception {
        AccessImgActivity activity = open("http://127.0.0.1:8765/images/V12345678.png");
        // The progress bar turning GONE marks the end of the image load, so the drawable is only
        // checked after it.
        StandIn.await(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());

        activity.findViewById(R.id.continue_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessPassActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("V12345678", next.getStringExtra("id"));
        assertEquals("http://127.0.0.1:8765/images/V12345678.png", next.getStringExtra("imgUrl"));
        assertEquals(1, next.getIntExtra("change_user", 0));
        assertEquals(1, next.getIntExtra("add_user", 0));

        // The result is handled synchronously, so isFinishing is asserted straight away without a
        // wait.
        shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anEmptyUrlShowsTheEmptyImageTextAndBackCloses() throws Exception {
        AccessImgActivity activity = open("");
        // The description is set during setup, before any load has finished.
        assertEquals(activity.getString(R.string.img_empty_description),
                ((TextView) activity.findViewById(R.id.description_text)).getText().toString());
        // Even with an empty URL a drawable is set, but asynchronously, so the test waits for it
        // before pressing back.
        StandIn.await(() -> ((ImageView) activity.findViewById(R.id.image_view)).getDrawable() != null);
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
