/*
 * Robolectric scenarios that sign a user in, open the home screen and then the profile screen, and
 * drive the profile, the language setting and the YouTube player as a user would. They check
 * views, toasts, stored profile values and the requests the test server recorded. openProfile is
 * the shared entry: it launches FKMain, waits for the user name, taps the card that starts
 * UserProfile, and keeps both the home activity and the profile intent in fields. Later steps
 * reuse these to relaunch the profile or deliver its result back to home. Dialog and toast shadows
 * are reset just before the profile opens, so assertions see only what the profile produced.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.utils.YouTubePlayerTracker;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** User profile UserProfile, language setting MemberSetting and the YouTube player. */
public class ProfileTest extends AppTestBase {
    /**
     * Home activity from the latest openProfile; the sign-out test hands the profile's result back
     * to it.
     */
    private FKMain home;
    /**
     * Intent that started the profile, reused to relaunch it and to match the result delivered to
     * home.
     */
    private Intent profileIntent;

    @Test
    public void profileShowsUserAndClassClearsCacheAndSignsOut() throws Exception {
        UserProfile profile = openProfile("amy@example.com", "amy123", "Amy Chen");
        assertEquals("Amy Chen", text(profile, R.id.tvName));
        ImageView photo = profile.findViewById(R.id.ivUser);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // The photo must be a decoded bitmap, not the placeholder resource.
        assertNotEquals(R.drawable.user_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // no code stored yet: the bound class is fetched from the server
        waitFor(() -> "AHPRO1".equals(text(profile, R.id.etClassSN)));
        assertEquals("Taipei Mandarin Academy", text(profile, R.id.tvSchool));
        assertBound(profile, true);
        // The class lookup is a GET that carries the member's id.
        JSONObject get = requests("GET", "ClassAuth/AH/").get(0);
        assertEquals("amy@example.com", field(get, "MemberID"));
        // The fetched code and class id are also stored in the profile, which lets a later launch
        // skip the server.
        assertEquals("AHPRO1", profile("AuthCode"));
        assertEquals("C101", profile("ClassID"));

        // mkdirs must succeed, so the cache folder did not exist before; two files are put in it
        // so clearing has something to delete.
        File temp = new File(utilitys.getInstance().getSysInfo(60, profile), "tempfiles");
        assertTrue(temp.mkdirs() && new File(temp, "a.mp3").createNewFile() && new File(temp, "b.png").createNewFile());
        click(profile, R.id.btnClear);
        AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to clear the cache?", shadowOf(clear).getMessage().toString());
        confirm(clear);
        waitForToast("file cache deleted..");
        // The folder itself stays, but its files are gone.
        assertEquals(0, temp.list().length);

        // sign out with the button of the login type
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnFacebookSSO).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnGoogleSSO).getVisibility());
        // The push registration id is read before sign-out to show that it is kept.
        String regId = profile("regId");
        assertFalse(regId.isEmpty());
        // Set to false so that sign-out resetting it to true can be seen.
        utilitys.getInstance().setValuestoSP(profile, "canshowTutorial", "false");
        click(profile, R.id.btnLogin);
        AlertDialog signOut = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to sign out?", shadowOf(signOut).getMessage().toString());
        // Cancelling leaves the screen open.
        signOut.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(profile.isFinishing());
        click(profile, R.id.btnLogin);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(profile.isFinishing());
        // Every account column listed is emptied on sign-out, while regId below keeps its value.
        for (String column : new String[]{"userid", "name", "email", "pw", "AuthToken", "AuthCode", "SchoolName", "ClassID", "picture"})
            assertEquals(column, "", profile(column));
        assertEquals(regId, profile("regId"));
        assertEquals("true", utilitys.getInstance().getValuesfromSP(profile, "canshowTutorial", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        Intent result = shadowOf(profile).getResultIntent();
        // The result carries restart=true; delivered to home, it makes home finish.
        assertTrue(result.getBooleanExtra("restart", false));
        shadowOf(home).receiveResult(profileIntent, Activity.RESULT_OK, result);
        assertTrue(home.isFinishing());
    }

    @Test
    public void classCodeIsEnteredByTapOrKeyboard() throws Exception {
        UserProfile profile = openProfile("ben@example.com", "ben456", "Ben Wang");
        // This member has no class bound on the server, so the fetch ends with this toast and the
        // send icon stays.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Class information has not been bound yet."));
        assertBound(profile, false);
        assertEquals("", profile("AuthCode"));

        // Lower-case input is upper-cased before the lookup, as the not-found message shows NOPE.
        type(profile, R.id.etClassSN, "nope");
        click(profile, R.id.ivEnter);
        waitForToast("Class code NOPE was not found.");
        assertBound(profile, false);
        assertEquals("", profile("AuthCode"));

        type(profile, R.id.etClassSN, "ahbasic2");
        ((EditText) profile.findViewById(R.id.etClassSN)).onEditorAction(EditorInfo.IME_ACTION_DONE);   // keyboard Done
        waitForToast("You joined class C202 of Kaohsiung Chinese Center.");
        // get(1) because the failed lookup was the first POST to this path; the second carries the
        // code in upper case.
        assertEquals("AHBASIC2", field(requests("POST", "ClassAuth/AH/").get(1), "AuthCode"));
        assertEquals("AHBASIC2", text(profile, R.id.etClassSN));
        assertEquals("Kaohsiung Chinese Center", text(profile, R.id.tvSchool));
        assertBound(profile, true);
        assertEquals("AHBASIC2", profile("AuthCode"));
        // The server's member record gets the code as well.
        assertEquals("AHBASIC2", member("ben@example.com").get("ClassCode"));

        // tapping the field offers the send button again
        click(profile, R.id.etClassSN);
        // Tapping the bound field switches back to the send icon.
        assertBound(profile, false);
        type(profile, R.id.etClassSN, "AHPRO1");
        click(profile, R.id.ivEnter);
        waitFor(() -> "Taipei Mandarin Academy".equals(text(profile, R.id.tvSchool)));
        assertEquals("AHPRO1", profile("AuthCode"));

        // a stored code is shown without asking the server
        UserProfile again = launch(UserProfile.class, profileIntent);
        assertEquals("AHPRO1", text(again, R.id.etClassSN));
        assertEquals("Taipei Mandarin Academy", text(again, R.id.tvSchool));
        assertBound(again, true);
        // Still one GET: the relaunch used the stored code, and the bindings went by POST.
        assertEquals(1, requests("GET", "ClassAuth/AH/").size());

        // a new process reads the pro class back
        freshProcess();
        // After freshProcess, initialUser reloads the user, and the bound pro class sets isPro.
        BytesUser.getInstance().initialUser(again);
        assertTrue(BytesUser.getInstance().isPro);

        // with the server out of reach, the class status and the code entry each close their dialog
        server.stop();
        // ClassSN is cleared in memory so the relaunch goes to the server, which is now stopped.
        BytesUser.getInstance().ClassSN = "";
        UserProfile offline = launch(UserProfile.class, profileIntent);
        // Round 0 covers the fetch on launch and round 1 the tap on the send icon; both must show
        // the parse error toast and leave no dialog showing.
        for (int entry = 0; entry < 2; entry++) {
            if (entry == 1) click(offline, R.id.ivEnter);
            waitForToast(offline.getString(R.string.ErrorAtParsejson));
            // Reset so that round 1 waits for a new toast instead of seeing round 0's.
            ShadowToast.reset();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** A Google user signs out with the Google button; the next account, without a photo, is shown by name with the placeholder. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes files as a phone does
    public void googleUserSignsOutWithTheGoogleButton() {
        // The photo URL points at the test server, so the picture can be downloaded.
        UserProfile profile = openProfile(googleSignIn("g-1001", "Gina Ho", server.baseUrl() + "assets/AH/user.png"), "Gina Ho");
        assertNotNull(Auth.GoogleSignInApi.getSignedInAccount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btnGoogleSSO).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btnLogin).getVisibility());
        click(profile, R.id.btnGoogleSSO);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(profile.isFinishing());
        // Signing out with the Google button also clears the Google signed-in account.
        assertNull(Auth.GoogleSignInApi.getSignedInAccount());
        assertEquals("", profile("userid"));
        // isGoogleLogin is stored as the text false.
        assertEquals("false", profile("isGoogleLogin"));

        // A second account whose photo URL is null.
        profile = openProfile(googleSignIn("g-1002", "Ko Jia", null), "Ko Jia");
        assertEquals("Ko Jia", text(profile, R.id.tvName));
        ImageView photo = profile.findViewById(R.id.ivUser);
        Bitmap placeholder = ((BitmapDrawable) profile.getDrawable(R.drawable.user_placeholder)).getBitmap();
        // sameAs compares pixels, which is why native graphics mode is on; the shown bitmap must
        // be the placeholder's.
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap().sameAs(placeholder));
    }

    @Test
    public void languageSettingShowsAndChangesTheLanguage() {
        UserProfile profile = openProfile("amy@example.com", "amy123", "Amy Chen");
        click(profile, R.id.btnLang);
        Intent intent = nextStarted(profile);
        assertEquals(MemberSetting.class.getName(), intent.getComponent().getClassName());
        MemberSetting setting = launch(MemberSetting.class, intent);
        // Waits for the layout to become visible before checking which button is chosen.
        waitFor(() -> setting.findViewById(R.id.myLayout).getVisibility() == View.VISIBLE);
        assertEquals("amy@example.com", field(requests("GET", "UserConfig/AH/").get(0), "MemberID"));
        // CHT starts green and CHS yellow.
        assertChosen(setting, R.id.btnCHT, R.id.btnCHS);

        click(setting, R.id.btnCHS);
        // Tapping CHS posts the change; the test waits first for the server record, then for the
        // button colours.
        waitFor(() -> "CHS".equals(member("amy@example.com").get("Language")));
        waitFor(() -> chosen(setting, R.id.btnCHS));
        assertChosen(setting, R.id.btnCHS, R.id.btnCHT);
        assertEquals("CHS", field(requests("POST", "UserConfig/AH/").get(0), "Language"));
        click(setting, R.id.btnCHT);
        waitFor(() -> chosen(setting, R.id.btnCHT));
        assertChosen(setting, R.id.btnCHT, R.id.btnCHS);
        assertEquals("CHT", member("amy@example.com").get("Language"));

        // a refused request closes the screen with the server's message
        member("amy@example.com").put("AuthToken", "revoked");
        MemberSetting refused = launch(MemberSetting.class, intent);
        waitFor(refused::isFinishing);
        assertEquals("Your sign-in is not valid. Please sign in again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youtubePlayerLoadsTheVideoAndKeepsItsPlaceInFullScreen() {
        // youtubeMills is the shared start place; 0 starts from the beginning, and 12500 below
        // comes out at second 12.
        utilitys.getInstance().youtubeMills = 0;
        // A watch?v= link, from which the video id is read; the youtu.be link below gives the same
        // id.
        BytesYoutubePlayer player = launch(BytesYoutubePlayer.class, video("https://www.youtube.com/watch?v=M7lc1UVf-VE"));
        idle(0);
        YouTubePlayerTracker tracker = (YouTubePlayerTracker) get(player, "tracker");
        assertEquals("M7lc1UVf-VE", tracker.getVideoId());
        assertEquals(0f, tracker.getCurrentSecond(), 0.01f);
        assertEquals("Lesson video", player.getTitle().toString());
        // The YouTube button stays hidden in this screen.
        assertEquals(View.GONE, player.findViewById(R.id.youtube_button).getVisibility());

        utilitys.getInstance().youtubeMills = 12500;
        // Built only through start, so full screen can be toggled before the player is ready.
        var started = Robolectric.buildActivity(BytesYoutubePlayer.class, video("https://youtu.be/M7lc1UVf-VE")).create().start();
        YouTubePlayerView view = started.get().findViewById(R.id.youtube_player_view);
        view.enterFullScreen();     // before the player is ready: the place to start at stays
        view.exitFullScreen();
        assertEquals(12500, utilitys.getInstance().youtubeMills);
        player = started.resume().visible().get();
        idle(0);
        tracker = (YouTubePlayerTracker) get(player, "tracker");
        assertEquals("M7lc1UVf-VE", tracker.getVideoId());
        assertEquals(12f, tracker.getCurrentSecond(), 0.01f);

        // Five idle seconds of play move the tracker from 12 to 17.
        idle(5000);
        assertEquals(17f, tracker.getCurrentSecond(), 0.01f);
        view.enterFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        // Entering full screen stores the place, 17 seconds as 17000, and turns the screen to
        // landscape.
        assertEquals(17000, utilitys.getInstance().youtubeMills);
        assertEquals(17f, tracker.getCurrentSecond(), 0.01f);
        // Three idle seconds in full screen still leave the tracker at 17 after exiting, the
        // stored place.
        idle(3000);
        view.exitFullScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(17f, tracker.getCurrentSecond(), 0.01f);
    }

    // ---------------------------------------------------------------- helpers

    private UserProfile openProfile(String id, String password, String name) {
        // E-mail path: signIn gives the intent that opens home.
        return openProfile(signIn(id, password), name);
    }

    /** Home screen from the sign-in's intent, then its user card, once the photo has arrived. */
    private UserProfile openProfile(Intent main, String name) {
        // Storage, camera and microphone are granted before home launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA, RECORD_AUDIO);
        home = launch(FKMain.class, main);
        // Waiting for the name shows that home has loaded the user before the card is tapped.
        waitFor(() -> name.equals(text(home, R.id.tvUserName)));
        click(home, R.id.btnCard5);
        profileIntent = nextStarted(home);
        // Drops dialogs and toasts left by sign-in and home.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        return launch(UserProfile.class, profileIntent);
    }

    /** Signs in with a Google account (photo may be null); returns the FKMain intent. */
    private static Intent googleSignIn(String id, String name, String photo) {
        // Simulates the Google flow: the intent started by the sign-in button gets back a result
        // that carries the account extras.
        SSOLogin login = launch(SSOLogin.class, new Intent());
        click(login, R.id.sign_in_button);
        shadowOf(login).receiveResult(nextStarted(login), Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_EMAIL, id + "@example.com")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name).putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "gtoken")
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, photo));
        // The activity started after that result is the home screen.
        return nextStarted(login);
    }

    private static Intent video(String link) {
        // youtubelink carries the video link and TrackName becomes the title.
        return new Intent(RuntimeEnvironment.getApplication(), BytesYoutubePlayer.class)
                .putExtra("youtubelink", link).putExtra("TrackName", "Lesson video");
    }

    private static void assertBound(Activity profile, boolean bound) {
        // Bound shows the done icon and hides the send icon; unbound is the reverse.
        assertEquals(bound ? View.VISIBLE : View.GONE, profile.findViewById(R.id.ivDone).getVisibility());
        assertEquals(bound ? View.GONE : View.VISIBLE, profile.findViewById(R.id.ivEnter).getVisibility());
    }

    private static boolean chosen(Activity setting, int id) {
        // Chosen means the background was built from the green border drawable.
        return shadowOf(setting.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.textview_border_green;
    }

    private static void assertChosen(Activity setting, int green, int yellow) {
        assertTrue(chosen(setting, green));
        assertEquals(R.drawable.textview_border_yellow, shadowOf(setting.findViewById(yellow).getBackground()).getCreatedFromResId());
    }

    private List<JSONObject> requests(String method, String path) {
        List<JSONObject> found = new ArrayList<>();
        // Filters the server's recorded requests by method and exact path, in recorded order, so
        // get(0) and get(1) are the first and second matches.
        for (JSONObject r : server.requests()) if (r.get("method").equals(method) && r.get("path").equals(path)) found.add(r);
        return found;
    }
}
