/*
 * Drives the scan-to-learn flow through Robolectric against the local test server. ScanBook starts
 * the scanner with a book's dataset. Books accepts only codes from that book and returns the code.
 * AutoCourse looks the code up for the signed-in member, then opens a single result at once or
 * lists several results, and tapping an item routes by course type. Each test signs in first
 * because the lookup request carries the member id. Some tests edit the server's data to change
 * its replies.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.zalverel.ah.Books.Books;
import tw.com.zalverel.ah.utils.BytesUser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Scan to learn (ScanBook, Books) and the scan result (AutoCourse). */
public class ScanTest extends AppTestBase {
    /**
     * Exact toast text for a non-pro member, compared verbatim both for a single result and for a
     * tapped list item.
     */
    private static final String PRO_ONLY = "This unit is for advanced members only. Please contact the teacher to get the class code.";

    @Test
    public void scanningABookPageOpensItsCourse() {
        signIn("amy@example.com", "amy123");
        ScanBook scan = launch(ScanBook.class, new Intent());
        assertEquals("Scan Book", scan.getTitle().toString());
        assertEquals("Meizhou Chinese Book 10", ((TextView) scan.findViewById(R.id.tvBook10)).getText().toString());
        // Clicking the cards for books 7 to 10 starts nothing, which the null check below
        // confirms; book 2's card is the one that opens the scanner.
        for (int card : new int[]{R.id.layoutBook7, R.id.layoutBook8, R.id.layoutBook9, R.id.layoutBook10}) click(scan, card);
        assertNull(shadowOf(scan).getNextStartedActivity());
        click(scan, R.id.layoutBook2);
        Intent scanner = nextStarted(scan);
        // Class and dataset are joined into one string so a failure shows both; book 2 maps to the
        // dataset AH_B2.xml.
        assertEquals(Books.class.getName() + " AH_B2.xml", scanner.getComponent().getClassName() + " " + scanner.getStringExtra("ScanDataset"));

        // Granted before Books is launched so the scanner starts with camera access in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Books books = launch(Books.class, scanner);
        assertEquals("Scan Book 2", books.getTitle().toString());
        // A book 1 code given to the book 2 scanner is refused with a toast and the screen stays
        // open; AHB2P01 is then accepted and returned as scanResult with RESULT_OK.
        books.handleResult(new Result("AHB1P01", null, null, BarcodeFormat.QR_CODE));
        assertEquals("This code is not in this book, please scan again", ShadowToast.getTextOfLatestToast());
        assertFalse(books.isFinishing());
        books.handleResult(new Result("AHB2P01", null, null, BarcodeFormat.QR_CODE));
        assertTrue(books.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(books).getResultCode());
        Intent code = shadowOf(books).getResultIntent();
        assertEquals("AHB2P01", code.getStringExtra("scanResult"));

        // Hands the scanner's result back to ScanBook as if the scanner had returned, and ScanBook
        // then starts AutoCourse with the code under the extra ScanedCode.
        shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, code);
        Intent result = nextStarted(scan);
        assertEquals("AutoCourse AHB2P01", cls(result) + " " + result.getStringExtra("ScanedCode"));

