/*
 * Shows a course page in a WebView, loaded from the "FragmentURL" intent extra; a Google Meet link
 * is handed to an external app and the activity finishes. Setup runs once, on the first onStart,
 * and builds the progress dialog and then the WebView before the buttons. The WebView client
 * serves ".mp3" requests from a cache folder or starts getCacheFile to download them, and serves
 * two bundled fonts from assets. Page script reaches the "mobiledevice" bridge, whose callback
 * opens a recorder or camera app; onActivityResult resolves the returned file and runs
 * uploadFiles, whose response goes back into page script. The field progressDialog is shared by
 * page loading, downloads and uploads, and isdownloading is shared between the download task and
 * the request interceptor.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.HttpPostProgressHandler;
import tw.com.zalverel.ah.utils.utilitys;

@SuppressLint({"ValidFragment", "JavascriptInterface"})
public class CourseWebView extends Activity {
    // Assigned in SetWebview on the first onStart; the lifecycle methods, the bridge and the
    // upload task all use this one instance.
    private WebView MyWebView;
    private String FragmentURL, FragmentTitle;
    private float density, screenWidth, screenHeight;
    private Context mcontext;
    private ProgressDialog progressDialog;
    // isOpened limits setup to the first onStart. isdownloading is true while getCacheFile runs
    // and makes the interceptor neither serve the cache nor start another download. mIsRunning is
    // cleared in onDestroy so late progress events stop reopening the dialog.
    private boolean isRecording = false, isOpened = false, isdownloading = false, mIsRunning = true;
    // Set when the user cancels the loading dialog; after that, page progress events no longer
    // reopen it.
    private boolean isCancel = false;
    // The recorder dialog built in showSoundRecorder; the timer handler below reads its title and
    // timer views.
    public AlertDialog builder;
    private counterAsyncTask mCounter = null;
    // Created when the activity is constructed, so it is bound to the main thread and the counter
    // task's messages update views on that thread. msg.arg1 holds elapsed seconds.
    private final Handler timerCallback = new Handler() {
        public void handleMessage(Message msg) {
            TextView tvTitle = (TextView) builder.findViewById(R.id.tvTitle);
            TextView tvTimer = (TextView) builder.findViewById(R.id.tvTimer);
            int elapsed = msg.arg1;
            // Worked example: elapsed 125 gives min 2 and sec 5, shown as "02:05".
            int min = elapsed / 60;
            int sec = elapsed % 60;
            tvTimer.setText(String.format("%02d:%02d", min, sec));
            tvTitle.setText("");
        }
    };

    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    // Output path of the recording, chosen anew each time the recorder dialog opens.
    private String mFileName = null;
    // Both request codes go to startActivityForResult and then, as a string, to uploadFiles, which
    // maps them back to a page script function.
    private static final int RECORD_AUDIO_REQUEST_CODE = 9201;
    private static final int REQUEST_IMAGE_CAPTURE = 9202;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coursewebview);
        Intent intent = getIntent();
        FragmentURL = intent.getStringExtra("FragmentURL");
        Log.d("AAA FragmentURL", FragmentURL);

        // 修正URL若是Google Meet，改成呼叫原生APP
        if (FragmentURL.startsWith("https://meet.google.com")) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setData(Uri.parse(FragmentURL));
            startActivity(intent1);
            finish();
        }


        FragmentTitle = intent.getStringExtra("FragmentTitle");
        setStatusBar();
    }

    // Colours the status bar only on API 21 and above; older devices keep the default.
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Case-insensitive match on the current page URL; for those pages the page's own
        // forceStop() script function is called when the activity leaves the screen.
        if (MyWebView.getUrl().toLowerCase().contains("ahtext") || MyWebView.getUrl().toLowerCase().contains("ahstory")) {
            MyWebView.loadUrl("javascript:forceStop();");
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so progress callbacks that arrive during teardown skip
        // showing the dialog.
        mIsRunning = false;

        super.onDestroy();
        if (MyWebView != null) {
            // Replaces the current page with a blank one so its content stops running.
            MyWebView.loadUrl("about:blank");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result carrying a content Uri is uploaded; cancelled or empty results
        // are ignored.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

            Uri outsideUri = data.getData();
            // Used for both audio and image results; the request code sent along tells the upload
            // which script function to call.
            String filePath = getAudioFilePathFromUri(outsideUri);

            try {
                // The request code travels as a string because the task takes only String
                // parameters; uploadFiles parses it back.
                new uploadFiles().execute(filePath, String.valueOf(requestCode));
            } catch (Exception e) {
            }

        }
    }

    // Queries the content resolver for the Uri and reads the MediaStore DATA column of the first
    // row, which holds a file system path.
    private String getAudioFilePathFromUri(Uri outsideUri) {
        Cursor cursor = getContentResolver().query(outsideUri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        cursor.close();
        return path;
    }

    // Generic wrapper over findViewById that returns the view already typed as the caller's target
    // class.
    public final <E extends View> E getView(int id) {
        return findViewById(id);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("CourseWebView", "onStart");
        // The title is applied on every start, but the rest runs only once.
        this.setTitle(FragmentTitle);
        // Must be set before SetWebview, which passes it to the bridge and uses it to open font
        // assets.
        mcontext = this;
        // onStart runs again after returning from the recorder or camera app; this guard keeps the
        // WebView from being rebuilt and the page reloaded, which would lose the page waiting for
        // the upload result.
        if (isOpened) return;
        // The dialog is created before the WebView so onProgressChanged always has one to show or
        // dismiss.
        SetProgressDialog();
        SetWebview();
        SetViewHeight();
        setonClick();
        isOpened = true;
    }

    private void SetViewHeight() {
        // Reads display metrics from the utilitys singleton into the density and screen size
        // fields.
        utilitys.getInstance().getfontScale();
        density = utilitys.getInstance().getDensity();
        screenHeight = utilitys.getInstance().getScreenHeight();
        screenWidth = utilitys.getInstance().getScreenWidth();
        LinearLayout layoutframe = (LinearLayout) findViewById(R.id.frame1);
        LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(layoutframe.getLayoutParams());
        localLayoutParams.height = (int) ((screenHeight - screenWidth / 8) * density);
        localLayoutParams.width = (int) (screenWidth * density);

        WebView mywebview = (WebView) findViewById(R.id.MyWebView);
        FrameLayout.LayoutParams localLayoutParams1 = new FrameLayout.LayoutParams(mywebview.getLayoutParams());
        mywebview.setLayoutParams(localLayoutParams1);

    }

    // Wires three buttons to one listener that switches on the view id; all three start hidden.
    private void setonClick() {
        final Button refreshButton = (Button) findViewById(R.id.btnRefresh);
        final Button backButton = (Button) findViewById(R.id.btnBack);
        final Button testButton = (Button) findViewById(R.id.btnTest);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btnRefresh:
                        // Clearing with true also drops cached disk files, so page resources are
                        // fetched again; the mp3 files in tempfiles are kept because they are not
                        // part of the WebView cache.
                        MyWebView.clearCache(true);
                        MyWebView.reload();
                        break;
                    case R.id.btnBack:
                        MyWebView.goBack();
                        break;
                    case R.id.btnTest:
                        refreshButton.setVisibility(Button.GONE);
                        backButton.setVisibility(Button.GONE);
                        testButton.setVisibility(Button.GONE);
                        break;
                }
            }
        };

        refreshButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        testButton.setOnClickListener(onClickListener);

        refreshButton.setVisibility(Button.GONE);
        backButton.setVisibility(Button.GONE);
        testButton.setVisibility(Button.GONE);
    }

    private void SetProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Cancellable so the user can dismiss it; the cancel listener then stops later progress
        // events from reopening it.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isCancel = true;
            }
        });

        progressDialog.show();
        // The custom layout is set after show(), and its tvloading view is looked up only after
        // that.
        progressDialog.setContentView(R.layout.progressdialog);
        TextView tv_loading = (TextView) progressDialog.findViewById(R.id.tvloading);
        tv_loading.setText("Loading...");
    }

    @SuppressLint("NewApi")
    private void SetWebview() {
        MyWebView = (WebView) findViewById(R.id.MyWebView);
        // JavaScript is needed both for the course pages and for the mobiledevice bridge added
        // below.
        MyWebView.getSettings().setJavaScriptEnabled(true);
        MyWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        MyWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Reopens the dialog on every progress event while the activity lives and the user
                // has not cancelled; reaching 100 closes it.
                if (mIsRunning && !isCancel) {
                    progressDialog.show();
                }
                if (newProgress == 100) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

        });
        MyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load inside this WebView; returning false for other schemes
                // leaves them to the WebView's default handling.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Matches ".mp3" anywhere in the URL, including the query string.
                if (url.contains(".mp3")) {
                    try {
                        String mp3cacheurl = utilitys.getInstance().getSysInfo(60, CourseWebView.this) + "/tempfiles/";
                        // Takes the tail from the last case-insensitive occurrence of ProjectID
                        // and strips slashes, e.g. ".../PRJ/unit1/a.mp3" with ProjectID "prj"
                        // gives "PRJunit1a.mp3". If ProjectID is absent, lastIndexOf is -1,
                        // substring throws, and the catch falls back to the network.
                        String filename = url.substring(url.toUpperCase().lastIndexOf(utilitys.getInstance().ProjectID.toUpperCase()), url.length()).replace("/", "");
                        String filename_full = mp3cacheurl + filename;
                        File cachefile = new File(filename_full);

                        //判別資料夾是否存在
                        File dir = new File(utilitys.getInstance().getSysInfo(60, CourseWebView.this) + "/tempfiles/");
                        // mkdir creates only the last folder level, so the folder from
                        // getSysInfo(60) must already exist.
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        // The cache is skipped while a download runs, since the file may be partly
                        // written.
                        if (cachefile.exists() && !isdownloading) {
                            Log.d("AAA", "play mp3 from local:" + cachefile);
                            InputStream in = new FileInputStream(cachefile);
                            return new WebResourceResponse("audio/mp3", "UTF-8", in);
                        } else {
                            Log.d("AAA", "get mp3 files");
                            // When a download is already running no second one is queued; in every
                            // branch that does not return here, the request falls through to the
                            // default network load at the end.
                            if (!isdownloading)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // url and filename arrive in downloadFile as sParams[0]
                                        // and sParams[1].
                                        new getCacheFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filename);
                                    }
                                });
                        }
                    } catch (Exception e) {
                        Log.d("AAA", "webview error:" + e.getMessage());
                        return super.shouldInterceptRequest(view, request);
                    }
                } else if (url.contains(".ttf")) {
                    try {
                        String fontname = "";
                        Log.d("AAA", url);

                        // indexOf > 0 needs the name after position 0; any other .ttf falls
                        // through to the network.
                        if (url.indexOf("cht.ttf") > 0) {
                            fontname = "cht.ttf";
                        } else if (url.indexOf("chs.ttf") > 0) {
                            fontname = "chs.ttf";
                        } else
                    return super.shouldInterceptRequest(view, request);

                        // The font is read from the app's bundled assets under the matched name.
                        InputStream is = mcontext.getResources().getAssets().open(fontname, AssetManager.ACCESS_RANDOM);
                        return new WebResourceResponse("application/x-font-ttf", "UTF-8", is);

                    } catch (Exception e) {
                        Log.d("AAA", "webview error:" + e.toString());
                        return super.shouldInterceptRequest(view, request);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("AAA", "errorCode:" + String.valueOf(errorCode)
                        + ", description:" + description
                        + ", failingUrl:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Any title containing "404" or "Error" redirects to the bundled nofile.htm page;
                // the exact Dropbox title is one such case.
                if (view.getTitle().equals("Dropbox - 404") || view.getTitle().contains("404") || view.getTitle().contains("Error")) {
                    view.loadUrl("file:///android_asset/nofile.htm");
                }
            }
        });

        MyWebView.setOnLongClickListener(new View.OnLongClickListener() {
            // Counts long presses; returning false lets the default long-press handling go on.
            private int debugcontrol = 0;

            @Override
            public boolean onLongClick(View view) {
                debugcontrol++;
                return false;
            }
        });
        // Session cookies are cleared before the first page load.
        CookieManager.getInstance().removeSessionCookie();
        MyWebView.getSettings().setLoadWithOverviewMode(false);
        MyWebView.getSettings().setUseWideViewPort(false);
        // 100 percent initial scale, with wide viewport and overview mode off, shows the page at
        // its own width.
        MyWebView.setInitialScale(100);

        // Exposed to page script as window.mobiledevice.
        MyWebView.addJavascriptInterface(new JavaScriptInterface(mcontext), "mobiledevice");
        MyWebView.loadUrl(FragmentURL);
        Log.d("CourseWebview URL", FragmentURL);
    }

    // Bridge methods are called from page script on a background thread, not the UI thread.
    private class JavaScriptInterface {
        Context context;

        JavaScriptInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void goback() {
            // Closes the whole activity rather than stepping back through WebView history.
            finish();
        }

        @JavascriptInterface
        public void callback(String functionname) {
            // Only "uploadSound" and "uploadIMG" do anything; other names are ignored.
            switch (functionname) {
                case "uploadSound":
                    uploadSound();
                    break;
                case "uploadIMG":
                    uploadIMG();
                    break;
                default:
                    break;
            }
        }

        @JavascriptInterface
        public String getLocalurl(String path, String defaultpath) {
            // Returns defaultpath unchanged; path is not used.
            return defaultpath;
        }
    }

    // Builds a custom dialog with record, stop, accept and cancel icons around a MediaRecorder
    // writing a 3GP file.
    private void showSoundRecorder() {
        //--------錄音部分--------//
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.myrecorder, null);
        builder = new AlertDialog.Builder(this).create();
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The name uses a month-day-hour-minute-second stamp, so two recordings started in the
        // same second share a file.
        mFileName += "/tempfiles/sound_" + utilitys.getInstance().getDate("MMddHHmmss") + ".3gp";
        ImageView ivAccept = (ImageView) v.findViewById(R.id.ivAccept);
        ivAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        MyWebView.loadUrl("javascript:setSoundURL('test');");
                    }
                });
                builder.hide();
                builder = null;
            }
        });
        ImageView ivCancel = (ImageView) v.findViewById(R.id.ivCancel);
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.hide();
                builder = null;
            }
        });

        final ImageView recordButton = (ImageView) v.findViewById(R.id.ivRecord);
        final ImageView stopButton = (ImageView) v.findViewById(R.id.ivStop);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isRecording keeps record and stop strictly alternating, so a second tap cannot
                // start a second recorder.
                if (isRecording) return;
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_gray));
                stopButton.setImageDrawable(getResources().getDrawable((R.drawable.stop)));
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile(mFileName);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                try {
                    mRecorder.prepare();
                } catch (Exception e) {

                }
                mRecorder.start();
                // The elapsed-time counter starts with the recording and ticks once a second
                // through timerCallback.
                mCounter = new counterAsyncTask();
                mCounter.execute();
                isRecording = true;
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording) return;
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record));
                stopButton.setImageDrawable(getResources().getDrawable((R.drawable.stop_gray)));
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                if (mCounter != null) {
                    // canrun is cleared as well, because the counter loop swallows the interrupt
                    // from cancel(true) and checks only canrun before each tick.
                    if (mCounter.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        mCounter.cancel(true);
                        mCounter.canrun = false;
                        mCounter = null;
                    }

                }
                isRecording = false;
            }
        });
        builder.setView(v);
        builder.setCancelable(false);
        builder.show();
    }

    private void uploadSound() {
        // Any app that handles RECORD_SOUND_ACTION may answer; its result returns through
        // onActivityResult with RECORD_AUDIO_REQUEST_CODE.
        Intent takeSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (takeSoundIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeSoundIntent, RECORD_AUDIO_REQUEST_CODE);
        } else {
            Toast.makeText(CourseWebView.this, "Record App error!", Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadIMG() {
        // The camera app's result returns through onActivityResult with REQUEST_IMAGE_CAPTURE.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } else {
            Toast.makeText(CourseWebView.this, "Camera App error!", Toast.LENGTH_SHORT).show();
        }
    }

    // Downloads one mp3 into tempfiles behind a non-cancellable dialog. The request that started
    // it is not served from this download; later requests for the same URL find the cached file.
    private class getCacheFile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sParams) {
            return downloadFile(sParams);
        }

        @Override
        protected void onPostExecute(String result) {
            dismissProgress(result);
        }

        @Override
        protected void onPreExecute() {
            Log.d("AAA", "getCacheFile-pre");
            // Any showing dialog is closed and the shared field replaced, so page progress and
            // uploads afterwards use this new dialog.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
            TextView tv_loading = (TextView) progressDialog.findViewById(R.id.tvloading);
            tv_loading.setText("課程準備中...");
        }

        /**
         * download the file into the cache folder and return its local path
         */
        protected String downloadFile(String... sParams) { // url/filename
            Log.d("AAA", "getCacheFile");
            isdownloading = true;
            File cachefile = null;
            String filename = sParams[1];
            String url = sParams[0];
            String cachefileurl = utilitys.getInstance().getSysInfo(60, CourseWebView.this) + "/tempfiles/" + filename;
            try {
                //URL和本地路徑
                FileOutputStream fOut = new FileOutputStream(cachefileurl);

                URL LinkUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) LinkUrl.openConnection();
                // Only HTTP 200 copies the body; for other codes the empty file opened above is
                // removed in finally because its length is 0.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();//取得檔案的串流
                    // Reads in 1024-byte chunks and writes exactly len bytes each time, so the
                    // last short chunk is not padded.
                    byte[] buffer = new byte[1024];//建立一個位元組陣列
                    int len = 0;//用來存放每次讀取到的位元組數
                    while ((len = in.read(buffer)) != -1) {//從串流中取出資料
                        fOut.write(buffer, 0, len);
                    }
                    fOut.close();
                    in.close();
                    return cachefileurl;
                }
            } catch (Exception e) {
                Log.d("AAA", "download error: " + e.getMessage());
                // A failed download deletes the partial file so a truncated mp3 is never served
                // from the cache.
                new File(cachefileurl).delete();
            } finally {
                // finally also runs on the success path before the return, and is where
                // isdownloading is cleared for the interceptor.
                cachefile = new File(cachefileurl);
                if (cachefile.exists() && cachefile.length() == 0) {
                    cachefile.delete();
                }
                isdownloading = false;
            }
            // The same path is returned whether or not the download worked; the result is only
            // used to close the dialog.
            return utilitys.getInstance().getSysInfo(60, CourseWebView.this) + "/tempfiles/" + filename;
        }

        /**
         * mode is not used; the try block covers a dialog that is no longer attached.
         */
        protected void dismissProgress(String mode) {
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    //-------------------------------錄音計時-------------------------------------------------
    private class counterAsyncTask extends AsyncTask<Void, Integer, Void> {
        private int counter = 0;
        private boolean canrun = true;

        protected Void runCounter(Void... sParams) {
            try {
                // Each pass waits about one second, then sends the running count; an interrupted
                // sleep only shortens one wait.
                while (canrun) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    counter++;
                    // A fresh Message per tick, with arg1 as elapsed seconds.
                    Message msg = new Message();
                    msg.arg1 = counter;
                    timerCallback.sendMessage(msg);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... sParams) {
            return runCounter(sParams);
        }

        @Override
        protected void onCancelled() {
            canrun = false;
            super.onCancelled();
        }
    }

    //用來上傳檔案
    private class uploadFiles extends AsyncTask<String, Void, String> {

        /**
         * Set on the background thread and read later in onPostExecute; filemode is the request
         * code as a string.
         */
        private String filefullname, filemode;

        @Override
        protected String doInBackground(String... sParams) {
            return uploadFile(sParams);
        }

        @Override
        protected void onPostExecute(String result) {
            showUploadResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Reuses the shared dialog; if it is already showing, for example during a page load,
            // it is left as it is.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CourseWebView.this.mcontext);
            }
            if (progressDialog.isShowing()) return;
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
            TextView tv_loading = (TextView) progressDialog.findViewById(R.id.tvloading);
            tv_loading.setText("上傳中...");
        }

        /**
         * upload file
         */
        protected String uploadFile(String... Params) {
            filefullname = Params[0];
            filemode = Params[1];
            // The endpoint is getSysInfo(0) plus a fixed path.
            String urlLink = utilitys.getInstance().getSysInfo(0, mcontext) + "app/information/InformationAndroidVersion/";
            HttpPostProgressHandler handler = new HttpPostProgressHandler() {

                private long post_data_size = 0L;

                @Override
                public void setPostDataSize(long post_data_size) {
                    this.post_data_size = post_data_size;
                }

                @Override
                public void postStatusReport(long upload_size) {
                    // A total of 0 means the size is not known yet, so no fraction is printed;
                    // e.g. 512 of 2048 bytes prints 0.25.
                    if (this.post_data_size == 0L) return;

                    System.out.println("Status:" + (float) upload_size / (float) this.post_data_size);
                }
            };
            HashMap<String, String> postVar = new HashMap<String, String>();
            // The member id is URI-encoded; the token is sent unchanged.
            postVar.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            postVar.put("AuthToken", BytesUser.getInstance().AuthToken);

            // Returns the server's response string, which showUploadResult passes to page script.
            return utilitys.getInstance().getfromURL_PostFiles(urlLink, postVar, CourseWebView.this, filefullname, handler);
        }

        protected void showUploadResult(String result) {
            try {
                // The dialog closes before the page script runs.
                progressDialog.dismiss();
                MyWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // filemode is parsed back: 9201 calls setSoundURL, 9202 calls setIMGURL,
                        // any other value does nothing. result is inserted inside single quotes as
                        // a script string literal.
                        switch (Integer.parseInt(filemode)) {
                            case RECORD_AUDIO_REQUEST_CODE:
                                MyWebView.loadUrl("javascript:setSoundURL('" + result + "');");
                                break;
                            case REQUEST_IMAGE_CAPTURE:
                                MyWebView.loadUrl("javascript:setIMGURL('" + result + "');");
                                break;
                            default:
                                break;
                        }
                    }
                });

            } catch (Exception e) {

            }
        }
    }
}
