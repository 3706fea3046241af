/*
 * Handles Firebase Cloud Messaging events. A message with a data payload schedules a background
 * job, and one with a notification payload is shown as a system notification that opens FKMain. A
 * new push token is stored on BytesUser and posted, together with app and device details, to a
 * profile endpoint built from system info. Private helpers also write push records to a local
 * PushInfo table, query the unread ones and test a date window. These helpers share dbHelper,
 * which openDB creates and closeDB closes.
 */
package tw.com.zalverel.ah.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.logger.Logger;

import java.util.HashMap;

import tw.com.zalverel.ah.FKMain;
import tw.com.zalverel.ah.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String TAG = "FCM";
    /**
     * Stays null until openDB assigns it. setBadgesCount calls openDB itself, but SavetoPushDB
     * uses whatever helper is currently held.
     */
    private DBHelper dbHelper = null;
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG,remoteMessage.getData());
            scheduleJob();
        }

        Log.d("AAA","notofication="+ String.valueOf(remoteMessage.getNotification() != null));
        Log.d("AAA","data="+String.valueOf(remoteMessage.getData() != null));

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "remoteMessage.getNotification inside");
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            SendNotification(remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // The job runs MyJobService through the Google Play driver. The fixed tag names the job,
        // and the default builder settings apply.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("Fore-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Stores the token and registers it together with the device profile on the app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        try {
            // initialUser loads the stored user before the token is set and saved. The same load
            // supplies the userid sent below.
            BytesUser.getInstance().initialUser(this);
            BytesUser.getInstance().regId = token;
            BytesUser.getInstance().saveregId();

            String baseUrl= utilitys.getInstance().getSysInfo(0,this);
            String funid="profile/";

            String projectid= utilitys.getInstance().ProjectID;
            String osid="Android";
            // The URL is the base from getSysInfo(0) followed by "profile/", the project id and
            // "Android/". For example, a base "B/" and project "P" give "B/profile/P/Android/".
            String strURL = baseUrl+funid+projectid+"/"+osid+"/";

            HashMap<String, String> values = new HashMap<>();

            // If the advertising ID lookup throws, the catch stores the Android ID as AdID
            // instead. Any entries put before the failure stay in the map.
            try {
                values.put("ID", BytesUser.getInstance().userid);
                values.put("AppVersion",String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));

                values.put("AdID", AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId());
            }catch (Exception e){
                // fall back to the Android ID when the advertising ID is unavailable
                values.put("AdID", Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            }
            values.put("AppName",utilitys.getInstance().ProjectID);
            // AppVersion is put again outside the inner try. HashMap keeps one value per key, so
            // the repeat only overwrites the same value.
            values.put("AppVersion",String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
            values.put("DeviceOSVersion", Build.VERSION.RELEASE);
            values.put("DeviceName", utilitys.getInstance().getSysInfo(10,this));
            values.put("AppSign", utilitys.getInstance().getSysInfo(20,this));
            values.put("PushKey", token);


            // Any exception from the steps above, including saving the token, is caught by the
            // outer handler and discarded.
            utilitys.getInstance().getfromURL_Post(strURL,null,values,this);
        } catch (Exception ex) {
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void SendNotification(String message){
        // Android 8 (API 26) and later require a notification channel, so the work is split by SDK
        // level.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            //呼叫新版正式推播設定
            SendNotification_26(this,message);
        }
        else{
            //呼叫舊版正式推播設定
            SendNotification_old(this,message);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void SendNotification_26(Context context, String message){

        //點通知後回到FKMain
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, FKMain.class),0);

        // The channel is created on every message. Creating a channel that already exists with the
        // same id has no further effect.
        String NOTIFICATION_CHANNEL_ID=getString(R.string.default_notification_channel_id);

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "116", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
                .setContentTitle("語文學堂訊息通知")
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        // Both paths use notification id 1, so each new message replaces the one shown before it.
        notificationManager.notify(1, notification);
    }

    private void SendNotification_old(Context context, String message) {

        Log.d("FCM","Send to Notification");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle("語文學堂")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentText(message);

        // Unlike the API 26 path, this intent carries an isNotify extra. FLAG_UPDATE_CURRENT makes
        // the pending intent take the latest extras.
        Intent resultIntent = new Intent(context, FKMain.class);
        resultIntent.putExtra("isNotify",true);
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, mBuilder.build());

    }

    /**
     * Returns true when a row with the same device number and content already exists, and then
     * writes nothing. Otherwise it inserts a new row and returns false, so the result means the
     * row was already present, not that it was just saved.
     */
    private boolean SavetoPushDB(String MSGkey,String type,String content,String deviceno,String starttime,String endtime,String lunchtime) {
        boolean isSaved = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] column = {"type", "MSGkey", "updatetime", "isread", "deviceno", "content"};
        String selection = "DeviceNO=? and content=?";
        String[] selectionArgs = {deviceno, content};

        final Cursor cursor = db.query("PushInfo", column, selection, selectionArgs, null, null, null);
        if (cursor.getCount() > 0) { //此筆資料已存在於資料庫
            isSaved = true;
        } else {
            ContentValues cv_PushInfo = new ContentValues();
            cv_PushInfo.put("MSGkey", MSGkey);
            cv_PushInfo.put("mode","");
            cv_PushInfo.put("type",type);
            cv_PushInfo.put("content",content);
            cv_PushInfo.put("DeviceNO",deviceno);
            cv_PushInfo.put("starttime",starttime);
            cv_PushInfo.put("endtime",endtime);
            cv_PushInfo.put("lunchtime","");
            cv_PushInfo.put("isread","false");
            cv_PushInfo.put("iscancel","false");
            cv_PushInfo.put("returnvalue",lunchtime);
            cv_PushInfo.put("updatetime",utilitys.getInstance().getDate());
            // replace inserts the row, or replaces an existing row if a unique constraint on the
            // table conflicts.
            db.replace("PushInfo", null, cv_PushInfo);
        }
        db.close();
        return  isSaved;
    }

    private void setBadgesCount(){

        String[] column = {"type", "MSGkey", "updatetime", "isread", "deviceno"};
        // Selects rows that are unread, not cancelled, of a listed type, and whose start time is
        // before now and end time after now. The time bounds compare the stored strings against
        // getDate().
        String selection = "isread='false' and iscancel=? and type in (" + "'bm','pm','ctb','cta','ctd','spum','spub','dtw','dts','dto','pa','rc','mb','cm','cinfo','sinfo'" + ") and Starttime<? and endtime>?";
        String[] selectionArgs = {"false", utilitys.getInstance().getDate(), utilitys.getInstance().getDate()};

        // A fresh helper is created here and closed at the end of the method, so the query holds
        // the database only while it runs.
        openDB();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final Cursor cursor = db.query("PushInfo", column, selection, selectionArgs, null, null, "starttime desc");
        cursor.moveToFirst();
        cursor.close();
        db.close();
        this.closeDB();

    }

    /**
     * True when DateDiff_Now gives at least 0 for the start and at most 0 for the end, whatever
     * sign convention it uses. For example, 3 and -2 give true, while 3 and 1 give false.
     */
    private boolean isRightDate(String starttime,String endtime){
        boolean isright = false;
        int sDiff = utilitys.getInstance().DateDiff_Now(starttime);
        int eDiff = utilitys.getInstance().DateDiff_Now(endtime);
        if (sDiff >= 0 && eDiff <= 0) {
            isright = true;
        }
        return isright;
    }

    private void openDB(){
        dbHelper = new DBHelper(getApplicationContext());
    }
    private void closeDB(){
        dbHelper.close();
    }


}
