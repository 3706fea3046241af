/*
 * Lists the lessons of one book and opens a course list for the chosen lesson. onCreate reads the
 * book JSON, BookID and Title from the launching intent; each onStart rebuilds the list from that
 * JSON and scrolls back to the top. A tapped lesson whose entry carries data starts CourseList
 * with that data, the BookID, the lesson's LessonID and its title.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

import org.apache.http.util.TextUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesMenuAdapter;
import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.utilitys;

public class LessonList extends Activity 
{
	/**
	 * jsonBooksinfo is parsed again on every onStart; jsonLessoninfo holds the data of the last
	 * tapped lesson.
	 */
	private String jsonBooksinfo, jsonLessoninfo, bookjsonResult;
	private String BookID, Title;
	private ArrayList<BytesMenuList> mylessonsList;
	private boolean scaled =false;

	@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.lessonlist);
	
			Intent intent = getIntent();
			jsonBooksinfo = intent.getStringExtra("jsonBooksinfo");
			BookID = intent.getStringExtra("BookID");
			Title = intent.getStringExtra("Title");
	        setStatusBar();
	
		}
	
	private void setStatusBar(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));

		}
	}
	
	public final <E extends View> E getView(int id) {
	    return (E)findViewById(id);
	}
	
	@Override 
		public void onStart() {
			super.onStart();
			Log.d("LessonList", "onStart");
			// Text scaling runs only on the first onStart; the list itself is rebuilt every time.
			if(!scaled){
				LinearLayout myLayout = getView(R.id.CoursesLayout);
				utilitys.getInstance().setStaticTextSize(myLayout);
		        scaled=true;
			}
	
			setTitle(Title);
			createLessonList();
			
			// Resets the ScrollView to the top 200 ms after each onStart, after the list above has
			// been rebuilt.
			new Handler().postDelayed(new Runnable(){
			    public void run() {
			       ScrollView scroll = getView(R.id.ScrlView);
					scroll.scrollTo(0, 0);
			    }
			}, 200L);

		}
	
	private void createLessonList()
	{
		JSONObject js = (JSONObject)JSONValue.parse(jsonBooksinfo);
		ListView myList = getView(R.id.LessonsList);

		JSONArray lessonsarr = (JSONArray) js.get("Lessons");
		mylessonsList = new ArrayList<BytesMenuList>();
		// With no Lessons key or an empty array no adapter is set and the list stays empty, though
		// the click listener is still attached.
		if(lessonsarr != null){
			if(lessonsarr.size()>0){
				for(int li=0; li<lessonsarr.size();li++){
					JSONObject obj = (JSONObject) lessonsarr.get(li);
					String jsonCourseinfo = "";
					String type = "LessonList";
					int imageId = R.drawable.blank;
					// Stays empty for lessons without a Courses key; otherwise it holds the whole
					// lesson object as JSON text, not just the Courses array.
					if(obj.containsKey(("Courses"))){
						jsonCourseinfo = obj.toString();
					}
					// Language "CHT" picks TitleCht; any other value picks TitleChs.
					String LessonTitle = obj.get((BytesUser.getInstance().Lang.equals("CHT")) ? "TitleCht" : "TitleChs" ).toString();
					mylessonsList.add(new BytesMenuList(LessonTitle, obj.get("IMG").toString(), obj.get("LessonID").toString(), type, imageId, jsonCourseinfo));
				}
				BytesMenuAdapter adapter = new BytesMenuAdapter(LessonList.this, mylessonsList);
				myList.setAdapter(adapter);
				utilitys.getInstance().setListViewHeight(myList, 0);
			}
		}
	    myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	    		// Rows whose getValue3 is empty do nothing on tap.
	    		if(!TextUtils.isEmpty(mylessonsList.get(pos).getValue3())){
	    			jsonLessoninfo = mylessonsList.get(pos).getValue3();	
	    			Intent myintent = new Intent();
					myintent.setClass(LessonList.this, CourseList.class);
					myintent.putExtra("jsonLessoninfo", jsonLessoninfo);
					myintent.putExtra("BookID", BookID);
					myintent.putExtra("LessonID", mylessonsList.get(pos).getValue2());
					myintent.putExtra("Title", mylessonsList.get(pos).getTitle());
					startActivity(myintent);
	                }    
		        }
	        });

		
	}
	

}
