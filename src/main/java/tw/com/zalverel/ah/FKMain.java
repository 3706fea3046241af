/*
 * Acts as the app's home screen: it sizes the layout from the display, wires five cards and a scan
 * button to other screens, and asks once per instance for storage, camera and audio permissions.
 * Each onStart loads the signed-in user from the BytesUser singleton and starts background tasks
 * that cache and show the profile photo, check the session (renewing the token when the server
 * answers -2) and offer an update when a newer version code exists. A class code from the
 * "classid" extra, given at launch or in a later intent, is posted to the server when the user is
 * logged in. The results of the scan, Instant Activity and profile screens return through
 * onActivityResult under the three request codes.
 */
package tw.com.zalverel.ah;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.CustomLogCatStrategy;
import tw.com.zalverel.ah.utils.DBHelper;
import tw.com.zalverel.ah.utils.FunctionImg;
import tw.com.zalverel.ah.utils.utilitys;

@SuppressLint("ValidFragment")
public class FKMain extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Last non-empty scan result; it is forwarded to AutoCourse as the "ScanedCode" extra.
     */
    public String ScanedCode = "";
    public float density;
    public float screenHeight;
    public float screenWidth;
    Intent pendingIntent;
    /**
     * Set by SetViewHeight so the display values are copied back from utilitys only once per
     * activity instance, even though onStart runs again on each return to the screen.
     */
    private boolean isScale = false;
    /**
     * Guards CheckMyPermission so the rationale dialog is shown at most once per activity
     * instance.
     */
    private boolean isPermissionChecked = false;
    private static final int MY_PERMISSION_REQUEST = 0;
    private ProgressDialog progressDialog;
    /**
     * Class code taken from the "classid" extra; it is read by setClassAuth and reset to "" when
     * that task's result has been handled.
     */
    private String qrcodeClassID = "";
    private DBHelper DH = null;
    /**
     * The three request codes keep results from ScanBook, InstantActivity and UserProfile apart in
     * onActivityResult.
     */
    private static final int SCANBOOKS_REQUEST_CODE = 91;
    private static final int READCOURSE_REQUEST_CODE = 92;
    private static final int LOGOUT_REQUEST_CODE = 93;
    /**
     * Static, so the back-press time stamp lives for the whole process, not per instance; 0 means
     * back has not yet been pressed.
     */
    private static long backtoExit = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fkmain);
        Log.d("FKMain", "onCreate");
        // Colours the status bar right after the content view is set.
        setStatusBar();
    }

    private void setStatusBar() {
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Without this flag the window does not draw the system bar background, and the colour
            // set on the next line would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2018_statusbarBG));
        }
    }

    /**
     * Unchecked generic cast: the caller's target type chooses E, so asking for the wrong view
     * type throws ClassCastException at the assignment, not inside this method.
     */
    public final <E extends View> E getView(int id) {
        return (E) findViewById(id);
    }

    protected void onResume() {
        Log.d("FKMain", "onResume");
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("FKMain", "onNewIntent");
        super.onNewIntent(pendingIntent);
        // Reads the class code from the new intent, not from getIntent(), so a code delivered
        // while the activity is already running is still handled.
        qrcodeClassID = intent.getStringExtra("classid");
        Log.d("AAA", "onNewIntent, qrcodeClassID=" + qrcodeClassID);
        if (!TextUtils.isEmpty(qrcodeClassID)) {
            setClassID();
        }
    }

    private void setClassID() {
        // Only logged-in users post the code; otherwise qrcodeClassID keeps its value and nothing
        // is sent.
        if (BytesUser.getInstance().hasLogin)
            new setClassAuth().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, qrcodeClassID);
    }

    /**
     * Runs each time the activity becomes visible, so everything below, including the three
     * network tasks, runs again after returning from any child screen.
     */
    protected void onStart() {
        Log.d("FKMain", "onStart");
        super.onStart();
        // build logger format
        FormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .logStrategy(new CustomLogCatStrategy())
                .tag("AAA")
                .build();
        // Adapters are cleared before one is added so that repeated onStart calls leave only one
        // Logger adapter and each message is not printed several times.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy));

        // DisplayDetector must run before SetViewHeight, because SetViewHeight reads back the
        // values it stores in utilitys.
        DisplayDetector();
        settingOnclick();

        if (!isScale) {
            SetViewHeight();
        }

        if (!isPermissionChecked)
            CheckMyPermission();

        // The user is loaded before the tasks below start, because their arguments and request
        // fields come from the BytesUser singleton.
        BytesUser.getInstance().initialUser(this);
        new setUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                , BytesUser.getInstance().userid
                , BytesUser.getInstance().picture.replace("\\", ""));
        new getUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new checkAndroidVersion().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //classid set by qrcode
        Intent intent = getIntent();
        qrcodeClassID = intent.getStringExtra("classid");
        // The extra is removed after reading, so a later onStart on the same launch intent does
        // not send the same class code again.
        intent.removeExtra("classid");
        if (!TextUtils.isEmpty(qrcodeClassID)) {
            setClassID();
        }
    }

    /**
     * Copies the density and the screen size in dp back from utilitys into the public fields; the
     * result of getfontScale is not kept.
     */
    private void SetViewHeight() {
        isScale = true;
        utilitys.getInstance().getfontScale();
        density = utilitys.getInstance().getDensity();
        screenHeight = utilitys.getInstance().getScreenHeight();
        screenWidth = utilitys.getInstance().getScreenWidth();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Collects only the permissions not yet granted; when all three are granted no dialog is shown
     * and onRequestPermissionsResult, and so the tutorial, does not run from here.
     */
    private void CheckMyPermission() {
        isPermissionChecked = true;
        String rationale = "Meizhou Chinese app require your permission :\n" +
                "read/write course materials,\n" +
                "scan books to launch activity,\n" +
                "turn on voice record to launch quiz";

        // Final so the dialog's click listener can read it after this method returns.
        final ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
        }
        // The system request is made only after the user taps OK in the rationale dialog;
        // cancelling the dialog requests nothing.
        if (permissionsToRequest.size() > 0) {
            new AlertDialog.Builder(this).setMessage(rationale).setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // toArray fills the correctly sized array passed in, giving the
                            // String[] that requestPermissions needs.
                            String[] permissions = new String[permissionsToRequest.size()];
                            permissions = permissionsToRequest.toArray(permissions);
                            ActivityCompat.requestPermissions(FKMain.this, permissions, MY_PERMISSION_REQUEST);
                        }
                    })
                    .show();
        }

    }

    @SuppressLint({"Override", "NewApi"})
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays true unless storage was explicitly denied, including when storage was not part of
        // the request at all.
        boolean getstoragePermission = true;
        String denayPermission = "";
        switch (requestCode) {
            case MY_PERMISSION_REQUEST:
                // permissions and grantResults are parallel arrays, so index i pairs each
                // permission with its outcome.
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                denayPermission += "read/write course materials ";
                                getstoragePermission = false;
                            }
                            break;

                        case Manifest.permission.CAMERA:
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                denayPermission += "scan book to launch activity ";
                            }
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                denayPermission += "voice record quiz ";
                            }
                            break;
                    }
                }
                // Denied features are joined into one toast; e.g. denying camera and audio gives
                // "...work well: scan book to launch activity voice record quiz ".
                if (!denayPermission.equals("")) {
                    String message = "Without your permission, this function below will not work well: " + denayPermission;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                // The tutorial starts after the permission result, so it does not overlap the
                // system permission dialog.
                showTutotial();

                break;
        }

        // Reloads the user and retries the photo download after the dialogs; this also runs for
        // any other request code, since the flag starts as true.
        if (getstoragePermission) {
            BytesUser.getInstance().initialUser(this);
            //Get user phto
            new setUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                    , BytesUser.getInstance().userid
                    , BytesUser.getInstance().picture.replace("\\", ""));
        }
    }

    @Override
    public void onBackPressed() {
        // Trace: the first press only raises the counter from 0 to 1; the next press finds 1 +
        // 2000 in the past, shows the toast and stores the current time plus one; a press within
        // 2000 ms after that finishes the activity.
        if (backtoExit > 0) {
            if (backtoExit + 2000 > System.currentTimeMillis()) {
                this.finish();
            } else {
                Toast.makeText(this, "Click back again to exit.", Toast.LENGTH_SHORT).show();
            }
            backtoExit = System.currentTimeMillis();
        }
        // Runs on every press; after the first press it makes the stamp non-zero, so later presses
        // take the timed branch.
        backtoExit++;
    }

    private void settingOnclick() {

        // One listener serves the scan button and all five cards; Card_onClick tells them apart by
        // view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Card_onClick(view);
            }
        };
        ImageView btnSearch = getView(R.id.ivRecognite);
        btnSearch.setOnClickListener(listener);
        getView(R.id.btnCard1).setOnClickListener(listener);
        getView(R.id.btnCard2).setOnClickListener(listener);
        getView(R.id.btnCard3).setOnClickListener(listener);
        getView(R.id.btnCard4).setOnClickListener(listener);
        getView(R.id.btnCard5).setOnClickListener(listener);
    }

    /**
     * Builds the web URLs from the server base from getSysInfo(0) and the user's credentials, then
     * opens the screen for the clicked view; only the scan, Instant Activity and profile screens
     * are started for a result.
     */
    public void Card_onClick(View view) {
        Log.d("Card_onClick", "clicked");

        String baseUrl = utilitys.getInstance().getSysInfo(0, this);
        // Only the member id is URL-encoded; the token and language go in as they are. The string
        // starts with "&", so a URL ends up like base + "students/AHMedals.aspx?&MemberID=...".
        String userInfo = "&MemberID=" + Uri.encode(BytesUser.getInstance().userid)
                + "&AuthToken=" + BytesUser.getInstance().AuthToken
                + "&Language=" + BytesUser.getInstance().Lang;
        String Url = "";
        switch (view.getId()) {
            case R.id.btnCard1://my course
                Intent i1 = new Intent(FKMain.this, BookList.class);
                startActivity(i1);
                break;

            case R.id.btnCard2://Flashcards
                Url = baseUrl + "students/AHFlashcard.aspx?" + userInfo;
                Intent i2 = new Intent(FKMain.this, CourseWebView.class);
                i2.putExtra("FragmentTitle", "Flashcards");
                i2.putExtra("FragmentURL", Url);
                i2.putExtra("showActionbar", true);
                startActivity(i2);
                break;

            case R.id.btnCard3://Instant Activity
                Intent i3 = new Intent(FKMain.this, InstantActivity.class);
                startActivityForResult(i3, READCOURSE_REQUEST_CODE);
                break;

            case R.id.btnCard4:
                Url = baseUrl + "students/AHMedals.aspx?" + userInfo;
                Intent i4 = new Intent(FKMain.this, CourseWebView.class);
                i4.putExtra("FragmentTitle", "Medals");
                i4.putExtra("FragmentURL", Url);
                i4.putExtra("showActionbar", true);
                startActivity(i4);
                break;

            case R.id.btnCard5:
                Intent i5 = new Intent(FKMain.this, UserProfile.class);
                startActivityForResult(i5, LOGOUT_REQUEST_CODE);
                break;

            case R.id.ivRecognite://Scan
                // Checked before ScanBook is started, so a device without a camera gets a toast
                // and no scan screen.
                if (!hasCamera(this)) {
                    Toast.makeText(this, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent i = new Intent(FKMain.this, ScanBook.class);
                startActivityForResult(i, SCANBOOKS_REQUEST_CODE);
                break;
        }
    }

    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public void DisplayDetector() {
        final float fontScale = getResources().getConfiguration().fontScale;
        density = getResources().getDisplayMetrics().density;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float Actual_device_width = displayMetrics.widthPixels;
        float Actual_device_height = displayMetrics.heightPixels;

        // The status bar is taken to be a fixed 24 dp; the action bar height stays 0 unless the
        // theme defines actionBarSize.
        int actionBarHeight = 0, statusBarHeight = 24;   //dp
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // The size is converted back from pixels to dp so it can be subtracted from the dp
            // height.
            actionBarHeight = (int) (actionBarHeight / density);
        }

        screenWidth = Actual_device_width / density;
        // Example: 1080x1920 px at density 3.0 with a 56 dp action bar gives width 360 dp and
        // height 640 - 24 - 56 = 560 dp.
        screenHeight = Actual_device_height / density - statusBarHeight - actionBarHeight;

        utilitys.getInstance().setVariable(density, screenHeight, screenWidth, fontScale);
    }

    public Bitmap getRoundedShape(Bitmap bitmap) {
        // The target is 107 dp square in pixels; at density 2.0 that is 214x214.
        final int targetWidth = (int) (107 * utilitys.getInstance().getDensity());
        final int targetHeight = (int) (107 * utilitys.getInstance().getDensity());

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        // The clip is a circle centred at (213/2, 213/2) = (106.5, 106.5) with radius 107 for the
        // 214 px example, so the corners outside it stay transparent.
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        canvas.clipPath(path);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#557F1A"));
        paint.setStrokeWidth(20);

        canvas.drawARGB(0, 0, 0, 0);
        // The whole source bitmap is scaled into the target square, whatever its aspect ratio;
        // only the part inside the circular clip is drawn.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), paint);

        BitmapDrawable imgDrawable = new BitmapDrawable(getResources(), targetBitmap);
        // The circular bitmap is handed to FunctionImg together with the colour #557F1A, and that
        // object's bitmap is what this method returns.
        FunctionImg functionImg = new FunctionImg(this, imgDrawable, Color.parseColor("#557F1A"));
        return functionImg.getBitmap();
    }

    /**
     * An existing file with this name is reused as is, so a cached photo is never downloaded
     * again. The file is written to private app storage under fileName.
     */
    private void getIMG(String fileName, String imageUrl) {
        File imagefile = new File(getFilesDir().toString() + "/" + fileName);
        if (imagefile.exists())
            return;

        // Makes a blocking network call, so it must run off the UI thread; setUserInfo calls it
        // from doInBackground.
        try {
            // donwload file
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();

            //save file to local
            FileOutputStream fileOutputStream =
                    openFileOutput(fileName, Context.MODE_PRIVATE);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int bufferLength = 0;    //used to store a temporary size of the buffer
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bufferLength);
            }

            //close the output stream when complete //
            fileOutputStream.close();
            inputStream.close();

        } catch (final Exception e) {
            // A failed download removes any partly written file; since an existing file stops
            // future downloads, a partial file would otherwise never be fetched again.
            imagefile.delete();
            Log.d("AAA4", e.toString());
        }


    }

    private void openDB() {
        // Takes the shared DBHelper instance and keeps it in DH; closeDB closes it only when
        // openDB has run.
        DH = DBHelper.getInstance(FKMain.this);
    }

    private void closeDB() {
        if (DH != null)
            DH.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANBOOKS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {

                    // Only a RESULT_OK answer is read; an empty or missing scan string opens no
                    // screen.
                    String scanResult = data.getStringExtra("scanResult");

                    Log.d("AAA", "Main scanresult:" + scanResult);
                    if (!TextUtils.isEmpty(scanResult)) {
                        ScanedCode = scanResult;
                        // The scanned code goes to AutoCourse; this activity stays in the back
                        // stack below it.
                        Intent intent = new Intent(FKMain.this, AutoCourse.class);
                        intent.putExtra("ScanedCode", ScanedCode);
                        startActivity(intent);
                    }

                }
                break;
            case READCOURSE_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // work done
                        int btnResult = data.getIntExtra("btnResult", 0);
                        switch (btnResult) {
                            case 3://Instant Activity
                                break;
                            case 5://Instant Activity for Student
                                break;
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            case LOGOUT_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // work done
                        boolean restart = data.getBooleanExtra("restart", false);
                        if (restart)
                            finish();
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    /**
     * Walks through the five cards and the scan button in that order; every target has
     * cancelable(false).
     */
    private void showTutotial() {
        // The flag is stored as text; only the exact string "false" stops the tour, and a missing
        // key defaults to "true".
        String isShowTutorial = utilitys.getInstance().getValuesfromSP(this, "canshowTutorial", "true");
        if (isShowTutorial.equals("false")) return;

        new TapTargetSequence(this).targets(
                TapTarget.forView(getView(R.id.ivCard1), "Start Learning", "Learning Chinese step by step")
                        // All options below are optional
                        .outerCircleColor(R.color.color1)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_777)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),

                TapTarget.forView(getView(R.id.ivCard2), "Flashcards", "Add Chinese characters to flashcards for efficiently learning.")
                        // All options below are optional
                        .outerCircleColor(R.color.color2)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_777)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),

                TapTarget.forView(getView(R.id.ivCard3), "Instant Activity", "Interact with teacher by instant activity.")
                        // All options below are optional
                        .outerCircleColor(R.color.color3)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_777)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),

                TapTarget.forView(getView(R.id.ivCard4), "Medals", "Review your learning records.")
                        // All options below are optional
                        .outerCircleColor(R.color.color4)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_333)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),

                TapTarget.forView(getView(R.id.ivCard5), "User Information", "Setup your class ID, clear file cache, or sign out.")
                        // All options below are optional
                        .outerCircleColor(R.color.color1)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_777)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60),

                TapTarget.forView(getView(R.id.ivRecognite), "Scan-to-Learn", "You can scan the content of Meizhou Chinese book to start learning.")
                        // All options below are optional
                        .outerCircleColor(R.color.color2)
                        .outerCircleAlpha(0.90f)
                        .targetCircleColor(R.color.white)
                        .titleTextSize(22)
                        .titleTextColor(R.color.color2)
                        .descriptionTextSize(15)
                        .descriptionTextColor(R.color.chtgray_777)
                        .textColor(R.color.white)
                        .textTypeface(Typeface.SANS_SERIF)
                        .dimColor(R.color.black)
                        .drawShadow(true)
                        .cancelable(false)
                        .tintTarget(true)
                        .transparentTarget(true)
                        .targetRadius(60)
        ).listener(new TapTargetSequence.Listener() {
            // This listener will tell us when interesting(tm) events happen in regards
            // to the sequence
            @Override
            public void onSequenceFinish() {
                // Only finishing the whole sequence saves "false", so the tour appears again on
                // later permission results until it has been completed.
                utilitys.getInstance().setValuestoSP(FKMain.this, "canshowTutorial", "false");
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        }).start();
    }

    /**
     * Posts a class code to the ClassAuth endpoint and, when it is accepted, saves the school and
     * class details on the user; a blocking progress dialog is shown during the request.
     */
    private class setClassAuth extends AsyncTask<String, String, String> {

        String AuthCode = "";

        @Override
        protected void onPreExecute() {
            Log.d("AAA", "setClassAuth");
            // The dialog is kept in the outer field progressDialog, which later code checks before
            // dismissing.
            progressDialog = new ProgressDialog(FKMain.this);
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
                // setContentView is called after show so that R.id.tvloading exists when
                // findViewById looks for it.
                progressDialog.setContentView(R.layout.progressdialog);
                TextView tv = (TextView) progressDialog.findViewById(R.id.tvloading);
                tv.setText("Saving Class ID...");
            }
        }

        protected String doInBackground(String... strs) {
            AuthCode = strs[0];
            // Codes are sent in upper case, so "ab12x" from the extra is posted as "AB12X".
            AuthCode = AuthCode.toUpperCase();
            String baseUrl = utilitys.getInstance().getSysInfo(0, FKMain.this);
            String Url = baseUrl + "ClassAuth/" + utilitys.ProjectID + "/";
            HashMap<String, String> params = new HashMap<>();
            params.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            params.put("AuthToken", BytesUser.getInstance().AuthToken);
            params.put("AuthCode", AuthCode);

            // Runs on a worker thread; the raw response string is passed to onPostExecute on the
            // UI thread.
            return utilitys.getInstance().getfromURL_Post(Url, params, null, FKMain.this);
        }

        protected void onPostExecute(String result) {
            try {
                JSONObject json = (JSONObject) JSONValue.parse(result);
                String resultCode = json.get("result").toString();
                // Only "1" means success; the code itself, the school, the class id and the isPro
                // flag are then stored and saved through saveClassSN. Any other result only shows
                // the server's "msg".
                if (resultCode.equals("1")) {
                    String SchoolName = json.get("SchoolName").toString();
                    String ClassID = json.get("ClassID").toString();
                    String isPro = json.get("isPro").toString();
                    BytesUser.getInstance().ClassSN = AuthCode;
                    BytesUser.getInstance().SchoolName = SchoolName;
                    BytesUser.getInstance().ClassID = ClassID;
                    // Boolean.parseBoolean is true only for "true" in any case; any other text,
                    // such as "1", gives false.
                    BytesUser.getInstance().isPro = Boolean.parseBoolean(isPro);
                    BytesUser.getInstance().saveClassSN();

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(FKMain.this, json.get("msg").toString(), Toast.LENGTH_LONG).show();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(FKMain.this, json.get("msg").toString(), Toast.LENGTH_LONG).show();
                }


            } catch (Exception e) {
            } finally {
                // Runs on every outcome: the code is cleared and the dialog closed, so a failed
                // request is not repeated on its own.
                qrcodeClassID = "";
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    /**
     * Checks the current session with the UserInfo endpoint; besides a token renewal on -2, the
     * response is not used.
     */
    private class getUserInfo extends AsyncTask<Void, Integer, String> {

        String Status = "0";
        String Flag = "1";
        String Color = "0";

        @Override
        protected String doInBackground(Void... params) {

            String baseUrl = utilitys.getInstance().getSysInfo(0, FKMain.this);
            String Url = baseUrl + "UserInfo/" + utilitys.ProjectID + "/";
            HashMap<String, String> texts = new HashMap<>();
            texts.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            texts.put("AuthToken", BytesUser.getInstance().AuthToken);

            return utilitys.getInstance().getfromURL_Post(Url, texts, null, FKMain.this);
        }

        protected void onPostExecute(String result) {

            // The response is parsed only after tryParseJsonObject accepts it, so an empty or
            // non-JSON answer ends the task quietly.
            if (!utilitys.getInstance().tryParseJsonObject(result)) return;
            JSONObject jsonobject = (JSONObject) JSONValue.parse(result);

            if (!jsonobject.containsKey("result")) return;
            String resultCode = jsonobject.get("result").toString();
            // "-2" starts TokenRenew, which runs this task again after a successful renewal; each
            // answer of -2 therefore causes one more renewal round.
            if (resultCode.equals("-2")) {
                // TokenRenew
                new TokenRenew().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Asks the Auth ReNew endpoint for a new token and stores it together with its expiry on the
     * user.
     */
    private class TokenRenew extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            //使用網址連結方式
            String baseUrl = utilitys.getInstance().getSysInfo(0, FKMain.this);
            String Url = baseUrl + "Auth/" + utilitys.ProjectID + "/ReNew/Android";
            HashMap<String, String> texts = new HashMap<>();
            texts.put("ID", Uri.encode(BytesUser.getInstance().userid));
            texts.put("AuthToken", BytesUser.getInstance().AuthToken);

            // Unlike the other tasks, the map is passed as the third argument of getfromURL_Post,
            // with null as the second.
            return utilitys.getInstance().getfromURL_Post(Url, null, texts, FKMain.this);
        }

        protected void onPostExecute(String result) {
            if (!utilitys.getInstance().tryParseJsonObject(result)) return;
            JSONObject jsonobject = (JSONObject) JSONValue.parse(result);

            if (!jsonobject.containsKey("result")) return;
            String resultCode = jsonobject.get("result").toString();
            // Only a result of "1" that carries both AuthToken and TokenExp updates the user;
            // anything else leaves the old token in place.
            if (!resultCode.equals("1")) return;

            //Get New AuthToken
            if (!jsonobject.containsKey("AuthToken")) return;
            if (!jsonobject.containsKey("TokenExp")) return;
            BytesUser.getInstance().updateAuthToken(jsonobject.get("AuthToken").toString(), jsonobject.get("TokenExp").toString());

            //Getuserinfo again
            new getUserInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Compares the installed versionCode with the version the server lists and offers an update
     * when the server's number is higher.
     */
    private class checkAndroidVersion extends AsyncTask<Void, Integer, String> {
        String currentVersion = "0";
        String Flag = "1";
        String newVersion = "0";

        @Override
        protected String doInBackground(Void... params) {
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        getPackageName(), 0);
                currentVersion = String.valueOf(info.versionCode);
            } catch (Exception e) {
                // If the package info cannot be read, the high fallback makes an update prompt
                // appear only when the server lists a version above 9999.
                currentVersion = "9999";
            }
            //使用網址連結方式
            String baseUrl = utilitys.getInstance().getSysInfo(0, FKMain.this);
            String Url = baseUrl + "checkVersion/" + utilitys.ProjectID + "/Android/";
            return utilitys.getInstance().getfromURL_Post(Url, null, null, FKMain.this);
        }

        protected void onPostExecute(String result) {
            try {
                if (!utilitys.getInstance().tryParseJsonObject(result)) return;
                JSONObject jsonobject = (JSONObject) JSONValue.parse(result);
                if (!jsonobject.containsKey("result")) return;
                String resultCode = jsonobject.get("result").toString();
                if (!resultCode.equals("1")) return;

                // Only the first entry of InformationAndroidVersion is used; an empty array means
                // no prompt.
                JSONArray values = (JSONArray) jsonobject.get("InformationAndroidVersion");
                if (values.size() != 0) {
                    JSONObject versionInfo = (JSONObject) values.get(0);
                    newVersion = versionInfo.get("ver").toString();
                    Flag = versionInfo.get("update").toString();
                    // Compared as integers: installed 12 against server "13" shows the dialog,
                    // while "12" or "11" do not; non-numeric text throws and is swallowed by the
                    // catch below.
                    if (Integer.parseInt(newVersion) > Integer.parseInt(currentVersion)) {
                        boolean isCancelable = true;
                        // An update flag of "1" makes the dialog impossible to dismiss with back
                        // or by tapping outside it.
                        if (Flag.equals("1")) {
                            isCancelable = false;
                        }

                        new AlertDialog.Builder(FKMain.this).setMessage("Click to update this APP.").setCancelable(isCancelable)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // The market: URI opens a store app when one is
                                            // installed; without a handler,
                                            // ActivityNotFoundException sends the user to the
                                            // store's web page instead.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=tw.com.foreknnowledge.ah"));
                                            startActivity(i);
                                        } catch (ActivityNotFoundException anfe) {
                                            Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=tw.com.foreknnowledge.ah"));
                                            startActivity(i2);
                                        }
                                    }
                                })
                                .show();
                    }
                }

            } catch (Exception e) {
            }

        }
    }

    private boolean checkLogin() {
        return true;
    }


    /**
     * Takes the user id and the photo URL, downloads the photo on a worker thread into files named
     * after the user id, and then shows the name and a circular photo on the UI thread.
     */
    private class setUserInfo extends AsyncTask<String, String, String> {
        String userid;
        String pictures;

        protected String doInBackground(String... strs) {
            userid = strs[0];
            pictures = strs[1];

            // The file name is the user id plus ".jpg"; because getIMG skips existing files, a
            // photo that changes on the server under the same id is not downloaded again.
            getIMG(userid + ".jpg", pictures);
            return "";
        }

        protected void onPostExecute(String result) {
            ((TextView) getView(R.id.tvUserName)).setText(BytesUser.getInstance().name);
            // If there is no file, the download failed or never ran. The photo and localpictures
            // are then left unchanged.
            File imagefile = new File(FKMain.this.getFilesDir().toString() + "/" + userid + ".jpg");
            if (!imagefile.exists())
                return;

            // The cached path is stored on the user only after the file is confirmed to exist.
            BytesUser.getInstance().localpictures = FKMain.this.getFilesDir().toString() + "/" + userid + ".jpg";
            Bitmap bitmap = BitmapFactory.decodeFile(FKMain.this.getFilesDir().toString() + "/" + userid + ".jpg");
            // The decoded photo is cropped to a circle before it is placed in ivUser.
            bitmap = getRoundedShape(bitmap);
            ((ImageView) getView(R.id.ivUser)).setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items keeps an empty options menu.
        return true;
    }


}
