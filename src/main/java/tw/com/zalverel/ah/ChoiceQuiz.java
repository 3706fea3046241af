/*
 * Runs a multiple-choice quiz with up to three options per question. On each start it posts the
 * book, lesson and activity IDs with the user's credentials to the QuizInfo API, keeps the
 * returned Questions array and shows the question at indexQuestion. A tap scores the choice
 * against that question's Answer, adds the score to allScore and posts it to setQuestionScore; an
 * accepted reply moves indexQuestion on and redraws the question. On the last question a second
 * post sends the percentage total, and the activity finishes when that post returns. If the server
 * reports an earlier score, a dialog offers to leave or retake before the quiz layout is shown.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

@SuppressLint({"ValidFragment", "JavascriptInterface"})
public class ChoiceQuiz extends Activity {
    // Holds the last-score dialog so that the restart card's listener can dismiss it.
    public AlertDialog builder;
    private ProgressDialog progressDialog;
    private Context mcontext;
    // Set only when QuizInfo succeeds and null before that; its size fixes the last index and the
    // divisor of the final percentage.
    private JSONArray Questionlists;
    // QuestionID comes from the QuizInfo response and goes with every score post, while
    // subQuestionID and thisAnswer belong to the question on screen and are replaced by
    // setthisQuestion.
    private String ActivityID, BookID, LessonID, QuestionID, QuizType, subQuestionID, thisAnswer;
    // indexQuestion is 0-based; thisScore is 1 or 0 for the latest tap; allScore counts correct
    // taps. Later starts reset none of them, so a reload shows the question already reached.
    private int indexQuestion = 0, thisScore = 0, allScore = 0;

    private boolean mIsRunning = true;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.choicequiz);
        Intent intent = this.getIntent();
        BookID = intent.getStringExtra("BookID");
        LessonID = intent.getStringExtra("LessonID");
        ActivityID = intent.getStringExtra("ActivityID");
        QuizType = intent.getStringExtra("QuizType");
        setStatusBar();
        setAnswerBtn();
    }

    private void setStatusBar() {
        // The status bar colour is set only on API 21 and above; older devices keep the theme's
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }
    }

    @SuppressWarnings("unchecked")
    public final <E extends View> E getView(int id) {
        return (E) findViewById(id);
    }

    public void onStart() {
        super.onStart();
        Log.d("ChoiceQuiz", "onStart");
        mcontext = this;
        // Runs on every start, not just the first, so coming back to the activity reloads the
        // questions and may show the last-score dialog again.
        new getQuestions().execute();
    }

    private void setAnswerBtn() {
        final Button button1 = (Button) findViewById(R.id.btnItem1);
        // Measured height is 0 until layout, so the icon is sized in a layout listener to half the
        // button height, e.g. a 120 px button gets a 60x60 icon. The listener is registered once, in
        // onCreate, and runs on every layout pass.
        button1.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.choicea);
                        drawable.setBounds(0, 0, (int) (button1.getMeasuredHeight() * 0.5), (int) (button1.getMeasuredHeight() * 0.5));
                        button1.setCompoundDrawables(drawable, null, null, null);

                    }
                });

        final Button button2 = (Button) findViewById(R.id.btnItem2);
        button2.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.choiceb);
                        drawable.setBounds(0, 0, (int) (button2.getMeasuredHeight() * 0.5), (int) (button2.getMeasuredHeight() * 0.5));
                        button2.setCompoundDrawables(drawable, null, null, null);
                    }
                });

        final Button button3 = (Button) findViewById(R.id.btnItem3);
        button3.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Drawable drawable = getBaseContext().getResources().getDrawable(R.drawable.choicec);
                        drawable.setBounds(0, 0, (int) (button3.getMeasuredHeight() * 0.5), (int) (button3.getMeasuredHeight() * 0.5));
                        button3.setCompoundDrawables(drawable, null, null, null);
                    }
                });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnswerClick(view);
            }
        };
        button1.setOnClickListener(listener);
        button2.setOnClickListener(listener);
        button3.setOnClickListener(listener);
    }

    // Scores one tap and sends it; it relies on thisAnswer and Questionlists, which are set only
    // after a question has loaded.
    private void AnswerClick(final View buttonView) {
        // Any view other than the three buttons keeps "00", which matches only an Answer of "00".
        String answer = "00";
        switch (buttonView.getId()) {

            case R.id.btnItem1:
                answer = "1";
                break;
            case R.id.btnItem2:
                answer = "2";
                break;
            case R.id.btnItem3:
                answer = "3";
                break;
            default:
                break;
        }
        Log.d("AAA", "thisAnswer=" + thisAnswer);
        Log.d("AAA", "answer=" + answer);
        // The Answer is compared as a string, so it must be "1", "2" or "3" for a button to match.
        if (thisAnswer.equals(answer)) {
            thisScore = 1;
            Toast tst = Toasty.success(ChoiceQuiz.this, "Correct Answer!", Toast.LENGTH_SHORT, true);
            tst.setGravity(Gravity.CENTER, 0, 0);
            tst.show();

        } else {
            thisScore = 0;
            Toast tst = Toasty.warning(ChoiceQuiz.this, "Wrong Answer!", Toast.LENGTH_SHORT, true);
            tst.setGravity(Gravity.CENTER, 0, 0);
            tst.show();

        }
        // allScore is raised before the server replies; setAnswer takes thisScore back out if the
        // post is refused.
        allScore += thisScore;

        // Every tap sends its per-question score, including the tap on the last question.
        new setAnswer().execute(false);
        // On the last index a second task also sends the total. With the default serial AsyncTask
        // executor it runs after the per-question post, and its reply finishes the activity.
        if (indexQuestion == Questionlists.size() - 1) {
            new setAnswer().execute(true);
        }
    }

    // Shows the earlier score from QuizInfo. Back closes the activity; restart or a tap outside
    // reveals the quiz layout without resetting the index or scores.
    private void showLastScore(String score) {

        LayoutInflater inflater = LayoutInflater.from(ChoiceQuiz.this);
        View dialog = inflater.inflate(R.layout.mylastscore, null);

        builder = new AlertDialog.Builder(ChoiceQuiz.this).create();
        TextView tvScore = (TextView) dialog.findViewById(R.id.tvScore);
        tvScore.setText(score);

        CardView ivBack = (CardView) dialog.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CardView ivRestart = (CardView) dialog.findViewById(R.id.ivRestart);
        ivRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceQuiz.this.getView(R.id.myLayout).setVisibility(View.VISIBLE);
                builder.dismiss();
            }
        });


        builder.setView(dialog);
        builder.setCancelable(true); //設置是否可以退出
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //點擊空白處可以取消
                ChoiceQuiz.this.getView(R.id.myLayout).setVisibility(View.VISIBLE);
            }
        });
        builder.show();
    }

    // Draws the question at indexQuestion and loads its subQuestionID and Answer. A missing key
    // throws partway through: fields set before it keep their new values and later ones keep the
    // previous question's.
    private void setthisQuestion() {
        try {
            JSONObject question = (JSONObject) Questionlists.get(indexQuestion);
            TextView txtQuestionNumber = this.getView(R.id.txtQuestionNumber);
            // Shown 1-based, so index 0 displays "1".
            txtQuestionNumber.setText(String.format("%d", indexQuestion + 1));

            TextView txtQuestion = getView(R.id.txtQuestion);
            txtQuestion.setText(question.get("Question").toString());

            Button btnItem = this.getView(R.id.btnItem1);
            // The choice text is prefixed with non-breaking and ideographic spaces, so it stands
            // apart from the letter icon on the button's left.
            btnItem.setText(Html.fromHtml("&nbsp;　&nbsp;" + question.get("Choice1").toString()));

            btnItem = this.getView(R.id.btnItem2);
            btnItem.setText(Html.fromHtml("&nbsp;　&nbsp;" + question.get("Choice2").toString()));

            btnItem = this.getView(R.id.btnItem3);
            btnItem.setText(Html.fromHtml("&nbsp;　&nbsp;" + question.get("Choice3").toString()));
            // The third button is hidden when Choice3 is empty, which makes that question
            // two-choice.
            btnItem.setVisibility(TextUtils.isEmpty(question.get("Choice3").toString()) ? View.GONE : View.VISIBLE);

            subQuestionID = question.get("subQuestionID").toString();
            thisAnswer = question.get("Answer").toString();

        } catch (Exception e) {
            // Errors are only logged; the screen keeps whatever was drawn before the failure.
            Logger.d(e.toString());
        }
    }

    private class getQuestions extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ChoiceQuiz.this);
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progressdialog);
                TextView tvloading = (TextView) progressDialog.findViewById(R.id.tvloading);
                tvloading.setText("Loading");
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            String api = "QuizInfo";
            // The endpoint is the base from getSysInfo(0), then "QuizInfo/", the ProjectID and a
            // trailing slash.
            String myURL = utilitys.getInstance().getSysInfo(0, ChoiceQuiz.this) + api + "/" + utilitys.ProjectID + "/";
            // 設定參數
            HashMap<String, String> mHashMap = new HashMap<>();
            // Only MemberID is Uri-encoded; the other values are posted as they are.
            mHashMap.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            mHashMap.put("AuthToken", BytesUser.getInstance().AuthToken);
            mHashMap.put("Language", BytesUser.getInstance().Lang);
            mHashMap.put("QuizType", ChoiceQuiz.this.QuizType);
            mHashMap.put("BookID", ChoiceQuiz.this.BookID);
            mHashMap.put("LessonID", ChoiceQuiz.this.LessonID);
            mHashMap.put("ActivityID", ChoiceQuiz.this.ActivityID);
            return utilitys.getInstance().getfromURL_Post(myURL, mHashMap, null, ChoiceQuiz.this);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Logger.json(result);

                // A reply that is not a JSON object shows a toast but leaves the activity open,
                // with the quiz layout still not revealed.
                if (utilitys.getInstance().tryParseJsonObject(result)) {
                    JSONObject response = (JSONObject) JSONValue.parse(result);
                    String resultCode = response.get("result").toString();
                    // Any result other than "1" means the activity could not be set up, so the
                    // quiz closes.
                    if (!resultCode.equals("1")) {
                        Toast.makeText(ChoiceQuiz.this, "活動設定錯誤, 請稍後再試", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        setTitle(response.get("ActivityName").toString());
                        QuestionID = response.get("QuestionID").toString();
                        Questionlists = (JSONArray) response.get("Questions");
                        setthisQuestion();

                        // A missing lastscore or one of "-1" means no earlier attempt, so the quiz
                        // layout is shown straight away.
                        if (response.containsKey("lastscore") && !response.get("lastscore").toString().equals("-1")) {
                            showLastScore(response.get("lastscore").toString());
                        } else {
                            ChoiceQuiz.this.getView(R.id.myLayout).setVisibility(View.VISIBLE);
                        }

                    }
                } else {
                    Toast.makeText(ChoiceQuiz.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();

                }
            } catch (Exception ex) {
                Logger.d(ex.toString());
                Toast.makeText(ChoiceQuiz.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                ChoiceQuiz.this.finish();

            } finally {
                // Dismissed in finally, so the loading dialog goes away on success, error and
                // exception alike.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }

        }

    }

    // Posts one score and handles its reply: the per-question score when its parameter is false,
    // and the percentage total when it is true.
    private class setAnswer extends AsyncTask<Boolean, Void, String> {
        boolean isLast = false;
        /** This post's own dialog, which keeps the answers from being tapped until its reply. */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared field is overwritten too, so on the last question the second task's
            // dialog replaces the first in progressDialog; dialog keeps each task's own reference.
            dialog = progressDialog = new ProgressDialog(ChoiceQuiz.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
        }

        @Override
        protected String doInBackground(Boolean... Params) {
            // The flag is read here, off the main thread, and onPostExecute uses it afterwards to
            // choose its branch and whether to finish.
            isLast = Params[0];
            String api = "setQuestionScore";
            String myURL = utilitys.getInstance().getSysInfo(0, ChoiceQuiz.this) + api + "/" + utilitys.ProjectID + "/";

            // 設定參數
            HashMap<String, String> mHashMap = new HashMap<>();
            mHashMap.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            mHashMap.put("AuthToken", BytesUser.getInstance().AuthToken);
            mHashMap.put("BookID", ChoiceQuiz.this.BookID);
            mHashMap.put("LessonID", ChoiceQuiz.this.LessonID);
            mHashMap.put("ActivityID", ChoiceQuiz.this.ActivityID);
            mHashMap.put("QuestionID", ChoiceQuiz.this.QuestionID);
            // Per-question posts send subQuestionID with 0 or 1; the final post leaves
            // subQuestionID out.
            if (!isLast) {
                mHashMap.put("subQuestionID", ChoiceQuiz.this.subQuestionID);
                mHashMap.put("Score", String.valueOf(ChoiceQuiz.this.thisScore));
            } else {
                // Integer percentage of correct taps, e.g. 2 correct of 3 questions gives 200 / 3
                // = 66.
                mHashMap.put("Score", String.valueOf(ChoiceQuiz.this.allScore * 100 / Questionlists.size()));

            }
            return utilitys.getInstance().getfromURL_Post(myURL, mHashMap, null, ChoiceQuiz.this);
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (utilitys.getInstance().tryParseJsonObject(result)) {
                    JSONObject response = (JSONObject) JSONValue.parse(result);
                    String resultCode = response.get("result").toString();
                    // Only an accepted per-question response that is not on the last question
                    // advances; otherwise the server's msg is shown. A refused answer is taken back
                    // out of allScore, so answering its question again counts once.
                    if (resultCode.equals("1") && !isLast && indexQuestion < Questionlists.size() - 1) {
                        // Only this branch advances, so a refused answer leaves the same question
                        // on screen to be answered again.
                        indexQuestion++;
                        setthisQuestion();
                    } else {
                        if (!resultCode.equals("1") && !isLast)
                            allScore -= thisScore;
                        Toast.makeText(ChoiceQuiz.this, response.get("msg").toString(), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(ChoiceQuiz.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Logger.d(ex.toString());
            } finally {
                // Dismisses this task's own dialog, not the shared field, which a later task may
                // have replaced.
                if (dialog.isShowing())
                    dialog.dismiss();
                // The final post closes the activity whatever its reply was, even after a parse
                // failure or exception.
                if (isLast)
                    finish();
            }

        }

    }
}
