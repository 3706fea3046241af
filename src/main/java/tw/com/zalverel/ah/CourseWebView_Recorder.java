/*
 * Shows a lesson web page in a WebView and lets the learner record a spoken answer, play it back
 * and upload it. onStart loads the intent's URL once, registers the "mobiledevice" JavaScript
 * bridge, and after the page first reaches full progress injects setQID and showRecord wrappers
 * that forward to that bridge, then calls the page's getQID. Recording happens in a bottom dialog
 * that owns a MediaRecorder and a counterAsyncTask, whose one-second ticks reach timerCallback to
 * draw a countdown. When recording stops, the file size decides whether play and upload or back
 * and next are shown. uploadFiles posts mFileName with the intent IDs and the bridge-supplied
 * question IDs, and on success advances the page. Requests for .mp3 files are served from a local
 * tempfiles cache that getCacheFile fills, and two font files are served from the app assets.
 */
package tw.com.zalverel.ah;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import pl.droidsonroids.gif.GifImageView;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.HttpPostProgressHandler;
import tw.com.zalverel.ah.utils.utilitys;

@SuppressLint({"ValidFragment", "JavascriptInterface"})
public class CourseWebView_Recorder extends Activity {
    private String BookID;
    private String LessonID;
    private String ActivityID;
    private String QuestionID;
    private String subQuestionID;
    private WebView MyWebView;
    private Context mcontext;

    private float density; //同等寬度頁面縮放值
    private float screenWidth; //當下頁面寬度
    private float screenHeight; //當下頁面高度
    // Cleared in onDestroy so that late progress callbacks no longer re-show the loading dialog.
    private boolean mIsRunning = true; //ui thread finish
    // True while getCacheFile is writing a file; in that state shouldInterceptRequest neither
    // serves cached audio nor starts another download.
    private boolean isdownloading = false;
    // Set when the user cancels the loading dialog, so that onProgressChanged stops showing it
    // again.
    private boolean isCancel = false;
    // Limits the JavaScript injection in onProgressChanged to the first time progress reaches 100.
    private boolean firsttime = true;

    // Request codes passed to startActivityForResult; onActivityResult does not tell them apart.
    private static final int REQUEST_IMAGE_CAPTURE = 9202;//上傳照片
    private static final int RECORD_AUDIO_REQUEST_CODE = 9201;//上傳音檔

    private String FragmentTitle;
    private String FragmentURL;
    public AlertDialog builder;
    private ProgressDialog progressDialog;

    // Replaced with a new player on each playback; releaseMusic sets it to null after releasing
    // it.
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean permissionToRecordAccepted = false;
    private String[] permissions = { Manifest.permission.RECORD_AUDIO };

