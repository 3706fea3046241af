/*
 * Lets a logged-in member view and change a language choice, CHT or CHS, that is stored on a
 * server. Each time the screen starts, getConfig sends a GET with the member's MemberID and
 * AuthToken to a UserConfig URL. It colours the button for the returned language green and the
 * other yellow, then makes myLayout visible. Tapping a button runs setConfig, which POSTs the
 * chosen code to the same URL and recolours the buttons on success. Both tasks share the
 * progressDialog field: each creates and shows a new dialog before its request and dismisses it on
 * every exit path of its result handler.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

public class MemberSetting extends Activity {

    private boolean scaled = false;
    private String FragmentTitle = "";
    private String FragmentURL = "";
    private String ScanedCode="";
    /**
     * Shared by both tasks. Each task overwrites it in onPreExecute and later dismisses whatever
     * it holds. The dialog is not cancelable, so it blocks taps while a request is running.
     */
    private ProgressDialog progressDialog;
    private ArrayList<BytesMenuList> mycourseList;

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.membersetting);
        Log.d("MemberSetting", "onCreate");
        setStatusBar();
    }

    /**
     * On Lollipop and later, the system-bar background flag must be set before setStatusBarColor
     * has any effect. Older versions keep the default colour.
     */
    private void setStatusBar(){
        // Change status bar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window win = this.getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }
    }


    /**
     * The unchecked generic cast lets callers assign the result to any View subtype without
     * writing a cast. A wrong type only fails with ClassCastException where the result is
     * assigned.
     */
    public final <E extends View> E getView(int id) {
        @SuppressWarnings("unchecked")
        E view = (E) findViewById(id);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("MemberSetting", "onStart");
        setTitle(R.string.MemberSetting);
        // This runs in onStart rather than onCreate, so the config is fetched again and the
        // listeners are reattached each time the screen becomes visible.
        new getConfig().execute();
        setOnclick();
    }

    private void setOnclick() {
        TextView btnCHT = getView(R.id.btnCHT);
        TextView btnCHS = getView(R.id.btnCHS);

        btnCHT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new setConfig().execute("CHT");
            }
        });
        btnCHS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new setConfig().execute("CHS");
            }
        });
    }

    private class getConfig extends AsyncTask<Void, Void, String> {
        private boolean isfromAPI=false;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MemberSetting.this);
            progressDialog.setCancelable(false);
            // 建立ProgressDialog
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();                                  // 顯示ProgressDialog
                progressDialog.setContentView(R.layout.progressdialog);  // 宣告使用自訂的layout file
            }
        }
        protected String doInBackground(Void... params) {
            Log.d("AAA","Config");
            // The base URL comes from utilitys and is then extended with UserConfig/ plus the
            // ProjectID. setConfig builds the same path to post to.
            String mstrAPIURL=utilitys.getInstance().getSysInfo(0,MemberSetting.this);

            mstrAPIURL+="UserConfig/"+utilitys.getInstance().ProjectID+"/";
            HashMap<String,String> objParas=new HashMap<>();
            objParas.put("MemberID", BytesUser.getInstance().userid);
            objParas.put("AuthToken", BytesUser.getInstance().AuthToken);
            // The credentials go as query parameters. The response string is passed to
            // onPostExecute, which runs on the UI thread.
            return utilitys.getInstance().getfromURL_Get(mstrAPIURL,objParas,MemberSetting.this);
        }
        @Override
        protected void onPostExecute(String result) {
            applyConfig(result);
        }
        protected void applyConfig(String result)
        {
            try {
                Log.d("AAA",result);
                // Checking the text before parsing keeps the cast to JSONObject below from running
                // on a malformed or non-object response.
                if (utilitys.getInstance().tryParseJsonObject(result) == false) {
                    Toast.makeText(MemberSetting.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    return;
                }
                JSONObject obj = (JSONObject) JSONValue.parse(result);
                // A result of "1" means success. Any other value shows the server's msg and closes
                // the screen with finish().
                if (!obj.get("result").toString().equals("1")) {
                    Toast.makeText(MemberSetting.this, obj.get("msg").toString(), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                    return;
                }
                // If Language is absent or null, both buttons keep their layout backgrounds, but
                // the layout is still shown.
                if (obj.containsKey("Language") && obj.get("Language")!=null) {
                    String language = obj.get("Language").toString();
                    TextView btnCHT = getView(R.id.btnCHT);
                    TextView btnCHS = getView(R.id.btnCHS);
                    // This comparison ignores case. Any other value, including CHS or an unknown
                    // code, highlights CHS. For example, "cht" marks CHT green, while "EN" marks
                    // CHS green.
                    if(language.toUpperCase().equals("CHT")) {
                        btnCHT.setBackground(getDrawable(R.drawable.textview_border_green));
                        btnCHS.setBackground(getDrawable(R.drawable.textview_border_yellow));
                    }
                    else {
                        btnCHT.setBackground(getDrawable(R.drawable.textview_border_yellow));
                        btnCHS.setBackground(getDrawable(R.drawable.textview_border_green));
                    }
                }
                getView(R.id.myLayout).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                // Any exception, such as a NullPointerException from a missing result or msg key,
                // dismisses the dialog and is only logged. In that case myLayout is not made
                // visible.
                progressDialog.dismiss();
                Log.d("AAA",e.toString());
            }
        }
    }


    /**
     * Takes one language code as its argument and saves it for the result handler.
     */
    private class setConfig extends AsyncTask<String, String, String>             {
        String language="";
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MemberSetting.this);
            progressDialog.setCancelable(false);
            // 建立ProgressDialog
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();                                  // 顯示ProgressDialog
                progressDialog.setContentView(R.layout.progressdialog);  // 宣告使用自訂的layout file
            }
        }
        protected String doInBackground(String... params) {
            Log.d("AAA","Config");
            // The code comes from the click listener and is kept in a field so that applyLanguage
            // can read it on the UI thread after the background work ends.
            language=params[0];
            String mstrAPIURL=utilitys.getInstance().getSysInfo(0,MemberSetting.this);

            mstrAPIURL+="UserConfig/"+utilitys.getInstance().ProjectID+"/";
            HashMap<String,String> objParas=new HashMap<>();
            objParas.put("MemberID", BytesUser.getInstance().userid);
            objParas.put("AuthToken", BytesUser.getInstance().AuthToken);
            HashMap<String,String> objPost=new HashMap<>();
            objPost.put("Language",language);
            // Sends the same MemberID and AuthToken query parameters as getConfig, plus the chosen
            // Language in the POST body.
            return utilitys.getInstance().getfromURL_Post(mstrAPIURL,objParas,objPost,MemberSetting.this);
        }
        @Override
        protected void onPostExecute(String result) {
            applyLanguage(result);
        }
        protected void applyLanguage(String result)
        {
            try {
                Log.d("AAA",result);

                if (utilitys.getInstance().tryParseJsonObject(result) == false) {
                    Toast.makeText(MemberSetting.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    return;
                }
                JSONObject obj = (JSONObject) JSONValue.parse(result);
                // Unlike getConfig, a failure here shows msg but leaves the screen open, and the
                // buttons keep their previous colours.
                if (!obj.get("result").toString().equals("1")) {
                    Toast.makeText(MemberSetting.this, obj.get("msg").toString(), Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    return;
                }
                TextView btnCHT = getView(R.id.btnCHT);
                TextView btnCHS = getView(R.id.btnCHS);
                // Uses the requested code rather than a value from the response, with an exact
                // case-sensitive match. The listeners only ever pass "CHT" or "CHS".
                if(language.equals("CHT")) {
                    btnCHT.setBackground(getDrawable(R.drawable.textview_border_green));
                    btnCHS.setBackground(getDrawable(R.drawable.textview_border_yellow));
                }
                else {
                    btnCHT.setBackground(getDrawable(R.drawable.textview_border_yellow));
                    btnCHS.setBackground(getDrawable(R.drawable.textview_border_green));
                }
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                // The dialog is dismissed even when parsing or a key lookup throws, so the
                // non-cancelable dialog is not left blocking the screen.
                progressDialog.dismiss();
                Log.d("AAA",e.toString());
            }
        }
    }

}
