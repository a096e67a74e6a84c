/*
 * Checks that named bundles in the saved state come back unchanged after a parcel round trip,
 * through both the plain creator and the class-loader creator.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void namedBundlesSurviveAParcelWithAndWithoutAClassLoader() {
        // An empty super state keeps the parcel limited to this class's own data.
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        for (String name : new String[]{"sheet", "web"}) {
            Bundle bundle = new Bundle();
            bundle.putString("value", name + "-state");
            state.states.put(name, bundle);
        }
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);

        // Rewind before each read. After writing, the position sits at the end, so a read from
        // there would find nothing.
        parcel.setDataPosition(0);
        check(ExtendableSavedState.CREATOR.createFromParcel(parcel));
        parcel.setDataPosition(0);
        check(((Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR)
                .createFromParcel(parcel, ExtendableSavedState.class.getClassLoader()));
        // Returns the parcel to the pool once both reads are done.
        parcel.recycle();
    }

    private static void check(ExtendableSavedState restored) {
        assertEquals(2, restored.states.size());
        assertEquals("sheet-state", restored.states.get("sheet").getString("value"));
        assertEquals("web-state", restored.states.get("web").getString("value"));
    }
}
