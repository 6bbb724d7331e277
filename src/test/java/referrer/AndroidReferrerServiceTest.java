/*
 * Checks AndroidReferrerService in three device states: a Play Store holding a referrer, one
 * holding an empty referrer, and no Play Store at all. getReferrer answers through a
 * ResultReceiver; fetch collects its code and referrer after idling the main looper.
 * getReferrerFromStorage then shows what was saved.
 */
package referrer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.melreria.androidtv.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidReferrerServiceTest {

    /** The result code and referrer that the service sends. */
    private static Object[] fetch() {
        Object[] result = new Object[2];
        // With a null handler, onReceiveResult runs on whichever thread calls send, so the result
        // array is filled in place.
        new AndroidReferrerService().getReferrer(Host.app(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                result[0] = code;
                result[1] = data.getString("referrer");
            }
        });
        // Idling the main looper runs any work posted there, so the answer arrives before fetch
        // returns; an answer that never comes leaves both slots null.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static String stored() {
        return new AndroidReferrerService().getReferrerFromStorage(Host.app());
    }

    @Test
    public void aReferrerIsSentWithCodeOneAndStored() throws Exception {
        Host.device(new JSONObject("{referrer:'utm_source=ad'}"));
        assertArrayEquals(new Object[] {1, "utm_source=ad"}, fetch());
        assertEquals("utm_source=ad", stored());
    }

    @Test
    public void anEmptyReferrerIsSentWithCodeZeroAndKeepsTheStoredOne() throws Exception {
        // The old referrer is put where getReferrerFromStorage reads it, under "referrer" in the
        // default preferences, to show that an empty answer does not overwrite it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("referrer", "utm_source=old").commit();
        Host.device(new JSONObject("{referrer:''}"));
        assertArrayEquals(new Object[] {0, ""}, fetch());
        assertEquals("utm_source=old", stored());
    }

    @Test
    public void withoutThePlayStoreNoReferrerIsSentOrStored() {
        // There is no Host.device call here, so there is no Play Store: the answer is code 0 with
        // a bundle that has no referrer, and storage reads "" rather than null.
        assertArrayEquals(new Object[] {0, null}, fetch());
        assertEquals("", stored());
    }
}
