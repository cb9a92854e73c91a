package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreServiceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static HashMap<String, Object> properties(Object... keysAndValues) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    public void propertiesLeftOutKeepTheirValues() {
        PlayStoreService service = new PlayStoreService(activity, properties("url", "http://127.0.0.1:1", "debug", true));
        assertEquals("http://127.0.0.1:1", service.mUrl);
        assertFalse(service.mRemote);
        assertTrue(service.mDebug);

        service.requestInitialization(properties("remote", true));
        assertEquals("http://127.0.0.1:1", service.mUrl);
        assertTrue(service.mRemote);
        assertTrue(service.mDebug);

        service.requestInitialization(null);
        assertTrue(service.mRemote);
    }
}
