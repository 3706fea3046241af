/*
 * Single-slide intro screen built on AppIntro2. When Done is pressed, it stores the installed
 * versionName under "closeTutorial" in Config, so SplashScreen skips the tutorial until the
 * version changes. If it was opened with "startbymain" set, it simply closes; otherwise it routes
 * to FKMain, with the incoming "classid", or to SSOLogin, using the same Profile name check as
 * SplashScreen.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

import tw.com.zalverel.ah.utils.DBHelper;

@SuppressLint("ValidFragment")
public class Tutorial extends AppIntro2 {

    /**
     * Read from the launching intent in onCreate; it defaults to false when the extra is absent,
     * which is the case when SplashScreen launches this screen.
     */
    private boolean startbymain = false;
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d("onPause", "");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startbymain = getIntent().getBooleanExtra("startbymain",false);
    }

    @Override
    public void init(Bundle savedInstanceState) {
                // The only slide, with a blank drawable and a teal background color.
                addSlide(AppIntroFragment.newInstance("快速上手",
                    "透過影像辨識，對課本單元拍照即可進入學習單元!",
                    R.drawable.blank,
                    Color.parseColor("#00CCCC")));
        setProgressButtonEnabled(true);
        setFadeAnimation();
    }


    @Override
    public void onDonePressed() {
        // updateConfigDB uses DH directly, so openDB must run before it; checkLogin later opens
        // and closes the helper on its own.
        openDB();
        updateConfigDB();
        closeDB();
        if (this.startbymain) {
            finish();
        } else {
            // The "classid" extra passed on here is the one SplashScreen copied from its launch
            // URI, and it may be null.
            Intent intent = checkLogin() ? new Intent(Tutorial.this, FKMain.class).putExtra("classid", getIntent().getStringExtra("classid"))
                    : new Intent(Tutorial.this, SSOLogin.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Writes the row ckey="closeTutorial", cvalue1=versionName, isenable="1" with replace, which
     * swaps out an existing row only if it conflicts on a unique column. For example, storing
     * "2.0" makes SplashScreen skip the tutorial while 2.0 is installed. Errors are swallowed, so
     * the tutorial then shows again on the next launch.
     */
    private void updateConfigDB() {
        String currentver = "";
        SQLiteDatabase db = null;
        try {
            PackageInfo pInfo = Tutorial.this.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentver = pInfo.versionName;
            Log.d("Tutorial", "closeTutorial");
            db = DH.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ckey", "closeTutorial");
            values.put("cvalue1", currentver);
            values.put("isenable","1");
            db.replace("Config", null, values);
            db.close();
        }catch (Exception e) {}
    }
    /**
     * A row with a non-empty name column counts as logged in; no row or any exception gives false.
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
            if (cursor != null && cursor.getCount()>0) {
                cursor.moveToFirst();
                isLogin = TextUtils.isEmpty(cursor.getString(1))?  false :true;
            }
        } catch (Exception e) {
            Log.d("AAA",e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
            if (db != null && db.isOpen()) db.close();
            closeDB();
        }
        return isLogin;
    }
    private DBHelper DH = null;
    private void openDB() {
        this.DH = DBHelper.getInstance( this);
    }
    private void closeDB() {
        if (this.DH != null) this.DH.close();
    }
    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }
}
