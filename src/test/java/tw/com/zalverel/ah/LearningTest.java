/*
 * Robolectric tests, with native graphics so bitmap pixels can be checked, for the learning path:
 * book list, lesson list, course list, course web page, recorder page and choice quiz, all talking
 * to the stub server. Each test signs in and then walks down the screens: the bookList, lessonList
 * and courseList helpers chain one screen's started intent into the next launch. Assertions read
 * the server's recorded requests and member records, the started intents, toasts and dialogs, and
 * the WebView shadow's last loaded URL. The page's JavaScript bridge is reached by reflection, and
 * a fake media app with its own content provider answers the recorder and camera intents.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import tw.com.zalverel.ah.utils.BytesUser;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Book list, lesson list, course list, course web page, recorder page, choice quiz. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearningTest extends AppTestBase {
    /**
     * Prefix of the expected course-page URLs and of the requests handed to the WebView client
     * below.
     */
    private static final String BASE = "http://localhost:18089/";

    /**
     * Ben's book list is answered in simplified Chinese, with HTML titles rendered as two lines
     * and round covers; a slot with no book starts nothing, and the first book opens its lessons
     * with that book's JSON.
     */
    @Test
    public void bookListShowsBooksInServerLanguageAndOpensLessons() {
        signIn("ben@example.com", "ben456");
        BookList books;
        synchronized (server) {     // the screen leaves and comes back while the list is answered
            books = Robolectric.buildActivity(BookList.class, new Intent()).setup().pause().stop().restart().resume().get();
        }
        waitFor(() -> books.findViewById(R.id.CoursesLayout).getVisibility() == View.VISIBLE);
        // After the list is shown no dialog may still be showing, so the loading dialog was
        // closed.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        JSONObject req = request("BooksInfo/AH/");
        assertEquals("ben@example.com cht", field(req, "memberid") + " " + field(req, "language"));
        // the server answers CHS for ben: simplified titles, HTML rendered
        assertEquals("CHS", BytesUser.getInstance().Lang);
        assertEquals("第一册\n生活会话", text(books, R.id.tvBook1));
        // The cover must be square with a transparent corner and an opaque centre. Alpha is the
        // top byte of the ARGB pixel: for an opaque pixel, x >>> 24 is 255, and for a transparent
        // one it is 0.
        Bitmap cover = bitmap(books.findViewById(R.id.ivBook2));
        int size = cover.getWidth();
        assertEquals(size, cover.getHeight());
        assertEquals(0, cover.getPixel(0, 0) >>> 24);                 // round: transparent corner
        assertEquals(255, cover.getPixel(size / 2, size / 2) >>> 24);

        // Slot 7 has no book, so tapping it starts nothing.
        click(books, R.id.layoutBook7);
        assertNull(shadowOf(books).getNextStartedActivity());
        click(books, R.id.layoutBook1);
        Intent lessons = nextStarted(books);
        assertEquals("LessonList B1", cls(lessons) + " " + lessons.getStringExtra("BookID"));
        // The started intent carries the whole book as JSON; book B1 has two lessons.
        JSONObject book = (JSONObject) JSONValue.parse(lessons.getStringExtra("jsonBooksinfo"));
        assertEquals("B1", book.get("BookID"));
        assertEquals(2, ((JSONArray) book.get("Lessons")).size());
    }

    /**
     * A reply missing a book's TitleCht cannot be read, so the screen shows a toast and closes
     * with its dialog dismissed; expired tokens give the sign-in toast and also close the screen.
     */
    @Test
    public void bookListRefusedShowsMessageAndCloses() {
        signIn("amy@example.com", "amy123");
        ((JSONObject) ((JSONArray) server.data().get("books")).get(0)).remove("TitleCht");
        BookList broken = launch(BookList.class, new Intent());
        waitForToast("The server reply could not be read. Please try again later.");
        assertTrue(broken.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.expireTokens();
        BookList books = launch(BookList.class, new Intent());
        assertEquals("Your sign-in has expired.", waitForToast());
        assertTrue(books.isFinishing());
    }

    /**
     * Book 1 lists two lessons; tapping the second starts CourseList with BookID, LessonID and
     * Title, plus the lesson's JSON holding three courses.
     */
    @Test
    public void lessonListOpensCourseListOfALesson() {
        signIn("amy@example.com", "amy123");
        LessonList lessons = lessonList(R.id.layoutBook1);
        ListView list = lessons.findViewById(R.id.LessonsList);
        assertEquals(2, list.getAdapter().getCount());
        Intent courses = tap(lessons, R.id.LessonsList, 1);
        // extras joins the three values with "/", giving BookID/LessonID/Title.
        assertEquals("CourseList B1/L2/第二課 數字", cls(courses) + " " + extras(courses, "BookID", "LessonID", "Title"));
        assertEquals(3, ((JSONArray) ((JSONObject) JSONValue.parse(courses.getStringExtra("jsonLessoninfo"))).get("Courses")).size());
    }

    /** Rule: books whose IMG says "invisible" and lessons without Courses do nothing when tapped. */
    @Test
    public void disabledBooksAndLessonsWithoutCoursesDoNothing() {
        ((JSONObject) ((JSONArray) server.data().get("books")).get(1)).put("IMG", "book8_invisible");
        signIn("amy@example.com", "amy123");
        BookList books = bookList();
        assertEquals("第二冊\n旅行華語", text(books, R.id.tvBook2));
        click(books, R.id.layoutBook2);
        click(books, R.id.layoutBook7);
        assertNull(shadowOf(books).getNextStartedActivity());
        // Book 3 opens a lesson list whose first lesson has no Courses, so tapping that row starts
        // nothing.
        click(books, R.id.layoutBook3);
        LessonList lessons = launch(LessonList.class, nextStarted(books));
        ListView list = lessons.findViewById(R.id.LessonsList);
        // performItemClick is given a freshly built row view, as the list would pass its own.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }

    /**
     * Lesson 1 of book 1 lists four courses. The fourth is a video whose row image comes from the
     * server, and tapping it opens the player and records a portfolio entry with score 100. The
     * first opens the web page with the member's query.
     */
    @Test
    public void courseListShowsServerImagesAndOpensVideoAndWebPage() {
        signIn("amy@example.com", "amy123");
        CourseList courses = courseList(R.id.layoutBook1, 0);
        ListView list = courses.findViewById(R.id.CoursesList);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("影片：打招呼", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        // A 64-pixel width means the server's image replaced whatever default the row starts with.
        assertEquals(64, bitmap(row.findViewById(R.id.tvImg)).getWidth());     // the server's course.png, 64 x 64

        Intent video = tap(courses, R.id.CoursesList, 3);
        assertEquals("BytesYoutubePlayer https://www.youtube.com/watch?v=M7lc1UVf-VE", cls(video) + " " + extras(video, "youtubelink"));
        assertEquals("amy@example.com", field(request("setActivityPortfolio/AH/wwwLink/B1/L1/B1L1A4/100"), "memberid"));
        // The portfolio request is checked above; this waits until the server has also stored it
        // on the member.
        waitFor(() -> member("amy@example.com").get("Portfolio") != null);

        Intent page = tap(courses, R.id.CoursesList, 0);
        assertEquals("CourseWebView 課文", cls(page) + " " + extras(page, "FragmentTitle"));
        // The page URL keeps the course's own aid query and appends the encoded member ID, the
        // current token and Language=cht.
        assertEquals(BASE + "courses/Page.aspx?aid=B1L1A1&MemberID=amy%40example.com&AuthToken="
                + BytesUser.getInstance().AuthToken + "&Language=cht", page.getStringExtra("FragmentURL"));
    }

    /** Rule: a YouTube URL first, then a URL with "Record", then Type CHOICEQUIZ/STORYQUIZ, else the web page. */
    @Test
    public void courseRoutingByUrlThenType() {
        // Digs out books[0].Lessons[1].Courses[1], a STORYQUIZ, and gives it a YouTube URL; since
        // the URL is checked before Type, it must now route to the player.
        JSONObject story = (JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) server.data()
                .get("books")).get(0)).get("Lessons")).get(1)).get("Courses")).get(1);
        story.put("ActivityURL", "https://youtu.be/abcdefghijk");       // a STORYQUIZ with a YouTube link
        signIn("amy@example.com", "amy123");
        CourseList l1 = courseList(R.id.layoutBook1, 0);
        Intent reading = tap(l1, R.id.CoursesList, 1);
        assertEquals("CourseWebView", cls(reading));
        // getBooleanExtra falls back to true here, so false means the intent explicitly turned the
        // action bar off.
        assertFalse(reading.getBooleanExtra("showActionbar", true));
        // A URL containing "Record" routes to the recorder page with BookID/LessonID/ActivityID.
        Intent record = tap(l1, R.id.CoursesList, 2);
        assertEquals("CourseWebView_Recorder B1/L1/B1L1A3", cls(record) + " " + extras(record, "BookID", "LessonID", "ActivityID"));

        // Lesson 2 of book 1: a CHOICEQUIZ, the story quiz with its new YouTube link, and a plain
        // page.
        CourseList l2 = launch(CourseList.class, tap(lessonList(R.id.layoutBook1), R.id.LessonsList, 1));
        Intent quiz = tap(l2, R.id.CoursesList, 0);
        assertEquals("ChoiceQuiz CHOICEQUIZ/B1L2A1", cls(quiz) + " " + extras(quiz, "QuizType", "ActivityID"));
        assertEquals("BytesYoutubePlayer", cls(tap(l2, R.id.CoursesList, 1)));
        // Looks up the portfolio request for the video course that the tap above should have sent.
        request("setActivityPortfolio/AH/wwwLink/B1/L2/B1L2A2/100");
        assertEquals("CourseWebView", cls(tap(l2, R.id.CoursesList, 2)));
    }

    /**
     * Drives the page's bridge: a toast, an upload with no recorder app, a sound and a photo
     * uploaded through a fake media app, a thumbnail-only camera reply that uploads nothing, and
     * goback finishing the page.
     */
    @Test
    public void courseWebPageBridgeUploadsRecordingAndPhoto() throws Exception {
        signIn("amy@example.com", "amy123");
        Intent intent = tap(courseList(R.id.layoutBook2, 0), R.id.CoursesList, 3);
        CourseWebView page = launch(CourseWebView.class, intent);
        WebView web = page.findViewById(R.id.MyWebView);
        assertEquals(intent.getStringExtra("FragmentURL"), shadowOf(web).getLastLoadedUrl());

        js(web, "showToast", "Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
        js(web, "callback", "uploadSound");
        // Before any recorder app is installed, asking for a sound can only produce this error
        // toast.
        assertEquals("Record App error!", ShadowToast.getTextOfLatestToast());

        installMediaApp();
        // 3000 and 5000 bytes give the two uploads different sizes, checked in order below.
        String sound = upload(page, web, "uploadSound", MediaStore.Audio.Media.RECORD_SOUND_ACTION, "setSoundURL", 3000);
        String photo = upload(page, web, "uploadIMG", MediaStore.ACTION_IMAGE_CAPTURE, "setIMGURL", 5000);
        assertNotEquals(sound, photo);
        // a camera app without an output file answers with a thumbnail and no URI: nothing to upload
        js(web, "callback", "uploadIMG");
        shadowOf(page).receiveResult(nextStarted(page), Activity.RESULT_OK, thumbnail());
        // idle(0) runs whatever the result posted, so the count below includes any upload it might
        // have started.
        idle(0);
        // Still two uploads: the thumbnail reply carries no URI and is ignored.
        assertEquals(2, requests("app/information/InformationAndroidVersion/").size());
        JSONArray uploads = (JSONArray) member("amy@example.com").get("Uploads");
        assertEquals("3000 5000", ((JSONObject) uploads.get(0)).get("Size") + " " + ((JSONObject) uploads.get(1)).get("Size"));

        js(web, "goback");
        assertTrue(page.isFinishing());
    }

    /**
     * Sounds are fetched once into tempfiles and served from there; fonts are served from the
     * app's assets. A page titled "404 Not Found" is swapped for the local nofile page, and a
     * meeting course opens its link outside the app and closes.
     */
    @Test
    public void courseWebPageCachesSoundServesFontsAndHandlesMissingPagesAndMeet() throws Exception {
        signIn("amy@example.com", "amy123");
        CourseWebView page = launch(CourseWebView.class, tap(courseList(R.id.layoutBook1, 0), R.id.CoursesList, 1));
        WebView web = page.findViewById(R.id.MyWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        String mp3 = BASE + "assets/AH/sound1.mp3";
        // On the first request the client returns null, so the WebView loads the sound itself
        // while the app downloads a copy named AH plus the file name.
        assertNull(client.shouldInterceptRequest(web, get(mp3)));
        File cached = new File(page.getExternalFilesDir(null), "tempfiles/AHsound1.mp3");
        byte[] original = Files.readAllBytes(Paths.get("stubs/server/files/sound1.mp3"));
        // The copy is complete when its length equals the stub file's and the download dialog has
        // closed.
        waitFor(() -> cached.length() == original.length && !ShadowDialog.getLatestDialog().isShowing());
        // The second request is answered from the cached bytes.
        assertArrayEquals(original, client.shouldInterceptRequest(web, get(mp3)).getData().readAllBytes());
        client.shouldInterceptRequest(web, get(mp3));
        // One server request in total for three intercepts, so later intercepts never go back to
        // the network.
        assertEquals(1, server.requests().stream().filter(r -> r.get("path").equals("assets/AH/sound1.mp3")).count());
        assertTrue(cached.delete());      // the cache cleared, as the profile page does
        fetchSound(page, client, web);
        cutDownload(page, client, web);

        // A font under assets/AH is served from the app's own assets with the font MIME type; a
        // font name it does not ship gives null.
        WebResourceResponse font = client.shouldInterceptRequest(web, get(BASE + "assets/AH/chs.ttf"));
        assertEquals("application/x-font-ttf", font.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/chs.ttf")), font.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(web, get(BASE + "assets/AH/other.ttf")));

        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).pushEntryToHistory("閱讀");     // the page's title
        // A page whose title is not the error title stays where it is.
        client.onPageFinished(web, url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // a link to a page the server does not know: it comes back titled "404 Not Found"
        String gone = BASE + "courses/Gone.aspx";
        // The client handles the link itself (returns true) and loads it into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, gone));
        assertEquals(gone, shadowOf(web).getLastLoadedUrl());
        // The real 404 page is fetched so its title can be put into the WebView history, as a page
        // load would do.
        HttpURLConnection c = (HttpURLConnection) new URL(gone).openConnection();
        assertEquals(404, c.getResponseCode());
        String html = new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets . match newlines, so the regex keeps only the text between the title tags.
        shadowOf(web).pushEntryToHistory(html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
        client.onPageFinished(web, gone);
        assertEquals("file:///android_asset/nofile.htm", shadowOf(web).getLastLoadedUrl());

        // Book 2, first lesson, third course is a meeting: the page starts ACTION_VIEW on its link
        // and finishes.
        CourseWebView live = launch(CourseWebView.class, tap(courseList(R.id.layoutBook2, 0), R.id.CoursesList, 2));
        Intent view = nextStarted(live);
        assertEquals(Intent.ACTION_VIEW + " https://meet.google.com/ahx-demo-cls", view.getAction() + " " + view.getDataString());
        assertTrue(live.isFinishing());
    }

    /**
     * Recorder page: a refused or interrupted microphone request closes it. With the microphone
     * granted it loads the page and injects showRecord. Too short a recording is refused and a
     * cancel releases the recorder. A 2048-byte recording can be played and uploaded with its
     * question IDs, after which the page goes to the next question.
     */
    @Test
    public void recorderPageRecordsAndUploadsTheAnswer() throws Exception {
        signIn("amy@example.com", "amy123");
        Intent intent = tap(courseList(R.id.layoutBook1, 0), R.id.CoursesList, 2);
        String[] mic = {android.Manifest.permission.RECORD_AUDIO};
        CourseWebView_Recorder denied = launch(CourseWebView_Recorder.class, intent);
        assertArrayEquals(mic, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        // Request code 200 is what the page is expected to use; a denial shows the permission
        // toast and finishes.
        denied.onRequestPermissionsResult(200, mic, new int[]{PERMISSION_DENIED});
        assertEquals("This feature need your permission to start activity.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        CourseWebView_Recorder interrupted = launch(CourseWebView_Recorder.class, intent);
        // Empty arrays, as Android delivers for an interrupted request, also finish the page.
        interrupted.onRequestPermissionsResult(200, new String[0], new int[0]);   // the request was interrupted
        assertTrue(interrupted.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        CourseWebView_Recorder rec = launch(CourseWebView_Recorder.class, intent);
        // With the microphone granted in advance, no request is made.
        assertNull(shadowOf(rec).getLastRequestedPermission());
        WebView web = rec.findViewById(R.id.MyWebView);
        assertEquals(intent.getStringExtra("FragmentURL"), shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        fetchSound(rec, client, web);
        cutDownload(rec, client, web);
        installMediaApp();
        js(web, "callback", "uploadIMG");   // the camera answers with a thumbnail and no URI
        shadowOf(rec).receiveResult(nextStarted(rec), Activity.RESULT_OK, thumbnail());
        // At 100% progress the page injects a showRecord function that calls the bridge.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals("javascript:function showRecord(){mobiledevice.showRecord();}", shadowOf(web).getLastLoadedUrl());
        js(web, "setQID", "RQ1", "1");      // as the page's getQID() does
        js(web, "showRecord");
        waitFor(() -> rec.findViewById(R.id.cvRecord).getVisibility() == View.VISIBLE);

        record(rec, 600);
        // A 600-byte file is refused with this toast while the 2048-byte one below is accepted,
        // and Upload stays hidden.
        assertEquals("尚未完成錄音，請點選錄音按鈕重新作答", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rec.findViewById(R.id.ivUpload).getVisibility());
        // cancel while recording: the microphone is let go and a new recording can start
        click(rec, R.id.ivRecorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ivRecord).performClick();
        // mRecorder is read after Record is pressed, so it is the recorder of this recording.
        MediaRecorder recorder = ReflectionHelpers.getField(rec, "mRecorder");
        dialog.findViewById(R.id.ivCancel).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        record(rec, 2048);
        // Visibility codes: 0 is VISIBLE and 8 is GONE, so Play and Upload show and Next is
        // hidden.
        assertEquals("0 0 8", visibility(rec, R.id.ivPlay, R.id.ivUpload, R.id.ivNext));
        // the first Play: the page's player, never prepared, throws on stop() as a device's does
        shadowOf((MediaPlayer) ReflectionHelpers.getField(rec, "mMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Registers a 1000 ms media entry for the recording's file so the player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) ReflectionHelpers.getField(rec, "mFileName")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(rec, R.id.ivPlay);
        waitFor(() -> ((MediaPlayer) ReflectionHelpers.getField(rec, "mMediaPlayer")).isPlaying());

        click(rec, R.id.ivUpload);
        waitFor(() -> "done".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject up = request("sendFile/AH");
        // The upload carries the member, book, lesson and activity, the question IDs set through
        // setQID, and the aac extension.
        assertEquals("amy@example.com B1 L1 B1L1A3 RQ1 1 aac", String.join(" ", field(up, "memberid"), field(up, "bookid"),
                field(up, "lessonid"), field(up, "activityid"), field(up, "questionid"), field(up, "subquestionid"), field(up, "fileext")));
        assertEquals("2048", "" + ((JSONObject) ((JSONArray) member("amy@example.com").get("Uploads")).get(0)).get("Size"));
        // After upload the page is told to go to the next question, and only Next remains visible
        // ("8 8 0").
        assertEquals("javascript:goNext();", shadowOf(web).getLastLoadedUrl());
        assertEquals("8 8 0", visibility(rec, R.id.ivPlay, R.id.ivUpload, R.id.ivNext));

        js(web, "goback");
        assertEquals("completed!", ShadowToast.getTextOfLatestToast());
        assertTrue(rec.isFinishing());
    }

    /**
     * Two questions: the first is answered right and the second wrong, which gives 50 and closes
     * the quiz. Reopening shows the last score in a dialog, with the quiz layout hidden until
     * Restart.
     */
    @Test
    public void choiceQuizScoresAnswersThenShowsLastScore() {
        signIn("amy@example.com", "amy123");
        Intent intent = tap(courseList(R.id.layoutBook1, 1), R.id.CoursesList, 1);
        ChoiceQuiz quiz = quiz(intent);
        assertEquals("故事：小明買水果", quiz.getTitle().toString());
        assertEquals("1 小明買了幾個蘋果？", text(quiz, R.id.txtQuestionNumber) + " " + text(quiz, R.id.txtQuestion));

        assertEquals("Correct Answer!", answer(quiz, R.id.btnItem2));
        frames(() -> "2".equals(text(quiz, R.id.txtQuestionNumber)));
        // The second question has fewer choices, so the third button is hidden.
        assertEquals(View.GONE, quiz.findViewById(R.id.btnItem3).getVisibility());
        assertEquals("Wrong Answer!", answer(quiz, R.id.btnItem2));
        frames(quiz::isFinishing);
        assertEquals("Quiz finished. Your score: 50.", ShadowToast.getTextOfLatestToast());
        // One score per answer (1 or 0) keyed by subquestion, then the final score, whose request
        // has no subquestionid and so joins as "null".
        assertEquals(Arrays.asList("1:1", "2:0", "null:50"), scores());

        ChoiceQuiz again = launch(ChoiceQuiz.class, intent);
        frames(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvScore) != null);
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(last.isShowing());
        assertEquals("50", ((TextView) last.findViewById(R.id.tvScore)).getText().toString());
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.myLayout).getVisibility());
        last.findViewById(R.id.ivRestart).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.myLayout).getVisibility());
    }

    /** Rule: each answer scores 0/1, the final score is the truncated percentage of right answers. */
    @Test
    public void quizPercentageIsTruncated() {
        signIn("amy@example.com", "amy123");
        ChoiceQuiz quiz = quiz(tap(courseList(R.id.layoutBook1, 1), R.id.CoursesList, 0));
        // Holding the lock also keeps the score post from completing, so the dialog is checked
        // while it still blocks a second tap.
        synchronized (server) {     // until the score is posted, a dialog keeps the answers from a second tap
            assertEquals("Correct Answer!", answer(quiz, R.id.btnItem3));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        frames(() -> "2".equals(text(quiz, R.id.txtQuestionNumber)));
        assertEquals("Wrong Answer!", answer(quiz, R.id.btnItem3));
        frames(() -> "3".equals(text(quiz, R.id.txtQuestionNumber)));
        assertEquals("Correct Answer!", answer(quiz, R.id.btnItem1));
        frames(quiz::isFinishing);
        // Two of three right: 200 / 3 = 66.67, truncated to 66.
        assertEquals("Quiz finished. Your score: 66.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        assertEquals(Arrays.asList("1:1", "2:0", "3:1", "null:66"), scores());
        // The final score is also stored on the member, as a string, under the quiz ID.
        assertEquals("66", ((JSONObject) member("amy@example.com").get("QuizScores")).get("Q101"));
    }

    // ---- helpers
    private BookList bookList() {
        // Launches the book list and waits until the list is visible, so the cards can be clicked.
        BookList books = launch(BookList.class, new Intent());
        waitFor(() -> books.findViewById(R.id.CoursesLayout).getVisibility() == View.VISIBLE);
        return books;
    }

    /**
     * Clicks the given book card and launches the LessonList the click started.
     */
    private LessonList lessonList(int card) {
        BookList books = bookList();
        click(books, card);
        return launch(LessonList.class, nextStarted(books));
    }

    /**
     * Chains book card, then lesson row, then CourseList launch.
     */
    private CourseList courseList(int card, int lesson) {
        return launch(CourseList.class, tap(lessonList(card), R.id.LessonsList, lesson));
    }

    /**
     * Joins the string extras with "/"; a missing extra shows up as "null", because StringJoiner
     * writes null that way.
     */
    private static String extras(Intent intent, String... keys) {
        StringJoiner out = new StringJoiner("/");
        for (String k : keys) out.add(intent.getStringExtra(k));
        return out.toString();
    }

    /**
     * Visibility codes joined by spaces, e.g. "0 0 8".
     */
    private static String visibility(Activity activity, int... ids) {
        StringJoiner out = new StringJoiner(" ");
        for (int id : ids) out.add(String.valueOf(activity.findViewById(id).getVisibility()));
        return out.toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // waitFor polls until the view holds a BitmapDrawable, since images load in the
        // background.
        return waitFor(() -> view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null);
    }

    /** ChoiceQuiz's layout listeners ask for a new layout on every frame: frames are run one at a time. */
    private static ChoiceQuiz quiz(Intent intent) {
        // Pausing before launch keeps the first frames under the test's control.
        ShadowChoreographer.setPaused(true);
        ChoiceQuiz quiz = launch(ChoiceQuiz.class, intent);
        frames(() -> quiz.findViewById(R.id.myLayout).getVisibility() == View.VISIBLE);
        return quiz;
    }

    private static String answer(ChoiceQuiz quiz, int button) {
        // Cleared first, so a tap that shows no toast returns null instead of an earlier message.
        ShadowToast.reset();
        click(quiz, button);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Score posts in the order sent, as subquestionid:score.
     */
    private List<String> scores() {
        List<String> out = new ArrayList<>();
        for (JSONObject r : server.requests())
            if (r.get("path").equals("setQuestionScore/AH/")) out.add(field(r, "subquestionid") + ":" + field(r, "score"));
        return out;
    }

    /** Calls the page's bridge as the page's script would: only @JavascriptInterface methods are reachable. */
    private static void js(WebView web, String method, String... args) throws Exception {
        // The bridge is the object registered under the name "mobiledevice".
        Object bridge = shadowOf(web).getJavascriptInterface("mobiledevice");
        // Every bridge parameter is taken to be a String, as JavaScript passes them here.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // getDeclaredMethod only finds methods declared on the bridge's own class, and the
        // annotation check rejects any that the page could not call.
        Method m = bridge.getClass().getDeclaredMethod(method, types);
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        // Needed when the bridge class is not public, as an inner class often is.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private static WebResourceRequest get(String url) {
        // A minimal sub-resource GET with no headers, enough for shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** WebView asks for a sound from a worker thread of its own; the sound comes into the page's cache. */
    private static void fetchSound(Activity page, WebViewClient client, WebView web) throws Exception {
        // join makes sure the intercept call has returned before the cache is polled.
        Thread worker = new Thread(() -> client.shouldInterceptRequest(web, get(BASE + "assets/AH/sound1.mp3")));
        worker.start();
        worker.join();
        File cached = new File(page.getExternalFilesDir(null), "tempfiles/AHsound1.mp3");
        waitFor(() -> cached.length() == new File("stubs/server/files/sound1.mp3").length() && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The network drops partway through a sound's download: no part of it stays in the cache. */
    private static void cutDownload(Activity page, WebViewClient client, WebView web) throws Exception {
        // brokenOff gives a URL whose download stops partway; once the dialog closes, no file may
        // remain.
        client.shouldInterceptRequest(web, get(brokenOff("/assets/AH/cut.mp3")));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(page.getExternalFilesDir(null), "tempfiles/AHcut.mp3").exists());
    }

    private static Intent thumbnail() {
        // An 8x8 bitmap under "data" with no data URI, the shape of a camera thumbnail reply.
        return new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** The record dialog: record, the microphone fills the file, stop. */
    private static void record(CourseWebView_Recorder rec, int bytes) throws Exception {
        click(rec, R.id.ivRecorder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ivRecord).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.giv_recording).getVisibility());
        // The timer reading 89 shows the recording is under way before the file is written.
        waitFor(() -> "89".equals(((TextView) dialog.findViewById(R.id.tvTimer)).getText().toString()));
        // Fills the recorder's output file with the given number of zero bytes, as the microphone
        // would.
        try (FileOutputStream out = new FileOutputStream((String) ReflectionHelpers.getField(rec, "mFileName"))) {
            out.write(new byte[bytes]);
        }
        // Stop closes the dialog and leaves the file for the page's size check.
        dialog.findViewById(R.id.ivStop).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A recorder and camera app on the device that the page's buttons can start. */
    private static void installMediaApp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A single component answers both the sound and image actions; the DEFAULT category is
        // needed for implicit intents to resolve to it.
        ComponentName app = new ComponentName("com.example.media", "com.example.media.Capture");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        filter.addAction(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
        // Registers the provider under the authority that upload builds its content URIs with.
        Robolectric.setupContentProvider(MediaApp.class, "com.example.media");
    }

    /** Taps a page button, the media app answers with a file of size bytes; returns the uploaded file's URL. */
    private String upload(Activity page, WebView web, String button, String action, String jsFunction, int size) throws Exception {
        js(web, "callback", button);
        Intent started = nextStarted(page);
        assertEquals(action, started.getAction());
        // A temporary file of the requested size is what the media app "recorded" or "took".
        File file = File.createTempFile("capture", ".bin");
        Files.write(file.toPath(), new byte[size]);
        Intent data = new Intent().setData(Uri.parse("content://com.example.media/item?file=" + Uri.encode(file.getPath())));
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, data);
        String prefix = "javascript:" + jsFunction + "('";
        // Polls until the page is called back through the given JavaScript function.
        String call = waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith(prefix) ? shadowOf(web).getLastLoadedUrl() : null);
        // Cuts off the prefix and the last three characters that close the call, leaving the JSON
        // reply.
        JSONObject reply = (JSONObject) JSONValue.parse(call.substring(prefix.length(), call.length() - 3));
        assertEquals("1", reply.get("result"));
        JSONObject req = request("app/information/InformationAndroidVersion/");
        // The upload request carries the member ID and the current token.
        assertEquals("amy@example.com " + BytesUser.getInstance().AuthToken, field(req, "memberid") + " " + field(req, "authtoken"));
        return (String) reply.get("FileURL");
    }

    /** The media app's content provider: an item's _data column is the file it recorded or took. */
    public static class MediaApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection and selection and always returns one row whose _data is the uri's
         * file parameter.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{uri.getQueryParameter("file")});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
