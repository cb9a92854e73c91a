/*
 * Checks that IsBillingAvailableRequest reports true for PlayStoreBilling as built, and false when
 * its isBillingSupported answers 3. Both requests queue their background work on a paused
 * executor. runAll runs that work in the order the requests were executed, and idling the main
 * looper then delivers the results in the same order, so the answers read true, then false.
 */
package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.com.ideateca.service.store.requests.IsBillingAvailableRequest;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class IsBillingAvailableRequestTest {

    @Test
    public void answersWhetherVersion3InAppBillingIsSupported() {
        PausedExecutorService background = new PausedExecutorService();
        // This must come before execute, so that both doInBackground calls wait on this executor
        // and do not run at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Boolean> answers = new ArrayList<Boolean>();
        IsBillingAvailableRequest.IsBillingAvailableRequestListener listener =
                new IsBillingAvailableRequest.IsBillingAvailableRequestListener() {
                    @Override
                    public void onIsBillingAvailableRequestCompleted(IsBillingAvailableRequest request, boolean isBillingAvailable) {
                        answers.add(isBillingAvailable);
                    }
                };

        new IsBillingAvailableRequest(activity, new PlayStoreBilling(activity.getApplication(), false), listener).execute();
        new IsBillingAvailableRequest(activity, new PlayStoreBilling(activity.getApplication(), false) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 3;
            }
        }, listener).execute();
        background.runAll();
        // onPostExecute is posted to the main looper, so the listener sees nothing until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), answers);
    }
}
