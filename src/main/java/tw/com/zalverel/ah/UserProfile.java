/*
 * An activity that shows the signed-in user's round avatar and name and lets them sign out, clear
 * the file cache, open member settings, and bind a class code. Each onStart builds the views and
 * listeners, then checkClassSN either shows the stored class code or fetches it with
 * getClassAuthStates. The setClassAuth task submits a typed code. Both tasks share the
 * progressDialog field, write their results into the BytesUser singleton, persist them with
 * saveClassSN, and message the AuthCodeCallback handler to refresh the screen. Sign-out blanks the
 * stored profile row, clears BytesUser, and finishes with a RESULT_OK intent whose "restart" extra
 * is true.
 */
package tw.com.zalverel.ah;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;
import tw.com.zalverel.ah.utils.FunctionImg;
import tw.com.zalverel.ah.utils.utilitys;

public class UserProfile extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Set by openDB and used only while clearUserinfoandLogout rewrites the profile row.
     */
    private DBHelper DH =null;
    /**
     * Shared by both class-code tasks. Each onPreExecute replaces it with a new dialog, and the
     * result handlers dismiss whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    private boolean isOpened = false;

    private GoogleApiClient mGoogleApiClient;
    private int RC_SIGN_IN = 116; //Google 登入的 request code
    private int FB_SIGN_IN = 0xface; //FB 登入的 request code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userprofile);
        setStatusBar();
    }

    private void setStatusBar() {
        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the colour to be drawn.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 修改状态栏的颜色
            int statusBarBGColor = ContextCompat.getColor(this, R.color.cht2018_statusbarBG);
            getWindow().setStatusBarColor(statusBarBGColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isOpened) {
            return;
        }
        // The views and listeners are rebuilt on each start. SetOnclick reuses mGoogleApiClient
        // once it exists, so repeated starts do not register a second auto-managed client.
        setTitle("User Information");
        setUserIMG();
        SetOnclick();
        checkClassSN(); //檢查 班級授權碼 是否已有記錄
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The cast is unchecked: the caller's variable type chooses E. A mismatch with the layout's
     * real view class throws ClassCastException at the caller's assignment, not here.
     */
    public final <E extends View> E getView(int id) {
        return (E) findViewById(id);
    }

    private void setUserIMG(){
        // decodeFile returns null when the file is missing or cannot be decoded, and
        // getRoundedShape needs a non-null bitmap: the placeholder then stays.
        Bitmap src = BitmapFactory.decodeFile(BytesUser.getInstance().localpictures);
        // The avatar path and the display name both come from the BytesUser singleton, which login
        // fills before this screen opens.
        ImageView IV_user = getView(R.id.ivUser);
        if (src != null) IV_user.setImageBitmap(getRoundedShape(src));
        TextView TV_Name = getView(R.id.tvName);
        TV_Name.setText(BytesUser.getInstance().name);
    }

    /**
     * Builds a square of 107 dp converted to pixels; for example, density 2.0 gives 214x214. The
     * source is scaled to fill the whole square, so a non-square picture is stretched before
     * clipping. The clipped bitmap goes to FunctionImg with a border colour, and FunctionImg's
     * bitmap is returned.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = (int) (107 * utilitys.getInstance().getDensity());
        int targetHeight = (int) (107 * utilitys.getInstance().getDensity());
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();

        // For 214 px the centre is at 106.5 and the radius is 107, so the circle touches all four
        // edges of the square.
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        // The clip must be set before drawing so only pixels inside the circle are painted. A new
        // ARGB_8888 bitmap starts transparent, so the corners stay clear.
        canvas.clipPath(path);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#914400"));
        paint.setStrokeWidth(20);

        canvas.drawARGB(0,0,0,0);//背景透明
        canvas.drawBitmap(scaleBitmapImage, new Rect(0, 0, scaleBitmapImage.getWidth(),
                        scaleBitmapImage.getHeight()), new Rect(0, 0, targetWidth,
                        targetHeight), paint);

        //設定圖片邊框
        BitmapDrawable imgDrawable = new BitmapDrawable(getResources(), targetBitmap);
        FunctionImg functionImg = new FunctionImg(this, imgDrawable, Color.parseColor("#914400"));
        return functionImg.getBitmap(); //繪製好的圖片還原成Bitmap回傳
    }

    /**
     * Shows exactly one sign-out control. The Facebook flag is checked first, so if both flags are
     * true only the Facebook button appears. The btnLogin view serves every other login type. The
     * same method also wires the settings, cache, sign-out and class-code listeners.
     */
    private void SetOnclick(){
        LinearLayout btnFBSSO = getView(R.id.btnFacebookSSO);
        LinearLayout btnGoogleSSO = getView(R.id.btnGoogleSSO);

        //Google+登入(Start)
        if(BytesUser.getInstance().isFBLogin){//FB 登入
            btnFBSSO.setVisibility(View.VISIBLE);
        } else if(BytesUser.getInstance().isGoogleLogin){//Google 登入
            btnGoogleSSO.setVisibility(View.VISIBLE);
        } else {//其他登入方式
            TextView btnLogin = getView(R.id.btnLogin);
            btnLogin.setVisibility(View.VISIBLE);
        }

        //Google +
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        if (mGoogleApiClient == null) {
            // enableAutoManage ties connect and disconnect to this activity's lifecycle and
            // reports failures to onConnectionFailed. It may be registered only once per activity,
            // which the null check keeps across repeated onStart calls.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        TextView btnSetting = getView(R.id.btnLang);
        TextView btnClear = getView(R.id.btnClear);
        // Looked up again because the earlier btnLogin is scoped to the else branch. This listener
        // signs out accounts that are neither Facebook nor Google.
        TextView btnLogin = getView(R.id.btnLogin);
        final ImageView Enter = getView(R.id.ivEnter);

        btnSetting.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserProfile.this, MemberSetting.class);
                startActivity(intent);
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(UserProfile.this)
                        .setMessage("Are you sure to clear the cache?")
                        .setCancelable(true)
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // executeOnExecutor runs the deletion on the thread pool instead
                                // of the serial queue that execute() uses. The cache task
                                // therefore does not wait behind a pending class-code request.
                                new ClearCache().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            }
                        })
                        .setNegativeButton("否", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                //弹出消息框确认登出
                new AlertDialog.Builder(UserProfile.this)
                        .setMessage("Are you sure to sign out?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                clearUserinfoandLogout();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });

        btnFBSSO.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //彈出消息框確認登出
                new AlertDialog.Builder(UserProfile.this)
                        .setMessage("Are you sure to sign out?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Ends the Facebook SDK session before local profile data is
                                // wiped.
                                LoginManager.getInstance().logOut();
                                clearUserinfoandLogout();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });

        btnGoogleSSO.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //彈出消息框確認登出
                new AlertDialog.Builder(UserProfile.this)
                        .setMessage("Are you sure to sign out?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // signOut is issued only on a connected client. Otherwise only the
                                // local data is cleared and the Google session is left as is.
                                if (mGoogleApiClient.isConnected()) {
                                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);//登出 Google
                                }
                                clearUserinfoandLogout();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        });
        //Google+登入(End)

        //Instant Activity - 班級授權碼(Start)
        //按鈕事件
        Enter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText classSN = getView(R.id.etClassSN);
                // The typed text becomes params[0] of setClassAuth, which uppercases it before
                // sending.
                new setClassAuth().execute(classSN.getText().toString());
            }
        });
        EditText ClassSN = getView(R.id.etClassSN);
        ClassSN.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping the field swaps the Done mark back to the Enter arrow, so an edited code
                // can be submitted again.
                ImageView Done = getView(R.id.ivDone);
                Enter.setVisibility(View.VISIBLE);
                Done.setVisibility(View.GONE);
            }
        });
        //鍵盤事件(加決定按鈕功能)
        ClassSN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The unspecified and search actions fall through to return false, leaving them to
                // the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {

                }else if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Routes keyboard submission through the same Enter listener as a tap, so both
                    // paths start one setClassAuth task.
                    Enter.callOnClick();
                    return true; // 主要用這段把 softkeyboard 不要關起來.
                }
                return false;
            }
        });
        //Instant Activity(End)
    }

    /**
     * purpose: 取得班級授權碼的狀態
     */
    private class getClassAuthStates extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. onPostExecute later runs the result handler on the UI
            // thread, where the toasts and handler messages are issued.
            return requestClassAuthStates(params);
        }
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UserProfile.this);
            progressDialog.setCancelable(false);
            if(!progressDialog.isShowing()){
                progressDialog.show();
                // Calling setContentView after show replaces the stock progress layout with
                // progressdialog, whose tvloading view is then relabelled.
                progressDialog.setContentView(R.layout.progressdialog);
                TextView tvloading = (TextView) progressDialog.findViewById(R.id.tvloading);
                tvloading.setText("Loading...");
            }
        }

        @Override
        protected void onPostExecute(String result) {
            handleClassAuthStatesResult(result);
        }

        //OAPI接口:取得班級授權碼的狀態
        protected String requestClassAuthStates(String... params){
            // The URL is the base from getSysInfo(0, ...) + "ClassAuth/" + ProjectID + "/". This
            // GET sends only the member and token, while setClassAuth POSTs to the same URL with
            // AuthCode added.
            String url = utilitys.getInstance().getSysInfo(0, UserProfile.this) +
                    "ClassAuth/" + utilitys.getInstance().ProjectID + "/";
            HashMap<String, String> Params = new HashMap<String, String>();
            Params.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            Params.put("AuthToken", BytesUser.getInstance().AuthToken);
            return utilitys.getInstance().getfromURL_Get(url, Params, UserProfile.this);
        }

        //Handle class auth states result
        protected void handleClassAuthStatesResult(String result){
            // If the response is not a JSON object, a toast is shown and the method returns. Any
            // exception is swallowed, and the finally block dismisses the dialog on every path,
            // including the early return.
            try {
                if(!utilitys.getInstance().tryParseJsonObject(result)){
                    Toast.makeText(UserProfile.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject jsonObject = (JSONObject) JSONValue.parse(result);
                // get returns null for a missing key, so toString then throws
                // NullPointerException, which the catch absorbs. A numeric 1 and the string "1"
                // both compare equal to "1" here.
                String checknumber = jsonObject.get("result").toString();
                if (checknumber.equals("1")) {
                    String AuthCode = jsonObject.get("AuthCode").toString(); //班級授權碼
                    String SchoolName = jsonObject.get("SchoolName").toString(); //學校名稱
                    String ClassID = jsonObject.get("ClassID").toString();
                    BytesUser.getInstance().ClassSN = AuthCode;
                    BytesUser.getInstance().SchoolName = SchoolName;
                    BytesUser.getInstance().ClassID = ClassID;
                    // The server's values go into the singleton first, so saveClassSN and the
                    // handler read the new code, school and class ID.
                    BytesUser.getInstance().saveClassSN();//將取得的班級授權碼儲存到本機端
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // The handler runs later on the main looper, after this method and its finally
                    // block finish.
                    AuthCodeCallback.sendEmptyMessage(0); //傳送Message到"AuthCodeCallback"更新畫面
                } else {
                    // Any result other than "1" is taken to mean no class is bound to this member
                    // yet.
                    Toast.makeText(UserProfile.this, "Class information has not been bound yet. Please ask the teacher for the class code and enter the code before you can use the class Instant Activity function.", Toast.LENGTH_LONG).show();
                }
            }catch (Exception e) {
            } finally {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * purpose: 驗證並設定班級授權碼
     */
    private class setClassAuth extends AsyncTask<String, Void, String>{
        /**
         * Written in postClassAuth on the worker thread and read in handleClassAuthResult.
         * AsyncTask makes doInBackground's writes visible to onPostExecute.
         */
        private String authCode = "";
        @Override
        protected String doInBackground(String... params) {
            return postClassAuth(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleClassAuthResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(UserProfile.this);
            progressDialog.setCancelable(false);
            if(!progressDialog.isShowing()){
                progressDialog.show();
                progressDialog.setContentView(R.layout.progressdialog);
                TextView tvloading = (TextView) progressDialog.findViewById(R.id.tvloading);
                tvloading.setText("Saving...");
            }
        }
        //OAPI接口:驗證班級授權碼, 回傳結果
        protected String postClassAuth(String... params){
            // For example, "ab12c" becomes "AB12C". An empty field is still posted as an empty
            // code.
            authCode = params[0].toUpperCase(); //英文轉大寫
            String url = utilitys.getInstance().getSysInfo(0, UserProfile.this) +
                    "ClassAuth/" + utilitys.getInstance().ProjectID + "/";
            HashMap<String, String> Params = new HashMap<String, String>();
            Params.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            Params.put("AuthToken", BytesUser.getInstance().AuthToken);
            Params.put("AuthCode", authCode);
            return utilitys.getInstance().getfromURL_Post(url, Params, null, UserProfile.this);
        }

        //Handle class auth result
        protected void handleClassAuthResult(String result){
            try {
                if(!utilitys.getInstance().tryParseJsonObject(result)){
                    Toast.makeText(UserProfile.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject jsonObject = (JSONObject) JSONValue.parse(result);
                String checknumber = jsonObject.get("result").toString();
                if (checknumber.equals("1")) {
                    String SchoolName = jsonObject.get("SchoolName").toString(); //學校名稱
                    String ClassID = jsonObject.get("ClassID").toString();
                    String isPro = jsonObject.get("isPro").toString();
                    BytesUser.getInstance().ClassSN = authCode;
                    BytesUser.getInstance().SchoolName = SchoolName;
                    BytesUser.getInstance().ClassID = ClassID;
                    // A missing isPro key throws before saveClassSN, so none of the new values are
                    // persisted, though ClassSN, SchoolName and ClassID are already set in memory.
                    BytesUser.getInstance().isPro = Boolean.parseBoolean(isPro);
                    BytesUser.getInstance().saveClassSN(); //將取得的班級授權碼儲存到本機端
                    if(progressDialog != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(UserProfile.this, jsonObject.get("msg").toString(), Toast.LENGTH_LONG).show();
                    AuthCodeCallback.sendEmptyMessage(0); //傳送Message到"AuthCodeCallback"更新畫面
                } else {
                    Toast.makeText(UserProfile.this, jsonObject.get("msg").toString(), Toast.LENGTH_LONG).show();
                }
            }catch (Exception e) {
            } finally {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Empties the tempfiles folder under the directory given by getSysInfo(60, ...), or creates
     * the folder if it is absent. Only direct entries are deleted: File.delete removes no
     * non-empty subdirectory, and its result is not checked.
     */
    private class ClearCache extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return deleteCacheFiles(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            showCacheDeleted(result);
        }

        protected String deleteCacheFiles(Void... voids) {
            File imgDirectory = new File(utilitys.getInstance().getSysInfo(60, UserProfile.this) + "/tempfiles/");
            if (!imgDirectory.exists()) {
                // mkdir creates only the last path level, so it returns false if the parent
                // directory is missing.
                imgDirectory.mkdir();
            }else {
                for (File fileData : imgDirectory.listFiles()) {
                    fileData.delete();
                }
            }
            return "";
        }

        /**
         * The toast appears whatever deleteCacheFiles returned, and its result is not read.
         */
        protected void showCacheDeleted(String result) {
            Toast.makeText(UserProfile.this, "file cache deleted..", Toast.LENGTH_SHORT).show();
        }
    }

    //region Callback
    private final Handler AuthCodeCallback = new Handler() {
        // Ignores the message contents, so any message gives the same refresh. The Enter arrow is
        // hidden and the Done mark shown, then the school name and class code are read from the
        // singleton. The handler is created during construction on the main thread, so this runs
        // on the main looper.
        @Override
        public void handleMessage(Message msg) {
            ImageView Enter = getView(R.id.ivEnter);
            ImageView Done = getView(R.id.ivDone);
            Enter.setVisibility(View.GONE);
            Done.setVisibility(View.VISIBLE);

            TextView School = getView(R.id.tvSchool);
            School.setText(BytesUser.getInstance().SchoolName);

            EditText ClassSN = getView(R.id.etClassSN);
            ClassSN.setText(BytesUser.getInstance().ClassSN);
        }
    };
    //endregion

    /**
     * 開始時確認是否已有班級授權碼記錄
     */
    private void checkClassSN(){
        // An empty stored code means nothing is saved locally, so the server is asked. ClassSN
        // must not be null, or equals throws here.
        if(BytesUser.getInstance().ClassSN.equals("")){
            // No parameters are passed; requestClassAuthStates builds its request from the
            // singleton alone.
            new getClassAuthStates().execute();

        }else{
            AuthCodeCallback.sendEmptyMessage(0); //直接顯示已記錄的班級授權碼
        }
    }

    /**
     * Overwrites the stored profile with blanks and a false login state, clears BytesUser, resets
     * the tutorial flag, and returns a RESULT_OK result with restart=true to the caller before
     * finishing.
     */
    private void clearUserinfoandLogout(){
        openDB();
        SQLiteDatabase db =DH.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("email", "");
        values.put("name", "");
        values.put("isFBLogin", "false");
        values.put("isGoogleLogin", "false");
        values.put("userid", "");
        values.put("pw", "");
        values.put("AuthCode", "");

        //登出時清空班級資訊
        values.put("SchoolName", "");
        values.put("ClassID", "");

        values.put("picture", "");
        values.put("thirdpartyToken", "");
        values.put("AuthToken", "");
        values.put("AuthTokenExp", 0);
        values.put("logindatetime", utilitys.getInstance().getDate());
        values.put("iscancel", false);
        // The fixed id aims at the single profile row. replace deletes any row that conflicts on a
        // unique column and inserts this one.
        values.put("id", "1");
        // regId is kept across sign-out. It must be read before clearALL on the singleton below,
        // so the order of these steps matters.
        values.put("regId", BytesUser.getInstance().regId);
        db.replace("Profile", null,
                values);
        db.close();
        closeDB();
        BytesUser.getInstance().clearALL();

        //登出時重設Tutorial
        utilitys.getInstance().setValuestoSP(UserProfile.this, "canshowTutorial", ("true"));

        Intent returnIntent = new Intent();
        returnIntent.putExtra("restart", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void openDB(){
        // DBHelper.getInstance supplies the helper, and closeDB closes it once the write finishes.
        DH = DBHelper.getInstance(this);
    }
    private void closeDB(){
        if(DH !=null)
            DH.close();
    }

    /**
     * Required because this activity is passed as the connection-failure listener in
     * enableAutoManage.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