        // One result, a YouTube course: the player opens at once
        AutoCourse course = launch(AutoCourse.class, result);
        // A single result starts its player straight away and AutoCourse finishes without showing
        // a list.
        Intent video = nextStarted(course);
        assertEquals("BytesYoutubePlayer https://youtu.be/M7lc1UVf-VE", cls(video) + " " + video.getStringExtra("youtubelink"));
        assertTrue(course.isFinishing());
        // The recorded lookup request pairs the scanned code with the signed-in member's id.
        JSONObject asked = request("ScanResult/AH/");
        assertEquals("AHB2P01 amy@example.com", field(asked, "scanid") + " " + field(asked, "memberid"));
    }

    @Test
    public void severalScanResultsStayListedAndRouteLikeCourses() {
        signIn("amy@example.com", "amy123");
        AutoCourse course;
        // The lifecycle round trip runs while the server's lock is held, so the reply must reach
        // the resumed screen: the list is filled and the progress dialog is closed afterwards.
        synchronized (server) {     // the screen leaves and comes back while the search is answered
            course = Robolectric.buildActivity(AutoCourse.class, new Intent().putExtra("ScanedCode", "AHB1P02"))
                    .setup().pause().stop().restart().resume().get();
        }
        ListView list = course.findViewById(R.id.CoursesList);
        waitFor(() -> list.getAdapter() != null);
        // Three results stay listed, nothing opens by itself and the screen stays open.
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("課文", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvTitle)).getText().toString());
        assertFalse(course.isFinishing());

        // Item 0 is a web page. Its URL carries aid, the member id URL-encoded (the @ becomes
        // %40), the current AuthToken and Language=cht.
        Intent page = tap(course, R.id.CoursesList, 0);
        assertEquals("CourseWebView", cls(page));
        assertEquals("http://localhost:18089/courses/Page.aspx?aid=B1L1A1&MemberID=amy%40example.com&AuthToken="
                + BytesUser.getInstance().AuthToken + "&Language=cht", page.getStringExtra("FragmentURL"));
        // Item 1 is a recording activity that receives its book, lesson and activity ids
        // separately.
        Intent record = tap(course, R.id.CoursesList, 1);
        assertEquals("CourseWebView_Recorder B1/L1/B1L1A3", cls(record) + " " + record.getStringExtra("BookID") + "/"
                + record.getStringExtra("LessonID") + "/" + record.getStringExtra("ActivityID"));
        Intent quiz = tap(course, R.id.CoursesList, 2);
        assertEquals("ChoiceQuiz CHOICEQUIZ B1L2A1", cls(quiz) + " " + quiz.getStringExtra("QuizType") + " " + quiz.getStringExtra("ActivityID"));
    }

    @Test
    public void pageWithoutLessonShowsServerMessageAndCloses() {
        signIn("amy@example.com", "amy123");
        // A page with no lesson shows the server's own message and closes.
        AutoCourse course = autoCourse("AHB3P01");
        assertEquals("No lesson is linked to page AHB3P01 yet.", waitForToast());
        assertTrue(course.isFinishing());

        // a course without its image in the reply
        ((JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) ((JSONArray) server.data().get("books")).get(0))
                .get("Lessons")).get(0)).get("Courses")).get(1)).remove("ActivityIMG");
        autoCourse("AHB1P01");
        waitForToast("The server reply could not be read. Please try again later.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rule: a course locked for members whose class is not pro is not opened, alone or in a list. */
    @Test
    public void proOnlyScanResultsOpenOnlyForProMembers() {
        // This member's class is not pro, so the single pro-only result shows the toast, closes
        // the screen and starts nothing.
        signIn("carl@example.com", "carl789");
        AutoCourse single = autoCourse("AHB1P03");
        assertEquals(PRO_ONLY, waitForToast());
        assertTrue(single.isFinishing());
        assertNull(shadowOf(single).getNextStartedActivity());

        AutoCourse several = autoCourse("AHB2P03");
        ListView list = several.findViewById(R.id.CoursesList);
        waitFor(() -> list.getAdapter() != null);
        // Cleared so the toast checked next can only come from the click on the locked item.
        ShadowToast.reset();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(PRO_ONLY, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(several).getNextStartedActivity());
        // Item 2 is a live-class link, which opens even for this member.
        Intent live = tap(several, R.id.CoursesList, 2);
        assertEquals("CourseWebView https://meet.google.com/ahx-demo-cls", cls(live) + " " + live.getStringExtra("FragmentURL"));

        // The second member may open the same code, and it goes straight to the reading page.
        signIn("amy@example.com", "amy123");
        Intent reading = nextStarted(autoCourse("AHB1P03"));
        assertEquals("CourseWebView", cls(reading));
        assertEquals("http://localhost:18089/courses/Reading.aspx?aid=B1L2A3&MemberID=amy%40example.com&AuthToken="
                + BytesUser.getInstance().AuthToken + "&Language=cht", reading.getStringExtra("FragmentURL"));
    }

    /**
     * Starts AutoCourse directly with a scanned code, skipping the book picker and the scanner.
     */
    private static AutoCourse autoCourse(String code) {
        return launch(AutoCourse.class, new Intent().putExtra("ScanedCode", code));
    }
}
