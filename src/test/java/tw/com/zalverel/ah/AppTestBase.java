package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import stubserver.ApiServer;
import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        freshProcess();
    }

    /** The app's process-wide singletons as a new process has them (they outlive a Robolectric test too). */
    protected static void freshProcess() throws Exception {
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

    /** Runs the main looper's tasks due within the next millis of its clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper 20 ms of its clock at a time until done holds (10 s at most): for screens that lay out on every frame. */
    protected static void frames(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle(20);
            SystemClock.sleep(10);
        }
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Presses the dialog's positive button and runs what that posts. */
    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps row pos of the list; returns the activity it starts. */
    protected static Intent tap(Activity activity, int listId, int pos) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        return nextStarted(activity);
    }

    /** The started activity's simple class name. */
    protected static String cls(Intent intent) {
        return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** Reads a private field. */
    protected static Object get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stub server's requests to path, oldest first. */
    protected List<JSONObject> requests(String path) {
        return server.requests().stream().filter(r -> path.equals(r.get("path"))).collect(Collectors.toList());
    }

    /** The latest request to path, or null. */
    protected JSONObject last(String path) {
        List<JSONObject> found = requests(path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits for a request to path; returns the latest. */
    protected JSONObject request(String path) {
        return waitFor(() -> last(path));
    }

    /** A request's field (a parameter, form field or header), null if it has none; names are lower case on the server. */
    protected static String field(JSONObject request, String name) {
        return (String) ((JSONObject) request.get("fields")).get(name.toLowerCase());
    }

    /** A one-shot server on this machine whose answer breaks off in the middle of the body; returns its address for path. */
    protected static String brokenOff(String path) throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                new BufferedReader(new InputStreamReader(c.getInputStream())).lines().anyMatch(String::isEmpty);
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes(StandardCharsets.US_ASCII));
                c.getOutputStream().write(new byte[2048]);
            } catch (IOException ignored) {
            }
        }).start();
        return "http://localhost:" + socket.getLocalPort() + path;
    }

    /** The stub server's member record. */
    protected JSONObject member(String id) {
        for (Object m : (List<?>) server.data().get("members"))
            if (id.equals(((JSONObject) m).get("ID"))) return (JSONObject) m;
        return null;
    }

    /** A column of the app's stored profile. */
    protected static String profile(String column) {
        DBHelper helper = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + column + " FROM Profile WHERE id=1", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
