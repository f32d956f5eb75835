/*
 * Every test class extends AppTest, so each test starts with ShortenerServiceStub running and the
 * LinkLibrary, LinkStorage, BlacklistManager and ErrorLog singletons cleared. It also drains
 * background work after each test. The helpers let tests drive context menus, dialogs and
 * off-thread work from the main looper that Robolectric runs.
 */
package org.dalverio.urlshortener;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.After;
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
        // Each listed class must have a static field named exactly "instance". Setting it to null
        // makes the next getInstance call build the object anew and read its files again. Tests
        // that call startApp in mid-test use this to stand for a restart of the app.
        for (Class<?> c : new Class<?>[]{LinkLibrary.class, LinkStorage.class, BlacklistManager.class, ErrorLog.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the test's background tasks (page titles, saving) end before the next test starts, so
     * that none of them makes a singleton anew with this test's application.
     */
    @After
    public void finishBackgroundWork() throws Exception {
        // AsyncTask.execute queues tasks on a serial executor, so once an empty task ends, every
        // task queued before it has ended too. The second round also waits for tasks those tasks
        // queued while they ran. If a round takes more than 30 seconds, get throws and the test
        // fails.
        for (int i = 0; i < 2; i++) {
            new android.os.AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }
            }.execute().get(30, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** A context menu item with the given title, chosen on the list row at the position. */
    protected android.view.MenuItem contextItem(int title, int position) {
        // The row's position is passed as both the position and the id, and the target view is
        // null, so the handler under test can rely only on the position or the id.
        android.view.MenuItem item = new org.robolectric.fakes.RoboMenuItem() {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        // The title is the resolved string resource, the same text the activity's menu items
        // carry.
        return item.setTitle(app.getString(title));
    }

    /** Presses a dialog's button and runs what the press posts. */
    protected static void press(android.app.Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work done on background threads. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The loop polls at most 100 times, 50 ms apart, so it waits about five seconds; the
        // condition is checked once more afterwards so that a timeout fails with a message.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        org.junit.Assert.assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
