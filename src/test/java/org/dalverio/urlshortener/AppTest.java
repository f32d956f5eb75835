package org.dalverio.urlshortener;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import service.ShortenerServiceStub;

/**
 * Base of the app's tests: the stand-in service runs, and the app's singletons start anew for
 * each test's application, as they do for each start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startApp() throws Exception {
        ShortenerServiceStub.start();
        for (Class<?> c : new Class<?>[]{LinkLibrary.class, LinkStorage.class, BlacklistManager.class, ErrorLog.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        org.junit.Assert.assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