    // Non-null only between a successful record tap and stop or cancel.
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    // Path of the latest recording, set when recording starts and read by playback, the size check
    // and the upload.
    private String mFileName = null;
    private boolean isRecording = false;
    private counterAsyncTask mCounter = null;
    // Extension chosen by the encoder setup and sent to the server as FileExt.
    public String ext = "mp3";
    // Makes the view and WebView setup in onStart run once per activity instance, even when the
    // activity is stopped and restarted.
    private boolean isOpened = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_RECORD_AUDIO_PERMISSION:
                permissionToRecordAccepted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
        if(!permissionToRecordAccepted){
            Toasty.error(this, "This feature need your permission to start activity.").show();
            finish();
        }
    }
    /*** USER Method ***/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coursewebview_recorder);

        Intent intent = getIntent();
        FragmentURL = intent.getStringExtra("FragmentURL");
        FragmentTitle = intent.getStringExtra("FragmentTitle");
        BookID = intent.getStringExtra("BookID") ;
        LessonID = intent.getStringExtra("LessonID");
        ActivityID = intent.getStringExtra("ActivityID");

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        releaseMusic();
        if (isRecording) {
            mRecorder.release();
            mCounter.canrun = false;
        }
        mIsRunning = false;
        super.onDestroy();
        MyWebView.loadUrl("about:blank");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Retrieve content URI from uri
            Uri audioUri = data.getData();

            // Query the URI for the data path
            getAudioFilePathFromUri(audioUri);
        }
    }

    // Query the Uri and return the data path to the audio file
    private String getAudioFilePathFromUri(Uri uri) {
        Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        cursor.close();
        return path;
    }
    /*** UI ***/
    //把 findviewbyId 變成型態轉換
    @SuppressWarnings("unchecked")
    public final <E extends View> E getView(int id) {
        return (E) findViewById(id);
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("CourseWebView_Recorder", "onStart");
        setTitle(FragmentTitle);
        mcontext=this;
        if (isOpened) return;

        SetProgressDialog();
        SetWebview();
        SetViewHeight();
        setonClick();
        isOpened = true;
    }

    //設定頁面bar的大小
    private void SetViewHeight() {
        utilitys.getInstance().getfontScale();
        density = utilitys.getInstance().getDensity();
        screenHeight = utilitys.getInstance().getScreenHeight();
        screenWidth = utilitys.getInstance().getScreenWidth();

        LinearLayout ll = (LinearLayout) findViewById(R.id.frame1);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ll.getLayoutParams());
        param.height = (int) (density * (screenHeight - screenWidth / 8));
        param.width = (int) (density * screenWidth);
    }

    //事件註冊
    private void setonClick() {
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View view) {
                switch (view.getId()) {
                    //injection 用
                    case R.id.ivNext:
                        MyWebView.loadUrl("javascript:goNext();");
                        break;
                    case R.id.ivBack:
                        MyWebView.loadUrl("javascript:goBack();");
                        break;
                    case R.id.ivRecorder:
                        showSoundRecorder();
                        break;
                    case R.id.ivPlay:
                        PlaySound();
                        break;
                    case R.id.ivUpload:
                        UploadSound();
                        break;


                    case R.id.btnRefresh:
                        // Passing true also clears disk-cached files before the page reloads.
                        MyWebView.clearCache(true);
                        MyWebView.reload();
                        break;
                    case R.id.btnBack:
                        MyWebView.goBack();
                        break;
                    case R.id.btnTest:
                        findViewById(R.id.btnRefresh).setVisibility(View.GONE);
                        findViewById(R.id.btnBack).setVisibility(View.GONE);
                        findViewById(R.id.btnTest).setVisibility(View.GONE);
                    break;
                }
            }
        };

        getView(R.id.btnRefresh).setOnClickListener(listener);
        getView(R.id.btnBack).setOnClickListener(listener);
        getView(R.id.btnTest).setOnClickListener(listener);

        findViewById(R.id.btnRefresh).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setVisibility(View.GONE);
        findViewById(R.id.btnTest).setVisibility(View.GONE);

        findViewById(R.id.ivRecorder).setOnClickListener(listener);
        findViewById(R.id.ivPlay).setOnClickListener(listener);
        findViewById(R.id.ivUpload).setOnClickListener(listener);
        findViewById(R.id.ivBack).setOnClickListener(listener);
        findViewById(R.id.ivNext).setOnClickListener(listener);
    }

    // Does nothing while audio is already playing. Otherwise it builds a fresh player on
    // mFileName, shows a toast and returns if that file is missing, and prepares asynchronously;
    // playback begins in MyPreparedListener.
    private void PlaySound() {
        Log.d("AAA", "PlaySound");
        if (!mMediaPlayer.isPlaying()) {
            releaseMusic();
            mMediaPlayer = new MediaPlayer();
            try {
                File ff = new File(mFileName);
                if(ff.exists()) {
                    mMediaPlayer.setDataSource(ff.getPath());
                } else {
                    Toast.makeText(this, "file error", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception e) {
                Logger.d(e.toString());
            }
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MyPreparedListener());
        }
    }

    // Stops playback if needed, then releases the player and sets the field to null, so callers
    // must check for null or build a new player.
    public void releaseMusic(){
        if (mMediaPlayer!=null){
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // Starts the player held in the field, not the mp argument, at full volume on both channels.
    private class  MyPreparedListener implements MediaPlayer.OnPreparedListener{

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d("AAA", "onPrepared");

            mMediaPlayer.setVolume(1, 1);//左右声道的音量
            mMediaPlayer.start();
        }
    }

    // Stops any playback so the file is not being read while it is uploaded, then posts it in the
    // background.
    private void UploadSound() {
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        uploadFiles pf = new uploadFiles();
        pf.execute();
    }

    //顯示progress dialog
    private void SetProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancel = true;
            }
        });
        progressDialog.show();
        progressDialog.setContentView(R.layout.progressdialog);
        TextView tvloading=progressDialog.findViewById(R.id.tvloading);
        tvloading.setText("Loading...");
    }

    //設定 WebView
    @SuppressLint("NewApi")
    private void SetWebview() {
        MyWebView = (WebView) findViewById(R.id.MyWebView);
        MyWebView.getSettings().setJavaScriptEnabled(true);

        MyWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        MyWebView.setWebChromeClient(new WebChromeClient() {

            // Re-shows the loading dialog on each progress step unless the activity is gone or the
            // user cancelled it, and dismisses it at 100.
            public void onProgressChanged(WebView view, int progress) {
                if(mIsRunning) {
                    if(!isCancel) {
                        progressDialog.show();
                    }
                }
                if (progress == 100 ) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if(firsttime) {
                        // Defines page-side wrappers that forward to the bridge, then asks the
                        // page for its question IDs through getQID().
                        MyWebView.loadUrl("javascript:function setQID(QuestionID, subQuestionID){ mobiledevice.setQID(QuestionID, subQuestionID);}");
                        MyWebView.loadUrl("javascript:getQID();");
                        MyWebView.loadUrl("javascript:function showRecord(){mobiledevice.showRecord();}");
                        firsttime = false;
                    }
                }
            }
        });


        MyWebView.setWebViewClient(new WebViewClient() {
            // http and https links are loaded into this same view and marked handled. Any other
            // scheme returns false and is left to the WebView's default handling.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false means that you are going to load this url
                // in the webView itself
                if (url == null) return false;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url=request.getUrl().toString();
                if(url.contains(".mp3")) {
                    try {

                        String folderpath = utilitys.getInstance().getSysInfo(60, CourseWebView_Recorder.this)+"/tempfiles/";
                        String filename = url.substring(url.toUpperCase().lastIndexOf(utilitys.ProjectID.toUpperCase()), url.length()).replace("/", "");
                        File cachefile = new File(folderpath + filename);
                        File folderpathfile=new File(utilitys.getInstance().getSysInfo(60, CourseWebView_Recorder.this)+"/tempfiles/");

                        if(!folderpathfile.exists()) {
                            folderpathfile.mkdir();
                        }
                        if (cachefile.exists()&& !isdownloading) {
                            InputStream is = new FileInputStream(cachefile);
                            return new WebResourceResponse("audio/mp3", "UTF-8", is);
                        } else if (!isdownloading) {
                            // AsyncTask must be started on the main thread, and this callback runs
                            // on a WebView worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getCacheFile downloadTask= new getCacheFile();
                                    // The thread-pool executor lets the download run alongside
                                    // other tasks instead of queuing behind them.
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,filename);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        return super.shouldInterceptRequest(view, request);
                    }
                } else if(url.contains(".ttf")) {
                    try {
                        String realname = "";
                        // Only cht.ttf and chs.ttf found after the first character are served from
                        // assets; any other font is fetched normally.
                        if(url.indexOf("cht.ttf") > 0) {
                            realname = "cht.ttf";
                        } else if(url.indexOf("chs.ttf") > 0) {
                            realname = "chs.ttf";
                        } else {
                            return super.shouldInterceptRequest(view, request);
                        }
                        InputStream is = mcontext.getResources().getAssets().open(realname, AssetManager.ACCESS_RANDOM);
                        return new WebResourceResponse("application/x-font-ttf", "UTF-8", is);
                    } catch (Exception ex) {
                        return super.shouldInterceptRequest(view, request);
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Any load error replaces the page with the bundled nofile.htm.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                view.loadUrl("file:///android_asset/nofile.htm");

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
                // Any title containing "404" or "Error" is also treated as a missing page and
                // swapped for nofile.htm.
                if (view.getTitle().equals("Dropbox - 404") ||
                        view.getTitle().contains("404") ||view.getTitle().contains("Error")) {
                    view.loadUrl("file:///android_asset/nofile.htm");
                }
            }
        });

        MyWebView.setOnLongClickListener(new View.OnLongClickListener() {
            private int debugcontrol = 0;

            @Override
            public boolean onLongClick(View view) {
                debugcontrol = debugcontrol + 1;
                // Returning false lets the long press continue to the WebView's default handling.
                return false;
            }

        });
        // Session cookies are removed before the first load, so the page starts without a prior
        // session.
        CookieManager.getInstance().removeSessionCookie();
        MyWebView.getSettings().setLoadWithOverviewMode(false);
        MyWebView.getSettings().setUseWideViewPort(false);
        MyWebView.setInitialScale(100);
        MyWebView.addJavascriptInterface(new JavaScriptInterface(mcontext), "mobiledevice");
        MyWebView.loadUrl(FragmentURL);

    }

    /**** 【錄音】 */
    private void showSoundRecorder() {
        if(mMediaPlayer!=null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }

        final View mDialogView = LayoutInflater.from(CourseWebView_Recorder.this).inflate(R.layout.myrecorder, null);
        builder = new AlertDialog.Builder(CourseWebView_Recorder.this).create();
        Window window = builder.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        CardView cvAccept=(CardView) mDialogView.findViewById(R.id.ivAccept);
        cvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.hide();
                builder = null;
            }
        });
        CardView cvCancel=(CardView) mDialogView.findViewById(R.id.ivCancel);
        cvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isRecording) {
                    mRecorder.release();
                    mRecorder = null;
                    mCounter.cancel(true);
                    mCounter.canrun = false;
                    mCounter = null;
                    isRecording = false;
                }
                builder.hide();
                builder = null;
            }
        });
        final GifImageView giv_recording = (GifImageView)mDialogView.findViewById(R.id.giv_recording);

        final ImageView ivRecord = (ImageView)mDialogView.findViewById(R.id.ivRecord);
        ImageView ivStop = (ImageView)mDialogView.findViewById(R.id.ivStop);

        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while recording is ignored, so only one recorder and one counter
                // exist at a time.
                if (isRecording) return;

                mRecorder = new MediaRecorder();
                mRecorder.reset();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

                try {
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    ext = "mp3";
                } catch(Exception err) {
                    Log.e("AAA", "setAudioEncoder DEFAULT failed");
                }
                // The recorder is reset and set up again for AAC. ext becomes "aac" when this
                // works; otherwise it keeps whatever the earlier block or an earlier take set.
                try {
                    mRecorder.reset();
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    ext = "aac";
                } catch(Exception err) {
                    Log.e("AAA", "setAudioEncoder AAC failed");
                }

                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/tempfiles/");
                if (!dir.exists()) {
                    dir.mkdir();
                }
                // The file name is sound_ plus the current MMddHHmmss time plus ext, inside the
                // external tempfiles folder.
                mFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tempfiles/sound_"+utilitys.getInstance().getDate("MMddHHmmss")+"."+ext;
                mRecorder.setOutputFile(mFileName);
                // isRecording is set and the counter started only after prepare and start succeed,
                // so a failure leaves the dialog ready for another try.
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                    mCounter = new counterAsyncTask();
                    mCounter.execute();
                    isRecording = true;
                    giv_recording.setVisibility(View.VISIBLE);
                    ivRecord.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("AAA", "prepare() failed:" + e.toString());
                    Toasty.error(CourseWebView_Recorder.this, "voice recorder failed!").show();
                }
            }
        });

        ivStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping stop without an active take only closes the dialog.
                if(!isRecording) {
                    builder.hide();
                    builder = null;
                    return;
                }
                try {
                    mRecorder.stop();
                } catch (RuntimeException e) {
                    // stopped before any sound came in: nothing was recorded
                }
                mRecorder.release();
                mRecorder = null;

                // The counter is stopped only while it runs. Clearing canrun is what ends its
                // loop, because onCancelled runs only after doInBackground returns.
                if(mCounter != null && mCounter.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    mCounter.cancel(true);
                    mCounter.canrun = false;
                    mCounter = null;
                }

                isRecording = false;

                // The saved file's size decides which controls appear next.
                checkFileSatus();

                builder.hide();
                builder = null;
            }
        });

        builder.setView(mDialogView);
        builder.setCancelable(false);

        builder.show();
    }

    // A file smaller than 1024 bytes, for example 900 bytes, counts as no answer. Play and upload
    // are then hidden and back and next are restored, with a toast asking the user to record
    // again.
    private void checkFileSatus()
    {
        File f = new File(mFileName);
        if(f.exists() && f.length() >= 1024) {
            getView(R.id.ivPlay).setVisibility(View.VISIBLE);
            getView(R.id.ivUpload).setVisibility(View.VISIBLE);
            getView(R.id.ivBack).setVisibility(View.GONE);
            getView(R.id.ivNext).setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "尚未完成錄音，請點選錄音按鈕重新作答", Toast.LENGTH_SHORT).show();
            getView(R.id.ivPlay).setVisibility(View.GONE);
            getView(R.id.ivUpload).setVisibility(View.GONE);

            getView(R.id.ivBack).setVisibility(View.VISIBLE);
            getView(R.id.ivNext).setVisibility(View.VISIBLE);
        }

    }

    // Opens the system sound recorder when the page calls the bridge callback with "uploadSound";
    // its result goes to onActivityResult.
    private void uploadSound(){
        Intent intent = new Intent(
                MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Ensure intent is handled
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, RECORD_AUDIO_REQUEST_CODE);
        } else {
            //Show an error message
            Toast.makeText(this, "Record App error!", Toast.LENGTH_SHORT).show();
        }
    }

    // Opens the camera app when the page asks for "uploadIMG"; a toast is shown if no app can
    // handle it.
    private void uploadIMG(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure intent is handled
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } else {
            //Show an error message
            Toast.makeText(this, "Camera App error!", Toast.LENGTH_SHORT).show();
        }
    }

    // Runs a one-second tick loop and posts the tick count to timerCallback after each tick.
    // cancel(true) interrupts the sleep; the interruption is swallowed and the loop ends only once
    // canrun is false.
    private class counterAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private int counter = 0;
        public boolean canrun = true;
        @Override
        protected Void doInBackground(Void... params)
        {
            try{

                while(canrun) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    counter += 1;

                    Message msg = new Message();
                    msg.arg1 = counter;
                    timerCallback.sendMessage(msg);
                }
            } catch(Exception e) {
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            this.canrun = false;
            super.onCancelled();
        }
    }

    // Created on the main thread, so the countdown text is updated there. It shows 90 minus the
    // tick count in two digits: tick 5 gives "85" and tick 90 gives "00". After that the value
    // goes negative, for example tick 91 shows "-1".
    private final Handler timerCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(null == builder) return;
            TextView tvTimer = (TextView)builder.findViewById(R.id.tvTimer);
            tvTimer.setText(String.format("%02d", (90 - msg.arg1)));
        }
    };
   // Bridge methods run on a WebView thread, so showRecord posts here to reveal the record card on
   // the main thread.
   private final Handler mainRecorder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getView(R.id.cvRecord).setVisibility(View.VISIBLE);
        }
    };

    // Exposed to page scripts as "mobiledevice"; each annotated method can be called from
    // JavaScript.
    private class JavaScriptInterface {
        Context context;
        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void goback()
        {
            Toast.makeText(CourseWebView_Recorder.this, "completed!", Toast.LENGTH_SHORT).show();
            finish();
        }

        @JavascriptInterface
        public void showRecord()
        {
            Message msg = new Message();
            mainRecorder.sendMessage(msg);
        }

        @JavascriptInterface
        public void callback(String value)
        {
            switch(value) {
                case "uploadSound":
                    uploadSound();
                    break;
                case "uploadIMG":
                    uploadIMG();
                    break;
            }
        }

        @JavascriptInterface
        public void setQID(String QuestionID, String subQuestionID)
        {
            CourseWebView_Recorder.this.QuestionID = QuestionID;
            CourseWebView_Recorder.this.subQuestionID = subQuestionID;
        }

        @JavascriptInterface
        public String getLocalurl(String localurl,String res) {
            return res;
        }
    }

    // Takes the URL and cache file name as parameters. It swaps the loading dialog for a
    // non-cancellable one and streams the response into tempfiles. Empty or failed files are
    // deleted so the next request downloads again. isdownloading is cleared in finally, and the
    // returned path is only used to dismiss the dialog.
    private class getCacheFile extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
            TextView tvloading=progressDialog.findViewById(R.id.tvloading);
            tvloading.setText("課程準備中...");
        }

        @Override
        protected String doInBackground(String... params) {
            isdownloading=true;
            String filename=params[1];
            String myUrl = params[0];
            InputStream is = null;
            File cachefile=new File(utilitys.getInstance().getSysInfo(60, CourseWebView_Recorder.this)+"/tempfiles/"+filename);

            try {
                FileOutputStream fos = new FileOutputStream(cachefile);
                URL url = new URL(myUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // A non-200 response writes nothing, so the empty file is removed by the length
                // check below.
                if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                    is = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    is.close();
                }
                if (cachefile.exists() && cachefile.length() == 0) {
                    cachefile.delete();
                }

            } catch (Exception e) {
                if(cachefile.exists()) {
                    cachefile.delete();
                }
            }finally {
                isdownloading=false;
            }

            return utilitys.getInstance().getSysInfo(60, CourseWebView_Recorder.this)+"/tempfiles/"+filename;
        }

        @Override
        protected void onPostExecute(String unused) {
            dismissProgress(unused);
        }
        /**
         * Wrapped in try because the activity or dialog may be gone by the time the download ends.
         */
        protected void dismissProgress(String unused) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }catch (Exception e)
            {
                Logger.d(e.toString());
            }

        }
    }

    // Reuses the current progress dialog. If one is already showing, it is left as it is and the
    // upload still runs.
    private class uploadFiles extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            if (progressDialog == null){
                progressDialog = new ProgressDialog(mcontext);
            }

            if(progressDialog.isShowing()) return;

            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progressdialog);
            TextView tvloading = (TextView) progressDialog.findViewById(R.id.tvloading);
            tvloading.setText("Uploading...");
        }
        @Override
        protected String doInBackground(String... params) {


            // The endpoint is the base address stored as system info 0 followed by "sendFile/" and
            // the project ID.
            String strupdateapi = utilitys.getInstance().getSysInfo(0, mcontext);
            strupdateapi = strupdateapi + "sendFile/"+utilitys.ProjectID;

            HttpPostProgressHandler listener = new HttpPostProgressHandler() {

                long postDataSize = 0;

                @Override
                public void setPostDataSize(long size) {
                    postDataSize = size;
                }

                @Override
                public void postStatusReport(long byteCount) {
                    // With no size reported yet, the fraction is skipped; for example, 512 of 2048
                    // bytes prints 0.25.
                    if (postDataSize == 0){
                        return;
                    }
                    System.out.println("Status:"+((float)byteCount /(float) postDataSize));

                }};
            HashMap<String, String> additionparas = new HashMap<String, String>();
            // Only the member ID is URL-encoded. The question IDs are whatever setQID last stored,
            // or null if the page never called it.
            additionparas.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            additionparas.put("AuthToken", BytesUser.getInstance().AuthToken);
            additionparas.put("BookID", BookID);
            additionparas.put("LessonID", LessonID);
            additionparas.put("ActivityID", ActivityID);
            additionparas.put("QuestionID", QuestionID);
            additionparas.put("subQuestionID", subQuestionID);
            additionparas.put("FileExt", ext);

            return utilitys.getInstance().getfromURL_PostFiles(strupdateapi, additionparas, CourseWebView_Recorder.this, mFileName, listener);

        }

        @Override
        protected void onPostExecute(String result) {
            try{
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!utilitys.getInstance().tryParseJsonObject(result))
                {
                    Toast.makeText(CourseWebView_Recorder.this, "error occur", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else {
                    JSONObject res = (JSONObject) JSONValue.parse(result);

                    if (res.containsKey("result")) {

                        if (res.get("result").toString().equals("1")) {

                            getView(R.id.ivPlay).setVisibility(View.GONE);
                            getView(R.id.ivUpload).setVisibility(View.GONE);
                            getView(R.id.ivBack).setVisibility(View.VISIBLE);
                            getView(R.id.ivNext).setVisibility(View.VISIBLE);

                            Toast.makeText(CourseWebView_Recorder.this, "done", Toast.LENGTH_SHORT).show();
                            MyWebView.loadUrl("javascript:goNext();");

                        } else {
                            Toast.makeText(CourseWebView_Recorder.this, "error occur", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } else {
                        Toast.makeText(CourseWebView_Recorder.this, "error occur", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }
            }catch (Exception e)
            {
                Toast.makeText(CourseWebView_Recorder.this, "error occur", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
