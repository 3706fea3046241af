/*
 * Shows one live quiz question from the server, counts down its answer time, and uploads the
 * chosen answer. On the first onStart, getInstantActivity fetches the question, fills the question
 * text and up to four choice buttons, stores IRSID and starts a worker thread. That thread ticks
 * every 100 ms into a Handler, which redraws the countdown ring and finishes the activity at zero.
 * Tapping a choice runs setAnswer, which posts IRSID and the choice number and then closes the
 * activity whatever the reply. Both tasks share the progressDialog field, and mRuning only decides
 * whether countdown toasts appear.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.CirclePercentView;
import tw.com.zalverel.ah.utils.utilitys;

public class InstantActivity extends Activity {

	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog, and the result
	 * handlers dismiss whichever one is current.
	 */
	private ProgressDialog progressDialog;
	private boolean scaled =false;
	/**
	 * IRSID is filled from the fetched question and later substituted into the answer URL; until a
	 * fetch succeeds it stays empty.
	 */
	private String IRSID = "", IRSAnswer="";
	private String StartTime="", ExpireTime="";
	/**
	 * True between onStart and onStop.
	 */
	private boolean mRuning = true;
	/**
	 * Cleared by the first fetch's onPreExecute, so later onStart calls skip the fetch.
	 */
	private boolean isOpenning=true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instantactivity);
		Log.d("InstantActivity", "onCreate");
		setAnswerBtn();

		setStatusBar();

	}

	private void setStatusBar(){
		// setStatusBarColor exists only from API 21, so older devices keep their default status
		// bar.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2018_statusbarBG));

		}
	}
	
	/**
	 * The type the caller assigns to fixes E; the cast is unchecked, so a mismatched view type
	 * fails with ClassCastException at the call site, and an unknown id gives null.
	 */
	public final <E extends View> E getView(int id) {
	    return (E)findViewById(id);
	}

	@Override 
	public void onStart() {
		super.onStart();
		Log.d("InstantActivity", "onStart");
		// Text scaling runs once per instance; the content layout is hidden here and made visible
		// again only after a question loads.
		if(!scaled){
			LinearLayout myLayout = getView(R.id.myLayout);
			myLayout.setVisibility(View.GONE);
			utilitys.getInstance().setStaticTextSize(myLayout);
			scaled=true;
		}
		setTitle(R.string.InstantActivity);
		getActionBar().hide();
		mRuning=true;
		// Only the first onStart fetches the question, so its countdown runs on while the
		// activity is away and is not started twice.
		if(isOpenning)
			new getInstantActivity().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Called once from onCreate: sets up icon sizing and one shared click listener on the four
	 * choice buttons.
	 */
	private void setAnswerBtn(){
		final Button btnItem1 = getView(R.id.btnItem1);
		final Button btnItem2 = getView(R.id.btnItem2);
		final Button btnItem3 = getView(R.id.btnItem3);
		final Button btnItem4 = getView(R.id.btnItem4);

		// Global layout listeners fire after measurement, so the icon can be sized from the real
		// button height: a 96 px button gets a 48 x 48 icon. They are added once, in onCreate, and
		// fire on every layout pass.
		ViewTreeObserver vto1 = btnItem1.getViewTreeObserver(); 
		vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				Drawable d = getBaseContext().getResources().getDrawable(R.drawable.choicea);
				d.setBounds(0, 0, (int)(btnItem1.getMeasuredHeight()*0.5), (int)(btnItem1.getMeasuredHeight()*0.5));
				btnItem1.setCompoundDrawables(d, null, null, null);
			} 
		}); 

		ViewTreeObserver vto2 = btnItem2.getViewTreeObserver(); 
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				Drawable d = getBaseContext().getResources().getDrawable(R.drawable.choiceb);
				d.setBounds(0, 0, (int)(btnItem2.getMeasuredHeight()*0.5), (int)(btnItem2.getMeasuredHeight()*0.5));
				btnItem2.setCompoundDrawables(d, null, null, null);
			} 
		}); 

		ViewTreeObserver vto3 = btnItem3.getViewTreeObserver(); 
		vto3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				Drawable d = getBaseContext().getResources().getDrawable(R.drawable.choicec);
				d.setBounds(0, 0, (int)(btnItem3.getMeasuredHeight()*0.5), (int)(btnItem3.getMeasuredHeight()*0.5));
				btnItem3.setCompoundDrawables(d, null, null, null);
			} 
		});

		ViewTreeObserver vto4 = btnItem4.getViewTreeObserver(); 
		vto4.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				Drawable d = getBaseContext().getResources().getDrawable(R.drawable.choiced);
				d.setBounds(0, 0, (int)(btnItem4.getMeasuredHeight()*0.5), (int)(btnItem4.getMeasuredHeight()*0.5));
				btnItem4.setCompoundDrawables(d, null, null, null);
			} 
		});

		// One listener serves all four buttons; AnswerClick tells them apart by view id.
		View.OnClickListener ansOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnswerClick(v);
			}
		};

		btnItem1.setOnClickListener(ansOnClickListener);
		btnItem2.setOnClickListener(ansOnClickListener);
		btnItem3.setOnClickListener(ansOnClickListener);
		btnItem4.setOnClickListener(ansOnClickListener);

	}

	private void AnswerClick(View v){
		// Fallback for any other view id; only the four choice buttons reach this method, giving
		// answers "1" to "4".
		String Ans = "00";

		switch(v.getId()){
		case(R.id.btnItem1):
			Ans="1";
			break;
		case(R.id.btnItem2):
			Ans="2";
			break;
		case(R.id.btnItem3):
			Ans="3";
			break;
		case(R.id.btnItem4):
			Ans="4";
			break;
		}
		
		// Each tap starts a new upload, and that task finishes the activity when it returns.
		new setAnswer().execute(Ans);

	}

	@Override 
	protected void onStop() { 
		super.onStop();
		mRuning=false;
	}

	private class setAnswer extends AsyncTask<String, String, String> {
		String answer = "";
		protected void onPreExecute() {

			// A fresh dialog replaces the shared field, so the isShowing check below is false and
			// the dialog is shown with the custom loading layout.
			progressDialog = new ProgressDialog(InstantActivity.this);
			progressDialog.setCancelable(false);
			if(!progressDialog.isShowing()){
				progressDialog.show();
				progressDialog.setContentView(R.layout.progressdialog);
				// set the message
				TextView msg = (TextView) progressDialog.findViewById(R.id.tvloading);
				msg.setText("作答中");	        
			}	


		}

		protected String doInBackground(String... Ans) {

			answer = Ans[0];
			
			// Example: with IRSID "42" and answer "2" the path ends in IRS/<ProjectID>/42/2, after
			// the base address from getSysInfo(0).
			String myURL = utilitys.getInstance().getSysInfo(0,InstantActivity.this) + "IRS/" + utilitys.ProjectID + "/{IRSID}/{Answer}";
				
			myURL = myURL.replace("{IRSID}", IRSID);
			myURL = myURL.replace("{Answer}", answer);
			
			HashMap<String, String> params = new HashMap<String, String>();
			// MemberID is percent-encoded with Uri.encode; AuthToken goes in as stored.
			params.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
			params.put("AuthToken", BytesUser.getInstance().AuthToken);

			return utilitys.getInstance().getfromURL_Post(myURL, params, null, InstantActivity.this);

		}
		@Override
		protected void onPostExecute(String result) {
			try{
				if(utilitys.getInstance().tryParseJsonObject(result)){
					JSONObject js = (JSONObject)JSONValue.parse(result);
					// Either way the server's msg is shown; result "1" only dismisses the dialog
					// before the toast.
					if(js.get("result").toString().equals("1")){
						if(progressDialog != null){
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
							}
						}		  	
						Toast.makeText(InstantActivity.this, js.get("msg").toString(), Toast.LENGTH_LONG).show();

					}else{
						Toast.makeText(InstantActivity.this, js.get("msg").toString(), Toast.LENGTH_LONG).show();
					}		  	
				}else{
					Toast.makeText(InstantActivity.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){
			}finally{
				if(progressDialog != null){
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
				}		  			
			}
			// Runs after every outcome, including when the catch above is taken, so one answer
			// attempt always closes the screen.
			InstantActivity.this.finish();
		}
	}
	
	private class getInstantActivity extends AsyncTask<Void, Void, String> {
		private boolean isfromAPI = false;

		protected void onPreExecute() {

			progressDialog = new ProgressDialog(InstantActivity.this);
			progressDialog.setCancelable(false);
			// Only the first fetch shows the dialog; onStart makes no other.
			if(isOpenning){
				progressDialog.show();	
				progressDialog.setContentView(R.layout.progressdialog);
        		isOpenning=false;
			}
		}

		protected String doInBackground(Void... voids) {
			// Fetches the current question from IRS/<ProjectID>/ with the same MemberID and
			// AuthToken pair the answer upload sends.
			String myURL = utilitys.getInstance().getSysInfo(0,InstantActivity.this) + "IRS/" + utilitys.ProjectID + "/";

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
			params.put("AuthToken", BytesUser.getInstance().AuthToken);

			return utilitys.getInstance().getfromURL_Get(myURL, params, InstantActivity.this);
		}
		@Override
		protected void onPostExecute(String result) {

			try{
				if(utilitys.getInstance().tryParseJsonObject(result)){
					JSONObject js = (JSONObject)JSONValue.parse(result);
					// Result "1" with QuestionTitle fills the screen; result "1" without it shows
					// a fixed error; any other result shows the server's msg. Both failure paths
					// close the activity.
					if(js.get("result").toString().equals("1")){
						
					if(js.containsKey("QuestionTitle")){
						TextView tvQuestion = getView(R.id.tvQuestion);
						tvQuestion.setText(js.get("QuestionTitle").toString());	
	
						String str = js.get("Choice1").toString();
						Button myButton = getView(R.id.btnItem1);
						// Choice text goes through Html.fromHtml, so any markup in it is rendered.
						// The &nbsp; prefix adds leading space before the text.
						myButton.setText(Html.fromHtml("&nbsp;　&nbsp;" + str));
						// An empty choice hides its button: a two-option question with Choice3 and
						// Choice4 empty shows only the first two buttons.
						if(str.equals("")){
							myButton.setVisibility(View.GONE);
						}
	
						str = js.get("Choice2").toString();
						myButton = getView(R.id.btnItem2);
						myButton.setText(Html.fromHtml("&nbsp;　&nbsp;" + str));
						if(str.equals("")){
							myButton.setVisibility(View.GONE);
						}
	
						str = js.get("Choice3").toString();
						myButton = getView(R.id.btnItem3);
						myButton.setText(Html.fromHtml("&nbsp;　&nbsp;" + str));
						if(str.equals("")){
							myButton.setVisibility(View.GONE);
						}
	
	
						str = js.get("Choice4").toString();
						myButton = getView(R.id.btnItem4);
						myButton.setText(Html.fromHtml("&nbsp;　&nbsp;" + str));
						if(str.equals("")){
							myButton.setVisibility(View.GONE);
						}
	
						// Must be set before any answer upload, since setAnswer builds its URL
						// from it.
						IRSID = js.get("IRSID").toString();
            
						// DurationTime is whole seconds; 30 gives ticks i = 0 to 300, the last
						// about 30.1 s later. A non-numeric value makes Integer.parseInt throw
						// into the catch below.
						setStepProgress(Integer.parseInt(js.get("DurationTime").toString()));
						
						StartTime = "";
						ExpireTime = "";
						LinearLayout myLayout = getView(R.id.myLayout);
						myLayout.setVisibility(View.VISIBLE);
						progressDialog.dismiss();
					}else{
						Toast.makeText(InstantActivity.this, "錯誤，請稍後再重試。", Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
						InstantActivity.this.finish();
					}
				}else{
					Toast.makeText(InstantActivity.this, js.get("msg").toString(), Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					InstantActivity.this.finish();
				}
			}else{
				Toast.makeText(InstantActivity.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
				InstantActivity.this.finish();
			}
		}catch (Exception e){
		}

		}
		
		/**
		 * Built on the UI thread together with the task, so handleMessage runs there and may touch
		 * views and finish the activity, while the worker thread only sleeps and posts.
		 */
		private Handler progressCallback = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int i =  msg.getData().getInt("i", 0);
				// Example with second = 30: max is 300; at i = 240, percent is 80 and sec is
				// (300-240)/10 = 6, the tick that raises the five-second toast; at i = 300, sec is
				// 0 and the activity finishes.
				int max = msg.getData().getInt("second")*10;
				int percent = (i*100)/max;
				int sec = (max - i)/10;
				// A new CirclePercentView is made on each tick to draw the ring; its bitmap goes
				// into ivCounter when that view exists.
				CirclePercentView mCPV = new CirclePercentView(InstantActivity.this);
				mCPV.setProgressBar(percent, sec);

				ImageView imcircle = getView(R.id.ivCounter);
				if(imcircle != null){
					imcircle.setImageBitmap(mCPV.getBitmap());
				}

				// Only whole-second ticks, where i is a multiple of 10, can raise a toast. No toast
				// shows while onStop has cleared mRuning, but time up closes the activity even then.
				if ((mRuning) && (i%10==0) && (sec==6)){
					Toast.makeText(InstantActivity.this, "5 seconds left!! ", Toast.LENGTH_SHORT).show();
				}else if ((i%10==0) && (sec==0)){
					if (mRuning) Toast.makeText(InstantActivity.this, "Time is up!! ", Toast.LENGTH_SHORT).show();
					InstantActivity.this.finish();
				}

			}
		};
		
		/**
		 * Sends seconds*10+1 messages, with i running from 0 to seconds*10 inclusive, one after
		 * each 100 ms sleep, until the activity is destroyed. The last one has sec=0 and closes
		 * the activity.
		 */
		public void setStepProgress(final int seconds)
		{
			new Thread(new Runnable()
			{
				public void run()
				{
					// Checked before each tick, so a destroyed activity stops the thread within
					// about 100 ms; isDestroyed needs API 17.
					for (int i=0; i<=seconds*10 && !isDestroyed(); i++)
					{
						try {Thread.sleep(100);} catch (Exception e) {}
						// obtainMessage takes a pooled message aimed at progressCallback; the
						// values travel in the message's data Bundle.
						Message msg = progressCallback.obtainMessage();
						msg.getData().putInt("i", i);
						msg.getData().putInt("second", seconds);
						progressCallback.sendMessage(msg);
					}
				}
			}).start();
		}
	}
}
