/*
 * Takes a scanned code from the launching intent and posts it, with the signed-in member's id and
 * token, to the server's ScanResult endpoint. It turns the JSON reply into a tappable list of
 * course activities. Each time the screen becomes visible, onStart wires the list's click handler
 * and starts a CourseSearch task: its background step does the request, and its UI-thread step
 * parses the reply and fills mycourseList and the adapter. A tap on a row and a reply with exactly
 * one row choose a target with the same order of tests: YouTube links, then URLs containing
 * RECORD, then CHOICEQUIZ or STORYQUIZ activity types, then a plain course web view. With one row,
 * that target opens at once and this screen closes.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.TextUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesMenuAdapter;
import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

public class AutoCourse extends Activity {
	private boolean scaled=false;
	private String FragmentTitle="";
	private String FragmentURL="";
	/**
	 * Filled from the "ScanedCode" intent extra in onCreate and sent as the ScanID form field of
	 * every search.
	 */
	private String ScanedCode="";
	/**
	 * Rebuilt from scratch on each successful reply. The click handler indexes it by list
	 * position, so its order must match the adapter's.
	 */
	private ArrayList<BytesMenuList> mycourseList;
	private ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.autocourse);
		Log.d("CourseList","onCreate");
    	ScanedCode=getIntent().getStringExtra("ScanedCode");
    	Log.d("AAA","ScanedCode="+ScanedCode);
			 setStatusBar();
	}
	private void setStatusBar(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
		}
	}
    /**
     * Generic wrapper over findViewById. The cast is unchecked here, so a wrong target type only
     * fails in the caller, at the assignment.
     */
    public final  <E extends View> E getView(final int id)
    {
    	@SuppressWarnings("unchecked")
    	final E view = (E) findViewById(id);
		return view;
    }
	/**
	 * onStart runs again when the user comes back from any activity launched here, so the server
	 * is queried again and the list rebuilt each time.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("AutoCourse","onStart");
		setTitle(R.string.AutoCourse);
			createCourseList();
	}

	 /**
	  * Field initialisers run while the activity object is constructed. This prefix is used for
	  * image paths and for activity URLs that do not start with http.
	  */
	 final  String baseUrl=utilitys.getInstance().getSysInfo(0,this);
	 /**
	  * Only the user id goes through Uri.encode; the token and language are appended as they are.
	  * The string starts with "&", so it is joined straight onto a relative activity path.
	  */
	 final String memberQuery="&MemberID="+Uri.encode(BytesUser.getInstance().userid)+
				"&AuthToken="+BytesUser.getInstance().AuthToken+"&Language=cht";
	 /**
	  * The progress dialog is made and shown only on the first search. Later runs from onStart
	  * keep that dialog and show none.
	  */
	 private boolean isOpenning=true;
     private void createCourseList() {
     	AdapterView.OnItemClickListener courseClick=new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,int position, long id) {
				// A row whose resolved URL, its fourth value, is empty does nothing on tap.
				if(!TextUtils.isEmpty(mycourseList.get(position).getValue4())){
					// getValue3 is parsed again here as the row's JSON object, so BookID, LessonID,
					// ActivityType and ActivityURL must be present in every row. A missing one makes
					// toString throw.
					JSONObject scanJson= (JSONObject) JSONValue.parse(mycourseList.get(position).getValue3());
					String bookID=scanJson.get("BookID").toString();
					String lessonID=scanJson.get("LessonID").toString();
					String activityType=scanJson.get("ActivityType").toString();
					final String point=mycourseList.get(position).getValue4();
					// The test uses the raw ActivityURL, not point. For an empty ActivityURL,
					// point is still baseUrl plus memberQuery and never empty, so testing point
					// would miss this case.
					if(scanJson.get("ActivityURL").toString().equals("")){
						Toast.makeText( AutoCourse.this, "This unit is for advanced members only. Please contact the teacher to get the class code.", Toast.LENGTH_LONG ).show();
			        }else{
			        	// Upper-casing makes the YouTube test case-insensitive. It comes first, so
			        	// a YouTube link is never sent to the recorder or a quiz.
			        	if(point.toUpperCase().contains("YOUTUBE.COM")||point.toUpperCase().contains("YOUTU.BE")){
			        		Log.d("AAA","Open Youtube");
			        		Intent intent=new Intent( AutoCourse.this, BytesYoutubePlayer.class);
			        		intent.putExtra("youtubelink",mycourseList.get(position).getValue4());
			        		intent.putExtra("TrackName",mycourseList.get(position).getTitle());
			        		utilitys.getInstance().youtubeMills=0;
			        		System.gc();
			        		startActivityForResult(intent,0);
			        	}else{
                            // Matches RECORD anywhere in the resolved URL, case-insensitively, and
                            // takes precedence over the activity type.
                            if(point.toUpperCase().contains("RECORD")){
                                Intent intent=new Intent(AutoCourse.this, CourseWebView_Recorder.class);
                                intent.putExtra("FragmentTitle",mycourseList.get(position).getTitle());
                                intent.putExtra("FragmentURL", point);
                                intent.putExtra("BookID", bookID);
                                intent.putExtra("LessonID", lessonID);
								intent.putExtra("ActivityID", mycourseList.get(position).getValue2());
                                startActivity(intent);
                            }else{
                                // Both quiz kinds open ChoiceQuiz with identical extras; only the
                                // QuizType value tells them apart.
                                if(activityType.toUpperCase().contains("CHOICEQUIZ")){
									Intent intent=new Intent(AutoCourse.this, ChoiceQuiz.class);
									intent.putExtra("BookID", bookID);
									intent.putExtra("LessonID", lessonID);
									intent.putExtra("ActivityID", mycourseList.get(position).getValue2());
									intent.putExtra("QuizType", activityType);
									startActivity(intent);
								}else if(activityType.toUpperCase().contains("STORYQUIZ")){
									Intent intent=new Intent(AutoCourse.this, ChoiceQuiz.class);
									intent.putExtra("BookID", bookID);
									intent.putExtra("LessonID", lessonID);
									intent.putExtra("ActivityID", mycourseList.get(position).getValue2());
									intent.putExtra("QuizType", activityType);
									startActivity(intent);
								}else{
									Intent intent=new Intent(AutoCourse.this, CourseWebView.class);
									intent.putExtra("FragmentTitle",mycourseList.get(position).getTitle());
									intent.putExtra("FragmentURL", point);
									startActivity(intent);
								}
                            }
			        	}
			        }
				}
			}

	    };
		    	// The listener is attached before the task starts. Until the reply sets an
		    	// adapter, the list has no rows to tap.
		    	ListView listView = getView(R.id.CoursesList);
		    	listView.setOnItemClickListener(courseClick);
		    	new CourseSearch().execute(ScanedCode);
		  }
    /**
     * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the UI thread,
     * so all view and dialog work stays in those two.
     */
    private class CourseSearch extends AsyncTask<String, Void, String> {//<傳入parameter , 第一次回傳 , 最後回傳>
		private boolean isfromAPI=false;

		@Override
    	protected String doInBackground(String... params) {
			return requestCourses(params);
		}
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}
        @Override
        protected void onPreExecute() {
            // Only the first run makes the dialog, so handleResult always dismisses the one shown.
            if(isOpenning){
				progressDialog = new ProgressDialog( AutoCourse.this );
				progressDialog.setCancelable( false );
				progressDialog.show();
				progressDialog.setContentView(R.layout.progressdialog);
				isOpenning=false;

			}

        }
		/**
		 * Builds the endpoint as base plus "ScanResult/" plus the project id plus "/". For base B
		 * and project P the POST goes to BScanResult/P/, with MemberID, AuthToken and ScanID as
		 * form fields.
		 */
		protected String requestCourses(String... params) {
			Log.d("AAA","CourseSearch");
			final String ScanID=params[0];
		     final String baseUrl=utilitys.getInstance().getSysInfo(0,AutoCourse.this);
		     final String resourcesURL=baseUrl+"ScanResult/"+utilitys.getInstance().ProjectID+"/";
			 Map<String, String> datamap = new HashMap<String, String>();
			 datamap.put("MemberID",BytesUser.getInstance().userid);
			 datamap.put("AuthToken",BytesUser.getInstance().AuthToken);
			 datamap.put("ScanID",ScanID);
			  return utilitys.getInstance().getfromURL_Post(resourcesURL,datamap,null,AutoCourse.this);
		}
		/**
		 * Checks run in order: the reply must parse as a JSON object, "result" must equal "1", and
		 * ScanResult must be present and non-null. Only then is the list built. Every path ends by
		 * dismissing the dialog.
		 */
		protected void handleResult(String result) {
			try{
				Log.d("AAA",result);
				// This check comes before the cast, so a reply that is not JSON shows an error
				// toast instead of failing at the cast.
				boolean isValidJSON =  utilitys.getInstance().tryParseJsonObject(result);
				if(!isValidJSON){
					Toast.makeText( AutoCourse.this,R.string.ErrorAtParsejson, Toast.LENGTH_LONG ).show();
					progressDialog.dismiss();
				}else{
					JSONObject resourcesJson= (JSONObject) JSONValue.parse(result);
					if(resourcesJson.get("result").toString().equals("1")){
						// A missing or null ScanResult only dismisses the dialog. The list and
						// adapter keep whatever an earlier search put there.
						if(resourcesJson.containsKey("ScanResult")){
							if(resourcesJson.get("ScanResult")!=null){
								final JSONArray ScanResult=(JSONArray)resourcesJson.get("ScanResult");
								mycourseList=new ArrayList<BytesMenuList>();
								for(int i=0;i<ScanResult.size();i++){
									final JSONObject rows=(JSONObject)ScanResult.get(i);
										mycourseList.add(new BytesMenuList(rows.get("TitleCht").toString(),
												baseUrl+rows.get("ActivityImg").toString(),
												rows.get("ActivityID").toString(),
												"CourseList",i,rows.toJSONString(),
												(rows.get("ActivityURL").toString().toLowerCase().startsWith("http"))?
														rows.get("ActivityURL").toString():(baseUrl+rows.get("ActivityURL").toString()+memberQuery)));
										// the member query carries the auth token, so it is left out of the log
										Log.d("AAA","scan result url="+((rows.get("ActivityURL").toString().toLowerCase().startsWith("http"))?
												 rows.get("ActivityURL").toString():(baseUrl+rows.get("ActivityURL").toString())));
								}
								// A fresh adapter replaces the previous one, so the rows on screen
								// always match the new mycourseList.
								BytesMenuAdapter courseMenuAdapter = new BytesMenuAdapter( AutoCourse.this, mycourseList);
					    	    // Attach the adapter to a ListView	   
					    	    ListView listView = getView(R.id.CoursesList);
					    		listView.setAdapter(courseMenuAdapter);
					    		utilitys.getInstance().setListViewHeight(listView,0);
					    		// Exactly one row skips the choice and opens that activity
					    		// straight away. Zero rows or more than one stay on the list.
					    		if(ScanResult.size()==1){
					    			//autoOpen
					  								progressDialog.dismiss();
					  		    	    				JSONObject scanJson= (JSONObject) ScanResult.get(0);
					  		    	    				String BookID=scanJson.get("BookID").toString();
					  		    	    				String LessonID=scanJson.get("LessonID").toString();
					  		    	    				String ActivityID=scanJson.get("ActivityID").toString();
					  		    	    				String ActivityType=scanJson.get("ActivityType").toString();
					  		    	    				String TitleCht=scanJson.get("TitleCht").toString();
					  		    	    				String point=scanJson.get("ActivityURL").toString();
					  		    	    				// An empty ActivityURL shows the members-only toast
					  		    	    				// and closes this screen, because there is no list
					  		    	    				// for the user to stay on.
					  		    	    				if(point.equals("")){
					  		    		    	        	Toast.makeText( AutoCourse.this, "This unit is for advanced members only. Please contact the teacher to get the class code.", Toast.LENGTH_LONG ).show();
					  		    		    	        	AutoCourse.this.finish();
					  		    		    	        }else{
					  		    		    	        	if(point.toUpperCase().contains("YOUTUBE.COM")||point.toUpperCase().contains("YOUTU.BE")){
					  		    		    	        		Log.d("AAA","Open Youtube");
					  		    		    	        		Intent intent=new Intent( AutoCourse.this, BytesYoutubePlayer.class);
					  		    		                		intent.putExtra("youtubelink",scanJson.get("ActivityURL").toString());
					  		    		                		intent.putExtra("TrackName",scanJson.get("TitleCht").toString());
					  		    		                		utilitys.getInstance().youtubeMills=0;
					  		    		                		System.gc();		
					  		    		                		startActivityForResult(intent,0);
					  		    		                		// The scan screen is finished right after the player
					  		    		                		// starts, so Back from the player does not return
					  		    		                		// here.
					  		    		                		AutoCourse.this.finish();
					  		    		    	        	}else{
					  		    		    	        		// link and query are built the same way as the
					  		    		    	        		// baseUrl and memberQuery fields, so the URL here
					  		    		    	        		// matches what the list row would hold.
					  		    		    	        		String link=utilitys.getInstance().getSysInfo(0,AutoCourse.this);
					  		    		    	        		String query="&MemberID="+Uri.encode(BytesUser.getInstance().userid)+
					  		    		    	        				"&AuthToken="+BytesUser.getInstance().AuthToken+"&Language=cht";
					  		    														// This is the same case-insensitive "http" test
					  		    														// used when the list is built.
					  		    														String url=(point.toLowerCase().startsWith("http"))?point:(link+point+query);
					  		    														if(url.toUpperCase().contains("RECORD")){
					  		    																	Intent intent=new Intent( AutoCourse.this, CourseWebView_Recorder.class);
					  		    																	intent.putExtra("FragmentTitle",TitleCht);
					  		    										                               	intent.putExtra("FragmentURL", url);
					  		    										                               	intent.putExtra("BookID", BookID);
					  		    										                               	intent.putExtra("LessonID", LessonID);
					  		    																	intent.putExtra("ActivityID", ActivityID);
					  		    										                               	startActivity(intent);
					  		    															}else{
					  		    																if(ActivityType.toUpperCase().contains("CHOICEQUIZ")){
					  		    																	Intent intent=new Intent( AutoCourse.this, ChoiceQuiz.class);
					  		    																	intent.putExtra("BookID", BookID);
					  		    																	intent.putExtra("LessonID", LessonID);
					  		    																	intent.putExtra("ActivityID", ActivityID);
					  		    																	intent.putExtra("QuizType", ActivityType);
					  		    																	startActivity(intent);
					  		    																}else if(ActivityType.toUpperCase().contains("STORYQUIZ")){
					  		    																	Intent intent=new Intent( AutoCourse.this, ChoiceQuiz.class);
					  		    																	intent.putExtra("BookID", BookID);
					  		    																	intent.putExtra("LessonID", LessonID);
					  		    																	intent.putExtra("ActivityID", ActivityID);
					  		    																	intent.putExtra("QuizType", ActivityType);
					  		    																	startActivity(intent);
					  		    																}else{
					  		    																	Intent intent=new Intent( AutoCourse.this, CourseWebView.class);
					  		    																	intent.putExtra("FragmentTitle", TitleCht);
					  		    																	intent.putExtra("FragmentURL", url);
					  		    																	startActivity(intent);
					  		    																}
					  		    															}
					  		    															// The same finish happens after each of the
					  		    															// non-YouTube targets.
					  		    															AutoCourse.this.finish();
					  		    		    	        	}
					  		    		    	        }
					  		    	    			
					    		}else{
					    			progressDialog.dismiss();
					    		}
							}else{
								progressDialog.dismiss();
				    		}
						}else{
							progressDialog.dismiss();
			    		}
					}else{
						// A reply with a result other than "1" is expected to carry a "msg" for
						// the user. The screen then closes; a missing msg throws and lands in the
						// catch below instead.
						String msg=resourcesJson.get("msg").toString();
						Toast.makeText( AutoCourse.this,msg, Toast.LENGTH_LONG ).show();
						progressDialog.dismiss();
						AutoCourse.this.finish();
					}
				 
				 }
				}
			 catch(Exception ex){
				 // Any exception while handling the reply, such as one from a missing field, is
				 // logged and handled as a reply that is not JSON.
				 Log.d( "AAA" ,ex.toString());
				 // Unlike the msg path, this one leaves the activity open, showing whatever list
				 // it already had.
				 Toast.makeText( AutoCourse.this,R.string.ErrorAtParsejson, Toast.LENGTH_LONG ).show();
				 progressDialog.dismiss();
			 }
			 
			 	}

	 }
}
