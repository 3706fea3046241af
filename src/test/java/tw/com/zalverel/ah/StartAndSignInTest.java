/*
 * Exercises app start through to a signed-in member. The splash posts the device profile and warns
 * when the app signature is not accepted. After 3.5 s it routes to Tutorial, SSOLogin or FKMain,
 * depending on whether Done was pressed and whether a member is signed in. Sign-in by id and
 * password, Facebook or Google posts to the login endpoint and leaves the member in BytesUser.
 * Push tokens and messages are covered last. Tests read the requests the app sent to the local
 * server and edit its data to change later answers.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.firebase.messaging.RemoteMessage;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the tutorial, the sign-in screen and push messages. */
public class StartAndSignInTest extends AppTestBase {
    /**
     * Request paths matched against the server's recorded requests.
     */
    private static final String PROFILE = "profile/AH/Android/";
    private static final String LOGIN = "Auth/AH/Login/Android/";
    /**
     * Facebook picture URL, expected back unchanged in the post and in BytesUser, unlike Google's
     * photo URL, whose size is rewritten.
     */
    private static final String PICTURE = "https://graph.example.com/profilepic/?asid=10001&height=250&hash=AeQx";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Device profile and warning on a fresh install, Tutorial after 3.5 s; a class link reaches FKMain, through the tutorial when it is due. */
    @Test
    public void splashReportsDeviceAndRoutes() {
        // The package manager's launcher intent, so the splash starts as it does from the home
        // screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreen splash = launch(SplashScreen.class, launcher);
        // Waits for the splash's first profile post, which reports the app name and version.
        JSONObject profile = waitFor(() -> last(PROFILE));
        assertEquals("AH", field(profile, "appname"));
        assertEquals("1", field(profile, "appversion"));
        // On a fresh install the signature is not yet among the server's accepted ones, so a
        // warning mentioning Google Play appears.
        assertTrue(waitForToast().contains("Google Play"));
        // 3400 ms passes with nothing started, and 100 ms more brings the route, so the delay is
        // exactly 3500 ms.
        idle(3400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(100);
        Intent next = nextStarted(splash);
        assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // the user signs in, then opens a class link while the tutorial is due, and once more after it
        signIn("amy@example.com", "amy123");
        // The class link resolves through the manifest to SplashScreen; its classid must survive
        // the tutorial and reach FKMain.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalverelah://class?classid=C101"));
        ResolveInfo handler = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashScreen.class.getName(), handler.activityInfo.name);
        splash = launch(SplashScreen.class, link.setClassName(app, handler.activityInfo.name));
        idle(3500);
        Tutorial tutorial = launch(Tutorial.class, nextStarted(splash));
        click(tutorial, com.github.paolorotolo.appintro.R.id.done);
        Intent main = nextStarted(tutorial);
        assertEquals(FKMain.class.getName(), main.getComponent().getClassName());
        assertEquals("C101", main.getStringExtra("classid"));
        // Done is now stored, so the same link goes straight from the splash to FKMain with the
        // classid.
        splash = launch(SplashScreen.class, link);
        idle(3500);
        main = nextStarted(splash);
        assertEquals(FKMain.class.getName(), main.getComponent().getClassName());
        assertEquals("C101", main.getStringExtra("classid"));

        // an accepted app signature: no warning
        ((List<Object>) server.data().get("appSigns")).add(field(profile, "appsign"));
        ShadowToast.reset();
        // Counts earlier posts so the wait below detects the new one, then lets any toast arrive
        // before checking that there is none.
        int posts = requests(PROFILE).size();
        launch(SplashScreen.class, launcher);
        waitFor(() -> requests(PROFILE).size() > posts);
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Back during the delay: nothing opens after it
        idle(3500);
        nextStarted(splash);
        splash = launch(SplashScreen.class, launcher);
        // Back within the delay cancels the pending route.
        splash.onBackPressed();
        idle(3500);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Done stores closeTutorial and routes like the splash, which then skips the tutorial. */
    @Test
    public void tutorialDoneIsRemembered() {
        // With nobody signed in, Done leads to SSOLogin, and a new splash also skips the tutorial
        // and goes there.
        Tutorial tutorial = launch(Tutorial.class, new Intent(app, Tutorial.class));
        click(tutorial, com.github.paolorotolo.appintro.R.id.done);
        assertEquals(SSOLogin.class.getName(), nextStarted(tutorial).getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertEquals(SSOLogin.class.getName(), splashRoute());

        // Once signed in, both the splash and Done lead to FKMain.
        signIn("ben@example.com", "ben456");
        assertEquals(FKMain.class.getName(), splashRoute());
        tutorial = launch(Tutorial.class, new Intent(app, Tutorial.class));
        click(tutorial, com.github.paolorotolo.appintro.R.id.done);
        assertEquals(FKMain.class.getName(), nextStarted(tutorial).getComponent().getClassName());

        // started from the main screen, Done returns to it
        tutorial = launch(Tutorial.class, new Intent(app, Tutorial.class).putExtra("startbymain", true));
        click(tutorial, com.github.paolorotolo.appintro.R.id.done);
        assertTrue(tutorial.isFinishing());
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    /** A member who signed up on the server's page signs in; BytesUser reads back token and password. */
    @Test
    public void signInWithIdAndPassword() throws Exception {
        // Creates the account through the server's own sign-up form; values are URL-encoded
        // because they hold @, !, . and a space.
        String page = httpPost(server.baseUrl() + "functions/SignUp.aspx",
                "ID=" + enc("dora@example.com") + "&PW=" + enc("p@ss.word!") + "&Name=" + enc("Dora Lee"));
        assertTrue(page.contains("created"));

        Intent main = signIn("dora@example.com", "p@ss.word!");
        assertEquals(FKMain.class.getName(), main.getComponent().getClassName());
        // An id and password sign-in posts logintype idpw and the password exactly as typed.
        JSONObject login = last(LOGIN);
        assertEquals("idpw", field(login, "logintype"));
        assertEquals("p@ss.word!", field(login, "pw"));

        // Re-initialised from the application so the checks see the state the sign-in left behind.
        BytesUser user = BytesUser.getInstance();
        user.initialUser(app);
        assertTrue(user.hasLogin);
        assertEquals("Dora Lee", user.name);
        assertEquals("dora@example.com", user.userid);
        assertEquals("p@ss.word!", user.pw);
        // The token must be the one the server holds for this member.
        assertEquals(member("dora@example.com").get("AuthToken"), user.AuthToken);
        assertFalse(user.isFBLogin || user.isGoogleLogin);
    }

    /** Sign-in rules: an empty field asks for both; refusals show the server's msg; no answer shows the parse error. */
    @Test
    public void signInRefusedOrIncomplete() {
        SSOLogin login = launch(SSOLogin.class, new Intent());
        // Each pair leaves one field empty; both give the same toast and send no login request.
        String[][] empty = {{"", "amy123"}, {"amy@example.com", ""}};
        for (String[] idpw : empty) {
            ShadowToast.reset();
            type(login, R.id.etID, idpw[0]);
            type(login, R.id.etPW, idpw[1]);
            click(login, R.id.btnLogin);
            assertEquals(login.getString(R.string.Erroridpw), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(requests(LOGIN).isEmpty());

        // Each refusal shows the server's message verbatim and closes the progress dialog.
        String[][] refused = {{"amy@example.com", "amy999", "Wrong password."},
                {"nobody@example.com", "x", "No account nobody@example.com. Please sign up first."}};
        for (String[] c : refused) {
            type(login, R.id.etID, c[0]);
            type(login, R.id.etPW, c[1]);
            click(login, R.id.btnLogin);
            waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // With the server stopped there is no answer, and the screen shows the parse-error text.
        // The ID field still holds the last refused ID, since only the password is retyped.
        server.stop();
        type(login, R.id.etPW, "amy123");
        click(login, R.id.btnLogin);
        String unreadable = login.getString(R.string.ErrorAtParsejson);
        waitFor(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After a pause nothing was started and no member is stored.
        settle();
        assertNull(shadowOf(login).getNextStartedActivity());
        BytesUser.getInstance().initialUser(app);
        assertFalse(BytesUser.getInstance().hasLogin);
    }

    /** The Facebook sign-in's profile is saved and POSTed as LoginType facebook; FKMain opens. */
    @Test
    public void signInWithFacebook() {
        SSOLogin login = launch(SSOLogin.class, new Intent());
        // The Facebook button starts the login request, and its result is supplied directly. The
        // name and email hold & and +, which a form body must escape, so the equality checks below
        // show they arrive intact.
        click(login, R.id.btnFacebookSSO);
        Intent request = nextStarted(login);
        assertEquals(LoginButton.ACTION_LOGIN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(LoginButton.EXTRA_TOKEN, "fb-token-77").putExtra(LoginButton.EXTRA_ID, "fb10001")
                .putExtra(LoginButton.EXTRA_NAME, "Eve & Bo Wu").putExtra(LoginButton.EXTRA_EMAIL, "eve+ah@example.com")
                .putExtra(LoginButton.EXTRA_PICTURE, PICTURE));
        assertEquals(FKMain.class.getName(), nextStarted(login).getComponent().getClassName());

        JSONObject post = last(LOGIN);
        assertEquals("facebook", field(post, "logintype"));
        assertEquals("fb10001", field(post, "id"));
        assertEquals("eve+ah@example.com", field(post, "email"));
        assertEquals("Eve & Bo Wu", field(post, "name"));
        assertEquals("fb-token-77", field(post, "token"));
        assertEquals(PICTURE, field(post, "picture"));
        BytesUser user = BytesUser.getInstance();
        user.initialUser(app);
        assertTrue(user.isFBLogin);
        assertEquals("Eve & Bo Wu", user.name);
        assertEquals(PICTURE, user.picture);
        assertEquals(member("fb10001").get("AuthToken"), user.AuthToken);
    }

    /** The Google account is saved (photo at 200 px) and POSTed as LoginType google; FKMain opens. */
    @Test
    public void signInWithGoogle() {
        // The Google photo URL comes in with s96-c in its path. Only that segment becomes s200-c,
        // and the query's sz=96 is left unchanged.
        SSOLogin login = launch(SSOLogin.class, new Intent());
        click(login, R.id.btnGoogleSSO);
        Intent request = nextStarted(login);
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "g20002").putExtra(GoogleSignInApi.EXTRA_EMAIL, "finn@example.com")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Finn Ho").putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "g-id-token")
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, "https://lh3.example.com/a/s96-c/photo.jpg?sz=96&v=2"));
        assertEquals(FKMain.class.getName(), nextStarted(login).getComponent().getClassName());

        JSONObject post = last(LOGIN);
        assertEquals("google", field(post, "logintype"));
        assertEquals("g20002", field(post, "id"));
        assertEquals("finn@example.com", field(post, "email"));
        assertEquals("Finn Ho", field(post, "name"));
        assertEquals("g-id-token", field(post, "token"));
        assertEquals("https://lh3.example.com/a/s200-c/photo.jpg?sz=96&v=2", field(post, "picture"));
        BytesUser user = BytesUser.getInstance();
        user.initialUser(app);
        assertTrue(user.isGoogleLogin);
        assertEquals("Finn Ho", user.name);
        assertEquals("https://lh3.example.com/a/s200-c/photo.jpg?sz=96&v=2", user.picture);
        assertEquals(member("g20002").get("AuthToken"), user.AuthToken);
    }

    /** The sign-up, terms and privacy links open the server's pages in CourseWebView. */
    @Test
    public void signUpTermsAndPrivacyLinks() throws Exception {
        SSOLogin login = launch(SSOLogin.class, new Intent());
        // Each row holds a button id, the server path it must load and the title expected in that
        // page.
        Object[][] links = {{R.id.btnSignUp, "functions/SignUp.aspx", "Create Account"},
                {R.id.btnTermofuse, "functions/Termsofuse.aspx", "Terms of Use"},
                {R.id.btnPrivacy, "functions/Privacy.aspx", "Privacy Policy"}};
        for (Object[] link : links) {
            click(login, (Integer) link[0]);
            Intent intent = nextStarted(login);
            assertEquals(CourseWebView.class.getName(), intent.getComponent().getClassName());
            CourseWebView page = launch(CourseWebView.class, intent);
            // The URL the WebView was last told to load must be the base URL plus the path, and
            // fetching it must return the right page.
            String url = shadowOf((WebView) page.findViewById(R.id.MyWebView)).getLastLoadedUrl();
            assertEquals(server.baseUrl() + link[1], url);
            assertTrue(httpGet(url).contains("<title>" + link[2]));
        }
    }

    /** The push token is kept in Profile.regId and POSTed as PushKey, at sign-in time and when renewed in a new process. */
    @Test
    public void pushTokenRegistered() throws Exception {
        // Opening SSOLogin posts the profile; the first post with a non-empty pushkey gives the
        // device token.
        launch(SSOLogin.class, new Intent());
        String token = waitFor(() -> requests(PROFILE).stream().map(r -> field(r, "pushkey"))
                .filter(k -> k != null && !k.isEmpty()).findFirst().orElse(null));
        signIn("amy@example.com", "amy123");
        // The same token is sent with the login, stored on the server's member and kept as
        // BytesUser.regId.
        assertEquals(token, field(last(LOGIN), "pushkey"));
        assertEquals(token, member("amy@example.com").get("PushKey"));
        BytesUser.getInstance().initialUser(app);
        assertEquals(token, BytesUser.getInstance().regId);

        // After onNewToken in a fresh process, the profile post carries the new key and the
        // signed-in id, and the server updates the member.
        freshProcess();   // the push service alone runs
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("renewed-token-1");
        JSONObject post = last(PROFILE);
        assertEquals("renewed-token-1", field(post, "pushkey"));
        assertEquals("amy@example.com", field(post, "id"));
        assertEquals("renewed-token-1", member("amy@example.com").get("PushKey"));
        // Another fresh process reads back the renewed token from the stored profile.
        freshProcess();
        assertEquals("renewed-token-1", profile("regId"));
    }

    /** A notification payload shows a notification opening FKMain; a data payload runs MyJobService. */
    @Test
    public void pushMessagesShownOrRunAsJob() {
        // The third argument is a notification body; it yields one notification whose tap intent
        // opens FKMain.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("ah-sender", null, "Lesson 2 is ready"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Lesson 2 is ready", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(FKMain.class.getName(), open.getComponent().getClassName());
        // Android 12 and later refuse this PendingIntent (no mutability flag) from a target of 31 or more
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S);
        // No job runs for a notification payload.
        assertTrue(ShadowLog.getLogsForTag("MyJobService").isEmpty());

        // A data payload with no body runs the job once (one MyJobService log) and adds no
        // notification.
        service.onMessageReceived(new RemoteMessage("ah-sender", Collections.singletonMap("type", "lesson"), null));
        assertEquals(1, ShadowLog.getLogsForTag("MyJobService").size());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    // ------------------------------------------------------------------ helpers

    /** Where a new splash goes once its delay has passed. */
    private String splashRoute() {
        // Uses an explicit intent with no link data, so only the tutorial and sign-in state choose
        // the route.
        SplashScreen splash = launch(SplashScreen.class, new Intent(app, SplashScreen.class));
        idle(3500);
        return nextStarted(splash).getComponent().getClassName();
    }

    /** Lets background threads answer for half a second. */
    private static void settle() {
        // The deadline is wall-clock time; waitFor just polls until it has passed.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String httpGet(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /**
     * Turning on output makes the connection send the form as a POST body.
     */
    private static String httpPost(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // A status other than 200 fails here, before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is copied and then decoded as UTF-8.
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
