/*
 * Robolectric tests that drive the FKMain home screen against the stub server from AppTestBase.
 * They cover the user header, the permission rationale and the six-step tap-target tutorial, token
 * renewal, the version prompt, class-code binding, the back-press rule and where each card leads.
 * Each test signs in and launches FKMain through the base class. It then polls the requests the
 * server recorded, the member records, the stored profile and shared preferences, and the toasts,
 * dialogs and started intents that Robolectric's shadows capture. A before-each hook clears a
 * static back-press timestamp so the tests do not depend on their order, and the helpers at the
 * end find, tap and grant what the tests need.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen FKMain and its cards, with the token, version, class-code and back rules. */
public class HomeTest extends AppTestBase {
    /**
     * The three permissions in the order the rationale's request is expected to list them; tests
     * that are not about the rationale grant all three up front, so no dialog gets in the way.
     */
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO};

    /**
     * Without this reset, a press left over from an earlier test could count as the first of a
     * pair, and backTwiceWithinTwoSecondsExits would see the screen finish early.
     */
    @Before
    public void freshBackPresses() throws Exception {
        // FKMain keeps the last back press in a static field, which outlives a Robolectric test
        Field field = FKMain.class.getDeclaredField("backtoExit");
        // getDeclaredField plus setAccessible lets the write go through whatever the field's
        // access modifier is.
        field.setAccessible(true);
        // The target is null because the field is static, and 0 puts the last press at the start
        // of the clock.
        field.setLong(null, 0);
    }

    /**
     * Walks a first start: name and a square photo file, rationale dialog before any system
     * request, all three granted, six tutorial steps, then the flag stored as false, followed by
     * checks on the second start and a broken photo download.
     */
    @Test
    public void homeShowsUserAsksPermissionsThenRunsTutorial() throws Exception {
        FKMain home = home("amy@example.com", "amy123");
        ImageView photo = home.findViewById(R.id.ivUser);
        TextView name = home.findViewById(R.id.tvUserName);
        // The name comes from a network reply, so the test polls until the TextView shows it
        // instead of reading it once.
        waitFor(() -> "Amy Chen".contentEquals(name.getText()));
        // The photo is cached in the files dir under the member ID plus .jpg; a zero-length file
        // would fail this check just as a missing one does.
        assertTrue(new File(home.getFilesDir(), "amy@example.com.jpg").length() > 0);
        // A drawable still created from the placeholder resource would mean the downloaded photo
        // was never set.
        assertNotEquals(R.drawable.user_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // Equal width and height show that the photo was cropped square before it was shown.
        assertEquals(round.getWidth(), round.getHeight());

        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(rationale).getMessage().toString().contains("permission"));
        // No system request is made while the rationale is up; it comes only after the user
        // confirms.
        assertNull(shadowOf(home).getLastRequestedPermission());
        confirm(rationale);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Arrays.asList comparison is order-sensitive, so the request must carry the three
        // permissions in exactly the PERMISSIONS order.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // The tutorial does not start before the permission result arrives.
        assertNull(findOverlay(home));
        grant(home, request);

        // Step titles in the order the overlays must appear; a skipped or reordered step fails the
        // title check.
        String[] steps = {"Start Learning", "Flashcards", "Instant Activity", "Medals", "User Information", "Scan-to-Learn"};
        for (String step : steps) {
            // Each pass waits for an attached overlay and checks its title. It also checks that
            // the preference still reads "true" while steps remain; the "true" default also covers
            // a missing key.
            TapTargetView overlay = waitFor(() -> findOverlay(home));
            assertEquals(step, String.valueOf(get(overlay, "title")));
            assertEquals("true", utilitys.getInstance().getValuesfromSP(home, "canshowTutorial", "true"));
            tapTarget(overlay);
            // Waiting for a different overlay (or none) proves the tap advanced the tutorial; a
            // stuck step makes this wait time out.
            waitFor(() -> findOverlay(home) != overlay);
        }
        waitFor(() -> findOverlay(home) == null);
        // Only after the last step is the flag written as "false", which later starts read to keep
        // the tutorial hidden.
        assertEquals("false", utilitys.getInstance().getValuesfromSP(home, "canshowTutorial", "true"));

        // the photo is downloaded once: a second home screen finds it in the files dir
        home("amy@example.com", "amy123");
        // Two UserInfo requests, one per launch; the extra 500 ms gives any photo request from the
        // second launch time to be sent before the count below.
        waitFor(() -> requests("UserInfo/AH/").size() == 2);
        idle(500);
        // A single user.png request over both launches means the second start used the cached
        // file.
        assertEquals(1, requests("assets/AH/user.png").size());
        // a valid token is not renewed
        assertTrue(requests("Auth/AH/ReNew/Android").isEmpty());

        // a photo download broken off midway leaves no file, so the next start fetches it again
        member("ben@example.com").put("Image", brokenOff("/photo.png"));
        FKMain ben = home("ben@example.com", "ben456");
        waitFor(() -> "Ben Wang".contentEquals(((TextView) ben.findViewById(R.id.tvUserName)).getText()));
        File benPhoto = new File(ben.getFilesDir(), "ben@example.com.jpg");
        // No partial file is kept, which is what makes the next start try again instead of showing
        // a truncated image.
        assertFalse(benPhoto.exists());
        // With the image path restored, a fresh start must fill in the same file.
        member("ben@example.com").put("Image", "assets/AH/user.png");
        home("ben@example.com", "ben456");
        waitFor(() -> benPhoto.length() > 0);
    }

    /**
     * With the tutorial flag already false and the camera denied, the screen shows a scan hint
     * toast and no overlay; a later start with everything granted shows no rationale at all.
     */
    @Test
    public void tutorialStaysHiddenOnceDone() {
        FKMain home = home("amy@example.com", "amy123");
        // The flag is set before the permission result is delivered, which is when the tutorial is
        // expected to be decided.
        utilitys.getInstance().setValuestoSP(home, "canshowTutorial", "false");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The result array follows PERMISSIONS order, so the middle DENIED is the camera while
        // storage and audio are granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("scan book to launch activity"));
        // Two seconds is long enough for an overlay to have appeared if the tutorial were going to
        // start.
        idle(2000);
        assertNull(findOverlay(home));

        // with every permission already granted there is no rationale
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A second launch with all three permissions already granted should neither show the
        // rationale nor request anything.
        FKMain again = home("amy@example.com", "amy123");
        idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    /**
     * An expired token triggers a renew request carrying the member ID and the old token. The
     * server's new token must end up in BytesUser and in the stored profile, and the next UserInfo
     * check must use it.
     */
    @Test
    public void expiredTokenIsRenewedAndStored() {
        Intent main = signIn("ben@example.com", "ben456");
        // Captured before the server expires tokens so the renew request can be checked against
        // it.
        String old = BytesUser.getInstance().AuthToken;
        server.expireTokens();
        launch(FKMain.class, main);
        // first returns null until a renew request is recorded, so waitFor keeps polling until one
        // arrives.
        JSONObject renew = waitFor(() -> first("Auth/AH/ReNew/Android"));
        assertEquals("ben@example.com", field(renew, "ID"));
        assertEquals(old, field(renew, "AuthToken"));
        JSONObject ben = member("ben@example.com");
        // The in-memory token is polled until it matches the server's freshly issued one.
        waitFor(() -> ben.get("AuthToken").equals(BytesUser.getInstance().AuthToken));
        assertNotEquals(old, BytesUser.getInstance().AuthToken);
        assertEquals(ben.get("AuthToken"), profile("AuthToken"));
        // The expiry kept in memory and the stored one must agree, so a restart reads the same
        // expiry.
        assertEquals(BytesUser.getInstance().AuthTokenExp, profile("AuthTokenExp"));
        // the token check runs again with the new token
        waitFor(() -> requests("UserInfo/AH/").size() == 2);
        // The second UserInfo request (index 1) is the one sent after renewal and must carry the
        // new token.
        assertEquals(ben.get("AuthToken"), field(requests("UserInfo/AH/").get(1), "AuthToken"));
    }

    /**
     * Server version equal to the app's gives no prompt; a higher one gives a prompt that back
     * dismisses; with the update flag set, back no longer dismisses it and confirming opens the
     * store page.
     */
    @Test
    public void versionPromptFollowsServerVersionAndUpdateFlag() {
        // Granted up front so the rationale dialog cannot be the latest alert dialog seen below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Intent main = signIn("amy@example.com", "amy123");
        // Clears dialogs shown during sign-in so getLatestAlertDialog reports only what FKMain
        // shows.
        ShadowAlertDialog.reset();
        // A live object from the server's data: the puts below change the version reply for the
        // next launch.
        JSONObject android = (JSONObject) server.data().get("android");

        launch(FKMain.class, main);   // server ver 1 = versionCode 1
        waitFor(() -> requests("checkVersion/AH/Android/").size() == 1);
        // Half a second after the version check is answered, still no dialog.
        idle(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Version 2 above versionCode 1 makes the prompt optional: back closes it.
        android.put("ver", "2");
        launch(FKMain.class, main);
        AlertDialog optional = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("Click to update this APP.", shadowOf(optional).getMessage().toString());
        optional.onBackPressed();
        assertFalse(optional.isShowing());

        // Without this reset, waitFor would return the optional dialog from the previous launch at
        // once.
        ShadowAlertDialog.reset();
        // The update flag turns the prompt into a forced one that stays up when back is pressed.
        android.put("update", "1");
        FKMain home = launch(FKMain.class, main);
        AlertDialog forced = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        confirm(forced);
        assertEquals("market://details?id=tw.com.foreknnowledge.ah", nextStarted(home).getDataString());
    }

    /**
     * A class code given in the launch intent is sent once, in upper case, and bound to the
     * member. Codes from later intents to the running screen are sent too: an unknown one leaves
     * the binding unchanged and a known one replaces it.
     */
    @Test
    public void classCodeFromLaunchOrNewIntentIsBound() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The extra is lower case, yet every check below expects "AHBASIC2": in the request, the
        // server's member record, BytesUser.ClassSN and the profile.
        Intent main = signIn("ben@example.com", "ben456").putExtra("classid", "ahbasic2");
        ActivityController<FKMain> controller = Robolectric.buildActivity(FKMain.class, main).setup();
        waitForToast("You joined class C202 of Kaohsiung Chinese Center.");
        assertEquals("AHBASIC2", field(first("ClassAuth/AH/"), "AuthCode"));
        assertEquals("AHBASIC2", member("ben@example.com").get("ClassCode"));
        assertEquals("AHBASIC2", BytesUser.getInstance().ClassSN);
        assertEquals("AHBASIC2", profile("AuthCode"));
        assertEquals("Kaohsiung Chinese Center", profile("SchoolName"));
        assertEquals("C202", profile("ClassID"));

        // coming back to the screen does not send the code again
        controller.pause().stop().restart().resume();
        waitFor(() -> requests("UserInfo/AH/").size() == 2);
        idle(300);
        assertEquals(1, requests("ClassAuth/AH/").size());

        // a link opened while the home screen runs
        controller.newIntent(new Intent(controller.get(), FKMain.class).putExtra("classid", "nope"));
        waitForToast("Class code NOPE was not found.");
        assertEquals("AHBASIC2", profile("AuthCode"));
        // A known code replaces the binding and sets isPro; three ClassAuth requests in all:
        // launch, "nope" and this one.
        controller.newIntent(new Intent(controller.get(), FKMain.class).putExtra("classid", "AHPRO1"));
        waitForToast("You joined class C101 of Taipei Mandarin Academy.");
        assertEquals("AHPRO1", profile("AuthCode"));
        assertTrue(BytesUser.getInstance().isPro);
        assertEquals(3, requests("ClassAuth/AH/").size());
    }

    /**
     * The presses the assertions expect are: the first one arms silently, the second straight
     * after shows the hint, the third 2100 ms later shows the hint again, and the fourth 1500 ms
     * after that finishes the screen.
     */
    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FKMain home = home("amy@example.com", "amy123");
        home.onBackPressed();   // the first press only arms the check
        assertFalse(home.isFinishing());
        // Cleared so the assertion below reads the toast of this press, not an earlier one.
        ShadowToast.reset();
        home.onBackPressed();
        assertEquals("Click back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        Thread.sleep(2100);   // too slow: only the hint again (FKMain reads the wall clock)
        ShadowToast.reset();
        home.onBackPressed();
        assertEquals("Click back again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // 1500 ms is inside the two-second window measured from the third press, so this press
        // exits.
        Thread.sleep(1500);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Cards one to four open the book list, the flashcard page, the instant quiz and the medals
     * page. The scan icon depends on a camera feature, and the profile card's result decides
     * whether home closes.
     */
    @Test
    public void cardsOpenTheirScreens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FKMain home = home("amy@example.com", "amy123");
        // Query the web cards must append: the member ID URL-encoded (the @ becomes %40), the
        // current token and Language=cht.
        String query = "?&MemberID=amy%40example.com&AuthToken=" + BytesUser.getInstance().AuthToken + "&Language=cht";

        click(home, R.id.btnCard1);
        assertEquals(BookList.class.getName(), nextStarted(home).getComponent().getClassName());
        click(home, R.id.btnCard2);
        Intent flashcards = nextStarted(home);
        assertEquals(CourseWebView.class.getName(), flashcards.getComponent().getClassName());
        assertEquals("Flashcards", flashcards.getStringExtra("FragmentTitle"));
        assertEquals(server.baseUrl() + "students/AHFlashcard.aspx" + query, flashcards.getStringExtra("FragmentURL"));
        click(home, R.id.btnCard3);
        assertEquals(InstantActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        click(home, R.id.btnCard4);
        Intent medals = nextStarted(home);
        assertEquals("Medals", medals.getStringExtra("FragmentTitle"));
        assertEquals(server.baseUrl() + "students/AHMedals.aspx" + query, medals.getStringExtra("FragmentURL"));

        // With the camera feature reported as missing, the scan icon only shows a toast and starts
        // nothing.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        click(home, R.id.ivRecognite);
        assertEquals("Sorry, your phone does not have a camera!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(home, R.id.ivRecognite);
        assertEquals(ScanBook.class.getName(), nextStarted(home).getComponent().getClassName());

        // the profile screen's sign-out result closes the home screen; its cancel does not
        click(home, R.id.btnCard5);
        Intent profile = nextStarted(home);
        assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
        // A cancelled result with no data leaves home running; only RESULT_OK carrying
        // restart=true finishes it.
        shadowOf(home).receiveResult(profile, Activity.RESULT_CANCELED, null);
        assertFalse(home.isFinishing());
        shadowOf(home).receiveResult(profile, Activity.RESULT_OK, new Intent().putExtra("restart", true));
        assertTrue(home.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static FKMain home(String id, String password) {
        // Clears the dialog list after sign-in so getLatestAlertDialog only reports dialogs from
        // this launch.
        Intent main = signIn(id, password);
        ShadowAlertDialog.reset();
        return launch(FKMain.class, main);
    }

    private void grant(FKMain home, ShadowActivity.PermissionsRequest request) {
        // One GRANTED entry per requested permission, so the result array always matches the
        // request's length.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Marks the permissions granted in the application shadow before delivering the result, so
        // permission checks made afterwards agree with the result array.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /**
     * Looks only at direct children of the decor view and requires isAttachedToWindow, so an
     * overlay that was removed but is still referenced does not count; returns null when none is
     * attached.
     */
    private static TapTargetView findOverlay(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TapTargetView && child.isAttachedToWindow()) return (TapTargetView) child;
        }
        return null;
    }

    /** Taps the overlay's target once it has opened. */
    private static void tapTarget(TapTargetView overlay) {
        // Gives the opening animation time to finish before targetBounds is read.
        idle(1500);
        Rect target = (Rect) get(overlay, "targetBounds");
        long now = SystemClock.uptimeMillis();
        // A down and an up at the target's centre, 50 ms apart and sharing one down time, make up
        // a single tap.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, target.centerX(), target.centerY(), 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, target.centerX(), target.centerY(), 0));
        // Lets the closing animation finish before the caller looks for the next overlay.
        idle(1500);
    }

    /**
     * Returns the earliest recorded request on the path, or null, so it can be polled with
     * waitFor.
     */
    private JSONObject first(String path) {
        List<JSONObject> found = requests(path);
        return found.isEmpty() ? null : found.get(0);
    }
}
