/*
 * Binds a list of BytesMenuList items to ListView rows, choosing one of three row layouts from
 * each item's type string. getView fills a title, two value texts and an image, shrinks the text
 * by the shared font scale, then does per-type work: LessonList rows load a resource image through
 * Picasso, and CourseList rows load value1 as an image address and tint the title. Check changes
 * go back to the screen through ListItemClickHelp, which only the three-argument constructor sets.
 */
package tw.com.zalverel.ah.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import tw.com.zalverel.ah.BytesMenuList;
import tw.com.zalverel.ah.R;

public class BytesMenuAdapter extends BaseAdapter {
	private LayoutInflater myInflater;
	private ArrayList<BytesMenuList> list;
	private Context context;
	private ListItemClickHelp callback;
	
	/**
	 * Callbacks the hosting screen implements; ivchk_Click reports check changes through
	 * onChecked2.
	 */
	public interface ListItemClickHelp {   
        void onItemBtnClick(View v, int buttonview, int thisid, boolean isChecked,String title);
        void onChecked(int p, int thisid, boolean isChecked,String title);
        void onChecked2(int p, int thisid, boolean isChecked,String title,String title2);
    }

	public BytesMenuAdapter(Context context,ArrayList<BytesMenuList> list,ListItemClickHelp listItemClickBack) {
		this.context = context;
		myInflater = LayoutInflater.from(this.context);
		this.list   = list;

		this.callback   = listItemClickBack;
	}
	
	/**
	 * Leaves callback null, so anything that reports through it, such as ivchk_Click, needs the
	 * other constructor.
	 */
	public BytesMenuAdapter(Context context,ArrayList<BytesMenuList> list) {
		this.context = context;
		myInflater = LayoutInflater.from(context);
		this.list   = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BytesMenuList item = list.get(position);
		String vtype = item.getType();
		// For the three known types, convertView is replaced by a fresh inflation rather than
		// recycled, so a row built for one type is not reused for another; the match is exact and
		// case-sensitive.
		if(vtype.equals("LessonList")){
            convertView = myInflater.inflate(R.layout.listview_lesson, null);
        }else if(vtype.equals("CourseList")){
            convertView = myInflater.inflate(R.layout.listview_course, null);
        }else if(vtype.equals("CourseDetail")) {
            convertView = myInflater.inflate(R.layout.listview_detail, null);
        }

		// Each of the three layouts needs tvTitle, tvValue1, tvValue2 and tvImg, since all four
		// are filled without null checks.
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
		holder.value1 = (TextView) convertView.findViewById(R.id.tvValue1);
		holder.value2 = (TextView) convertView.findViewById(R.id.tvValue2);
		holder.image = (ImageView)convertView.findViewById(R.id.tvImg);

		holder.title.setText(item.getTitle());
		holder.value1.setText(item.getValue1());
		holder.value2.setText(item.getValue2());
		holder.image.setImageResource(item.getImage());

		// Sizes are 16 divided by the shared font scale, in the default sp unit; a scale of 1.25
		// gives 12.8.
		float iscale = utilitys.getInstance().getfontScale();
		holder.title.setTextSize(16/iscale);
		holder.value1.setTextSize(16/iscale);
		holder.value2.setTextSize(16/iscale);

		if(vtype.equals("LessonList")){
			// value1 is a name that getResId turns into a resource id for Picasso.
			Picasso.with(this.context).load(utilitys.getInstance().getResId(item.getValue1())).into(holder.image);
        }else if(vtype.equals("CourseList")) {
			// An empty value1 skips the load and keeps the resource image set above.
			if(!list.get(position).getValue1().equals("")){
				Picasso.with(this.context).load(list.get(position).getValue1()).into(holder.image);
			}

			String colorroundback = "#87B04B"; //dark green

			// The title colour cycles by getImage() modulo 4: a value of 6 gives 2, purple. A
			// negative value gives a negative remainder in Java, matches no case and keeps dark
			// green.
			switch (item.getImage()%4){
				case 0:
					colorroundback = "#87B04B"; //dark green
					break;
				case 1:
					colorroundback = "#48B89B"; //light Green
					break;
				case 2:
					colorroundback = "#8E95BF"; //purple
					break;
				case 3:
					colorroundback = "#53AACA"; //blue
					break;
			}

			holder.title.setTextColor(Color.parseColor(colorroundback));
		}

		return convertView;
	}
	
	/**
	 * Caches a remote image as imgCode plus the URL's extension, taken from the last dot, in the
	 * app's private files directory, downloading only when the file is missing. For imgCode "a1"
	 * and an address ending "/pic.png" the file is a1.png. An address with no dot makes substring
	 * start at -1 and throw before the try. Download errors are swallowed, and decodeFile returns
	 * null when no readable image is on disk.
	 */
	private Bitmap getIMG(String imgCode, String url) {
		String filesDir = context.getFilesDir().toString();
		String imgLocalURL = imgCode + url.substring(url.lastIndexOf(".") , url.length());
		File f = new File(filesDir + "/" + imgLocalURL);
		if (!f.exists()) {
			try {
				URL netURL = new URL(url);
				URLConnection con = netURL.openConnection();
				InputStream is = con.getInputStream();
				FileOutputStream fos = context.openFileOutput(imgLocalURL, context.MODE_PRIVATE);

				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) != -1) {
					fos.write(buffer, 0, length);
				}
				fos.close();
				is.close();
			} catch (Exception e) {
			}
		}
		return BitmapFactory.decodeFile(filesDir + "/" + imgLocalURL);
	}

	static class ViewHolder {
		TextView title;
		TextView value1;
		TextView value2;
		ImageView image;
        public void setValue1Weight() {
            android.widget.LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(value1.getLayoutParams());
            Log.d("params1.weight", String.valueOf(params1.weight));
            params1.weight = 4.8f;
            value1.setLayoutParams(params1);
        }
	}

	class ivbtn_Click implements View.OnClickListener {
		private int position;
		private int thisid;
		private String Number;

		@Override
		public void onClick(View arg0) {
		}
	}

	/**
	 * Forwards a check change with the stored position, id and two strings; adapter must be set,
	 * and built with a callback, before the listener fires.
	 */
	class ivchk_Click implements CompoundButton.OnCheckedChangeListener {
		private int position;
		private int thisid;
		private String Number;
		private String Field1;
		BytesMenuAdapter adapter;
		
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			adapter.callback.onChecked2(position, thisid, arg1,Number,Field1);
		}
	}
}
