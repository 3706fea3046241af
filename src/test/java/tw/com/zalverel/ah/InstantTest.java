/*
 * Robolectric tests for InstantActivity, the live class question. They check that answering sends
 * the chosen number and closes the screen, that a member without a class gets the server's message
 * and the screen closes, and that an unanswered question warns with five seconds left and closes
 * when its DurationTime runs out. open() pauses the choreographer before setup, so every frame
 * runs through the base class's frames helper. The controller is kept in a field so the @After
 * hook can pause, stop and destroy the activity.
 */
package tw.com.zalverel.ah;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/** Instant class quiz (InstantActivity). */
public class InstantTest extends AppTestBase {
    /**
     * Set by open() and read by leave(); it stays null in a test that never opens the screen,
     * which leave() checks for.
     */
    private ActivityController<InstantActivity> controller;

    @After
    public void leave() {
        // as Android does after finish(): once the screen stops, the countdown no longer speaks
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Checks that the action bar is hidden, the question text, all four choices and the countdown
     * image, plus the GET for the member; tapping the second choice shows a toast naming 2,
     * finishes the screen and POSTs to a path ending in /2.
     */
    @Test
    public void answeringTheInstantQuestionSendsItAndCloses() {
        signIn("amy@example.com", "amy123");
        InstantActivity quiz = open();
        frames(() -> quiz.findViewById(R.id.myLayout).getVisibility() == View.VISIBLE);
        assertFalse(quiz.getActionBar().isShowing());
        assertEquals("「謝謝」是什麼意思？", ((TextView) quiz.findViewById(R.id.tvQuestion)).getText().toString());
        int[] buttons = {R.id.btnItem1, R.id.btnItem2, R.id.btnItem3, R.id.btnItem4};
        String[] choices = {"Hello", "Thank you", "Goodbye", "Sorry"};
        for (int i = 0; i < 4; i++) {
            Button b = quiz.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, b.getVisibility());
            // The regex removes leading ASCII spaces, ideographic spaces (U+3000) and no-break
            // spaces (U+00A0), so the choice text compares whatever padding the button adds.
            assertEquals(choices[i], b.getText().toString().replaceAll("^[\\s\u3000\u00a0]+", ""));
        }
        ImageView ring = quiz.findViewById(R.id.ivCounter);
        frames(() -> ring.getDrawable() instanceof BitmapDrawable);
        // The first request to the quiz path is expected to be a GET carrying the member's ID.
        assertEquals("GET amy@example.com", request("IRS/AH/").get("method") + " " + field(request("IRS/AH/"), "memberid"));

        ShadowToast.reset();
        click(quiz, R.id.btnItem2);
        // The answer number is the 1-based button position: the second button sends 2, in both the
        // toast and the POST path.
        assertEquals("Your answer (2) has been sent to the teacher.", toast());
        assertTrue(quiz.isFinishing());
        assertEquals("POST", request("IRS/AH/IRS1/2").get("method"));
    }

    /**
     * The server's reply for a member with no class is shown as a toast and the screen finishes
     * without ever making the quiz layout visible.
     */
    @Test
    public void memberWithoutClassGetsServerMessageAndScreenCloses() {
        signIn("ben@example.com", "ben456");
        InstantActivity quiz = open();
        assertEquals("Please enter your class code first.", toast());
        assertTrue(quiz.isFinishing());
        assertNotEquals(View.VISIBLE, quiz.findViewById(R.id.myLayout).getVisibility());
    }

    /** Rule: the question closes itself when its DurationTime runs out, warning when 5 seconds are left. */
    @Test
    public void unansweredQuestionTimesOut() {
        ((JSONObject) ((JSONArray) server.data().get("irs")).get(0)).put("DurationTime", "7");
        // The start time lets the check below prove the question stayed open for its full
        // DurationTime of 7 seconds.
        signIn("carl@example.com", "carl789");
        long start = System.currentTimeMillis();
        InstantActivity quiz = open();
        frames(() -> quiz.findViewById(R.id.myLayout).getVisibility() == View.VISIBLE);
        controller.pause().stop().restart().resume();       // the user looks away and comes back
        // The warning toast comes first and the screen is still open at that point; the "Time is
        // up!!" toast and finishing follow.
        frames(() -> "5 seconds left!! ".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(quiz.isFinishing());
        frames(quiz::isFinishing);
        assertEquals("Time is up!! ", ShadowToast.getTextOfLatestToast());
        assertTrue(System.currentTimeMillis() - start >= 7000);
        // Only the initial GET was sent: a timeout posts no answer to any IRS1 path.
        assertEquals(1, requests("IRS/AH/").size());
        assertFalse(server.requests().stream().anyMatch(r -> r.get("path").toString().startsWith("IRS/AH/IRS1/")));
    }

    /** Its layout listeners ask for a new layout on every frame: frames are run one at a time (frames). */
    private InstantActivity open() {
        // Pausing must come before setup, otherwise the first frames would run before the test
        // could drive them.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(InstantActivity.class, new Intent());
        return controller.setup().get();
    }

    /**
     * Runs frames until any toast has been shown, then returns its text.
     */
    private static String toast() {
        frames(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
