/*
 * Shows a list of course activities parsed from a JSON string passed in the launching intent, and
 * opens the right screen when one is tapped: a video player, a recorder web view, a quiz screen or
 * a plain web view, chosen by the item's URL and type. onCreate only stores the intent extras.
 * onStart scales text once, rebuilds the list on every call, resets the logger and initializes the
 * user. Tapping a YouTube item also starts setPortfolio, which posts a score in the background
 * using BookID, LessonID and the ActivityID field, so the click handler assigns ActivityID before
 * calling execute.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesMenuAdapter;
import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.CustomLogCatStrategy;
import tw.com.zalverel.ah.utils.utilitys;

public class CourseList extends Activity {

    /**
     * BookID, LessonID and Title come from the intent; ActivityID holds the most recently tapped
     * item's ID and is read later by setPortfolio when it builds its URL.
     */
    private String BookID, LessonID, ActivityID, Title;
    /**
     * jsonLessoninfo is the raw JSON carrying the "Courses" array; jsonActivityinfo holds the
     * tapped item's own JSON object text.
     */
    private String jsonLessoninfo, bookjsonResult, jsonActivityinfo;

    /**
     * Filled by createCourseList in array order, so an index here matches a ListView position,
     * which the click handler relies on through arg2.
     */
    private ArrayList<BytesMenuList> mycoursesList;

    /**
     * scaled limits text scaling to the first onStart; isFirst limits the delayed scroll-to-top to
     * the first list build.
     */
    private boolean scaled = false, isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courselist);

        Intent intent = getIntent();
        jsonLessoninfo = intent.getStringExtra("jsonLessoninfo");
        BookID = intent.getStringExtra("BookID");
        LessonID = intent.getStringExtra("LessonID");
        Title = intent.getStringExtra("Title");


        setStatusBar();

    }

    @SuppressLint("InlinedApi")
    private void setStatusBar() {
        // Status bar colouring needs Lollipop or later; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }
    }

    /**
     * The unchecked generic cast lets callers assign the found view to any View subtype without
     * casting, but a mismatched target type fails with ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    public final <E extends View> E getView(int id)
    {
        return (E) findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("LessonList", "onStart");

        // onStart runs again each time the activity returns to view, so without the flag the text
        // size setup would be applied repeatedly.
        if (!scaled){
            LinearLayout myLayout =  getView(R.id.CoursesLayout);
            utilitys.getInstance().setStaticTextSize(myLayout);
            scaled = true;
        }

        setTitle(Title);
        System.gc();

        // show course thumbnail list
        createCourseList();

        //Logger: one adapter, however often onStart runs
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder().logStrategy(new CustomLogCatStrategy()).tag("AAA").build();

        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

        BytesUser.getInstance().initialUser(this);

    }

    private void createCourseList(){
        String serverURL = utilitys.getInstance().getSysInfo(0, this);
        ListView listView = getView(R.id.CoursesList);
        String courseTitle = "";
        // If "Courses" is absent or null, no adapter is set and mycoursesList keeps its previous
        // value, yet the click listener below is still attached.
        JSONObject coursesObject = (JSONObject) JSONValue.parse(jsonLessoninfo);
        if (coursesObject.containsKey("Courses")){
            if (coursesObject.get("Courses")!=null){
                JSONArray courses = (JSONArray) coursesObject.get("Courses");
            mycoursesList = new ArrayList<>();

            // The title uses TitleCht when the user's Lang is "CHT" and TitleChs otherwise; the
            // image path is appended to the server URL, so server URL S and ActivityIMG "a.png"
            // give S + "a.png".
            for (int j = 0; j < courses.size(); j++) {
                JSONObject cell = (JSONObject) courses.get(j);

                if (BytesUser.getInstance().Lang.equals("CHT"))  courseTitle = cell.get("TitleCht").toString();
                else courseTitle =  cell.get("TitleChs").toString();

                // The click handler later parses getValue3 as this item's JSON and treats
                // getValue4 as its URL, so a missing ActivityURL becomes an empty string rather
                // than null.
                mycoursesList.add(new BytesMenuList(
                        courseTitle,
                        serverURL + cell.get("ActivityIMG").toString(),
                        cell.get("ActivityID").toString(),
                        "CourseList",
                        j, cell.toJSONString(),
                        cell.get("ActivityURL") != null ? cell.get("ActivityURL").toString() : ""));
            }

            listView.setAdapter(new BytesMenuAdapter(this, mycoursesList));
            utilitys.getInstance().setListViewHeight(listView, 0);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, View view, final int arg2, long arg3) {

                // Items with empty activity JSON are ignored on tap.
                if (!TextUtils.isEmpty(mycoursesList.get(arg2).getValue3())) {
                    jsonActivityinfo = mycoursesList.get(arg2).getValue3();
                    String serverURL = utilitys.getInstance().getSysInfo(0, CourseList.this);
                    String MemberID = BytesUser.getInstance().userid;
                    String AuthToken = BytesUser.getInstance().AuthToken;
                    // MemberID is URI-encoded here but AuthToken is appended as is; the language
                    // parameter is always "cht".
                    String Protocol1 = "&MemberID=" + Uri.encode(MemberID) + "&AuthToken=" + AuthToken + "&Language=" + "cht";
                    String fragmentURL = null;
                    // Absolute URLs are used unchanged; a relative path gets the server URL in
                    // front and Protocol1 behind, so "Page.aspx?id=5" becomes server URL +
                    // "Page.aspx?id=5&MemberID=…". Because Protocol1 starts with "&", relative
                    // paths are expected to already carry a query string.
                    if (mycoursesList.get(arg2).getValue4().startsWith("http"))
                         fragmentURL = mycoursesList.get(arg2).getValue4();
                    else{
                        fragmentURL = serverURL + mycoursesList.get(arg2).getValue4()+Protocol1;}

                    ActivityID = mycoursesList.get(arg2).getValue2();

                    JSONObject json = (JSONObject) JSONValue.parse(jsonActivityinfo);
                    String QuizType = json.get("Type").toString();

                    // The checks run in a fixed order: YouTube hosts first, then "Record" anywhere
                    // in the URL, then the quiz Type case-insensitively, and finally a plain web
                    // view. An item typed "ChoiceQuiz" whose URL contains "Record" therefore opens
                    // the recorder.
                    if (fragmentURL.contains("www.youtube.com") || fragmentURL.contains("youtu.be")) {
                        // set success portfolio
                        setPortfolio sp = new setPortfolio();
                        // The score is posted when the video is launched, not when it finishes;
                        // ActivityID was assigned above, before this call.
                        sp.execute();
                        Intent intent = new Intent(CourseList.this, BytesYoutubePlayer.class);
                        intent.putExtra("youtubelink", fragmentURL);
                        intent.putExtra("TrackName", mycoursesList.get(arg2).getTitle());
                        // Resets the shared YouTube position before the player starts.
                        utilitys.getInstance().youtubeMills = 0;
                        System.gc();
                        startActivityForResult(intent, 0);

                    } else if (fragmentURL.contains("Record")) {
                        Intent intent = new Intent(CourseList.this, CourseWebView_Recorder.class);
                        intent.putExtra("FragmentTitle", mycoursesList.get(arg2).getTitle());
                        intent.putExtra("FragmentURL", fragmentURL);
                        intent.putExtra("BookID", BookID);
                        intent.putExtra("LessonID", LessonID);
                        intent.putExtra("ActivityID", mycoursesList.get(arg2).getValue2());
                        // Pages whose URL contains Reading.aspx open without an action bar.
                        boolean showACB = fragmentURL.contains("Reading.aspx") ? false : true;
                        intent.putExtra("showActionbar", showACB);
                        startActivity(intent);
                        // for the rest course test
                    } else if (QuizType.toUpperCase().contains("CHOICEQUIZ")) {
                        Intent intent = new Intent(CourseList.this, ChoiceQuiz.class);
                        intent.putExtra("BookID", BookID);
                        intent.putExtra("LessonID", LessonID);
                        intent.putExtra("ActivityID", mycoursesList.get(arg2).getValue2());
                        intent.putExtra("QuizType", QuizType);
                        startActivity(intent);
                        // For Story type course test
                    } else if (QuizType.toUpperCase().contains("STORYQUIZ")){
                        // Story quizzes use the same ChoiceQuiz screen; the raw Type string is
                        // passed so that screen receives the original value.
                        Intent intent = new Intent(CourseList.this, ChoiceQuiz.class);
                        intent.putExtra("BookID", BookID);
                        intent.putExtra("LessonID", LessonID);
                        intent.putExtra("ActivityID", mycoursesList.get(arg2).getValue2());
                        intent.putExtra("QuizType", json.get("Type").toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(CourseList.this, CourseWebView.class);
                        intent.putExtra("FragmentTitle", mycoursesList.get(arg2).getTitle());
                        intent.putExtra("FragmentURL", fragmentURL);
                        boolean showACB = fragmentURL.contains("Reading.aspx") ? false : true;
                        intent.putExtra("showActionbar", showACB);
                        startActivity(intent);
                    }

                }
            }
        });

        // The scroll to top runs 200 ms later and only on the first build, so later onStart calls
        // keep the user's scroll position.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isFirst)
                {
                    ScrollView mScrollView = getView(R.id.ScrlView);
                    mScrollView .scrollTo(0, 0);
                }
                isFirst = false;
            }
        }, 200);
    }

    // for set success portfolio of the student progress
    private class setPortfolio extends AsyncTask<Void, Void, String> {
        final String statusOff = "0";
        final String statusOn = "1";
        final String statusDefault = "0";

        @Override
        protected String doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute then receives the result on the UI
            // thread.
            return postPortfolio(params);
        }
        @Override
        protected void onPostExecute(String result) {
            checkResponse(result);
        }

        protected String postPortfolio(Void... params) {

            String serverURL = utilitys.getInstance().getSysInfo(0, CourseList.this);
            // The path is
            // "setActivityPortfolio/<ProjectID>/wwwLink/<BookID>/<LessonID>/<ActivityID>/100", so
            // every post records a fixed score of 100.
            serverURL = serverURL + "setActivityPortfolio" +
                    "/" + utilitys.ProjectID +
                    "/wwwLink"
                    + "/" + BookID
                    + "/" + LessonID
                    + "/" + ActivityID
                    + "/100"
                    ;

            Map<String, String> headers = new HashMap<String, String>();
            // Credentials go in headers rather than the URL, with MemberID URI-encoded as in the
            // click handler.
            headers.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            headers.put("AuthToken", BytesUser.getInstance().AuthToken);
            return utilitys.getInstance().getfromURL_Post(serverURL, headers, null, CourseList.this);

        }
        protected void checkResponse(String result) {
            // Only checks whether the response parses as a JSON object; no UI feedback is given in
            // either case.
            if (!utilitys.getInstance().tryParseJsonObject(result)) {
                return;
            }
        }
    }
}
