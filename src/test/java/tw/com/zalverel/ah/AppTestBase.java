package tw.com.zalverel.ah;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubserver.ApiServer;
import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: a fresh stub API server (port 18089, the app's base URL) and fresh app
 * singletons for each test, waiting for the app's background work, and signing in through SSOLogin.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        long end = System.currentTimeMillis() + 300000;
        while (server == null) {
            try {
                server = ApiServer.start(18089);
            } catch (UncheckedIOException busy) {
                // another test run on this machine holds the port for a moment
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(200);
            }
        }
        // the app's process-wide singletons outlive a Robolectric test: start each test afresh
        setStatic(BytesUser.class, "m_Instance", new BytesUser());
        setStatic(DBHelper.class, "m_Instance", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background threads work, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a value that the app produces later, e.g. the next started activity. */
    protected static <T> T waitFor(Supplier<T> value) {
        Object[] box = new Object[1];
        waitFor(() -> (box[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    protected static Intent nextStarted(Activity activity) {
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    protected static String waitForToast() {
        return waitFor(ShadowToast::getTextOfLatestToast);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Signs in with ID and password on the sign-in screen; returns the FKMain intent it starts. */
    protected static Intent signIn(String id, String password) {
        SSOLogin login = launch(SSOLogin.class, new Intent());
        type(login, R.id.etID, id);
        type(login, R.id.etPW, password);
        click(login, R.id.btnLogin);
        return nextStarted(login);
    }
}
