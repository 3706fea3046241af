/*
 * Launch screen that prepares the user object, colors the status bar and starts a background
 * device-registration post. After a 3.5 s delay it picks the next screen. Tutorial is chosen when
 * the stored "closeTutorial" version differs from the installed versionName. Otherwise FKMain is
 * chosen when Profile row 1 has a non-empty name, and SSOLogin when it does not. The launch URI's
 * "classid" query parameter is forwarded to Tutorial or FKMain. Each database check opens the
 * DBHelper singleton, reads, and closes it again; the app events logger is activated on resume and
 * deactivated on pause.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;
import tw.com.zalverel.ah.utils.utilitys;

public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the next screen is chosen.
     */
    private static final int SPLASH_TIME = 3500;

    /**
     * Kept so the background thread and the UI-thread Toast runnable can use this activity as a
     * Context.
     */
    private Context mcontext;

    @Override
    protected void onStop() {
        // Closes the helper if openDB ever set it; the null check covers the case where it was
        // never opened.
        closeDB();
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("onPause", "");
        super.onPause();
        // Exceptions from the events logger are swallowed, so a logging failure cannot break the
        // activity lifecycle.
        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            AppEventsLogger.activateApp(getApplication());
        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        mcontext = this;

        // Must run before regAdID, because the registration thread reads userid and regId from
        // BytesUser.
        BytesUser.getInstance().initialUser(this);
        setStatusBar();
        regAdID();

        // Captured as final so the delayed runnable can read it; it is null when the activity was
        // launched without a URI.
        final Uri data = getIntent().getData();

        // Delay 3.5 sec then launch next window
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user backed out during the delay, onBackPressed has already called
                // finish, so no next screen is opened.
                if (isFinishing()) return;
                Intent intent = null;

                // The tutorial check comes first, so login state is only consulted once the
                // tutorial has been closed for the current version.
                if (showTutorial()) {
                    intent = new Intent(SplashScreen.this, Tutorial.class);
                    // getQueryParameter returns null when the URI has no "classid", so the extra
                    // may be null.
                    if (data!=null)intent.putExtra("classid", data.getQueryParameter("classid"));
                } else if (checkLogin()) {
                    intent = new Intent(SplashScreen.this, FKMain.class);
                    if (data!=null)intent.putExtra("classid", data.getQueryParameter("classid"));
                } else {
                    intent = new Intent(SplashScreen.this, SSOLogin.class);
                }

                startActivity(intent);
                // Finishing here keeps the splash screen off the back stack of the next screen.
                SplashScreen.this.finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, SPLASH_TIME);
    }

    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 自訂狀態列的新版 UI
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 改變狀態列的背景顏色
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2018_statusbarBG));
        }
    }

    /**
     * Runs on a new thread because the HTTP post and the advertising-ID lookup block. The URL is
     * getSysInfo(0) followed by "profile/", ProjectID and "/Android/"; for example, with ProjectID
     * P the path ends in profile/P/Android/.
     */
    private void regAdID() {

        new Thread(new Runnable() {
            public void run() {
                try {
                    String serverURL = utilitys.getInstance().getSysInfo(0, mcontext);
                    serverURL = serverURL + "profile/" + utilitys.getInstance().ProjectID + "/Android/";
                    HashMap<String, String> postParams = new HashMap<String, String>();
                    // If the package lookup or the advertising-ID call throws, AdID falls back to
                    // Settings.Secure.ANDROID_ID. AppVersion is then absent if the failure came
                    // before it was put.
                    try {
                        postParams.put("ID", BytesUser.getInstance().userid);
                        postParams.put("AppVersion", String.valueOf(getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode));
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        String AdId = adInfo.getId();
                        postParams.put("AdID", AdId);
                    } catch (Exception e) {

                        postParams.put("AdID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    postParams.put("AppName", utilitys.getInstance().ProjectID);
                    postParams.put("DeviceOSVersion", android.os.Build.VERSION.RELEASE);
                    postParams.put("DeviceName", utilitys.getInstance().getSysInfo(10, mcontext));
                    postParams.put("AppSign", utilitys.getInstance().getSysInfo(20, mcontext));
                    postParams.put("PushKey", BytesUser.getInstance().regId);
                    String _json = utilitys.getInstance().getfromURL_Post(serverURL, null, postParams, SplashScreen.this);
                    // A toast is shown only when the reply parses as a JSON object, "result" is
                    // "1" and "validapp" is present but not "true". Any missing key leaves the
                    // user undisturbed.
                    if (utilitys.getInstance().tryParseJsonObject(_json)) {
                        JSONObject JResult = (JSONObject) JSONValue.parse(_json);
                        if (JResult.containsKey("result") && JResult.get("result") != null) {
                            if (JResult.get("result").toString().equals("1")) {
                                if (JResult.containsKey("validapp")
                                        && JResult.get("validapp") != null) {
                                    String validapp = JResult.get("validapp").toString();
                                    if (!validapp.equals("true")) {
                                        final String infostring = "提醒您：您所使用的版本非正式版本，請至Google Play下載正式版APP，以提升使用安全性。";
                                        // Toast must be shown from the UI thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mcontext, infostring, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Sets immersive-sticky fullscreen with the navigation bar hidden. The NewApi suppression
     * covers flags that need API 19 or later.
     */
    @SuppressLint("NewApi")
    public static void hideSystemUI(View decorView) {
        //清除系統導覽bar
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Keeps the layout-stable and fullscreen layout flags while clearing the hide flags, so the
     * bars reappear over content without a relayout.
     */
    @SuppressLint("NewApi")
    public static void showSystemUI(View decorView) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Set by openDB and released by closeDB; each database check opens and closes it itself.
     */
    private DBHelper DH = null;

    /**
     * Defaults to true, so the tutorial shows on any error or when no "closeTutorial" row exists.
     * Each matching row sets the result, so the last one wins. For example, stored "1.2" against
     * installed "1.3" gives true.
     */
    private boolean showTutorial() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        boolean showTutorial = true;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            final String currentver = pInfo.versionName;
            openDB();
            db = this.DH.getReadableDatabase();
            cursor = db.query("Config", new String[]{"ckey", "cvalue1"},
                    "ckey=?", new String[]{"closeTutorial"}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                showTutorial = currentver.equals(cursor.getString(1)) ? false : true;
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
        } finally {
            // Runs even after an exception, closing the cursor, database and helper in that order.
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
            closeDB();
        }
        return showTutorial;
    }

    /**
     * Reads Profile row id=1 that is not cancelled; only the name column (index 1) decides the
     * result, and a non-empty name counts as logged in. No row or any exception gives false.
     */
    private boolean checkLogin() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        boolean isLogin = false;
        try {
            openDB();
            db = this.DH.getReadableDatabase();
            cursor = db.query("Profile", new String[]{"email", "name", "AuthToken"},
                    "id=1 and iscancel=0", null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                isLogin = TextUtils.isEmpty(cursor.getString(1)) ? false : true;
            }


        } catch (Exception e) {
            Log.d("AAA", e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
            closeDB();
        }
        return isLogin;
    }

    private void openDB() {
        this.DH = DBHelper.getInstance(this);
    }

    private void closeDB() {
        if (this.DH != null) this.DH.close();
    }

    /**
     * finish is called first so the pending splash runnable sees isFinishing() and does not
     * navigate.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
}
