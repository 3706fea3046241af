/*
 * Shows up to ten book cards and opens LessonList for the one tapped. On the first onStart it
 * scales the text once, starts createBookList, which fetches the book list off the main thread and
 * caches the reply in bookjsonResult, and binds one listener to all ten card layouts. showBooks
 * then checks the reply, fills each card matched by BookID with a circle-cropped image, an HTML
 * title, its book JSON and an enabled flag, and reveals CoursesLayout. A reply that is not JSON or
 * not marked successful closes the activity. Card_onClick reads those per-card fields to build the
 * LessonList intent.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.apache.http.util.TextUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.ImageTrans_CircleTransform;
import tw.com.zalverel.ah.utils.utilitys;

public class BookList extends Activity {
    /**
     * Created in onPreExecute and dismissed by showBooks. It is shared between the activity and
     * its inner task.
     */
    private ProgressDialog progressDialog;
    /**
     * Lives only as long as this activity instance, so a recreated activity scales its new layout
     * again.
     */
    private boolean scaled = false;
    /**
     * Each card starts enabled. A flag only goes from true to false, when that
     * book's IMG name contains "invisible".
     */
    private boolean isenable1 = true;
    /**
     * isenable2 to isenable10 follow the same rule for cards 2 to 10. Card_onClick returns without
     * starting anything when the tapped card's flag is false.
     */
    private boolean isenable2 = true;
    private boolean isenable3 = true;
    private boolean isenable4 = true;
    private boolean isenable5 = true;
    private boolean isenable6 = true;
    private boolean isenable7 = true;
    private boolean isenable8 = true;
    private boolean isenable9 = true;
    private boolean isenable10 = true;
    /**
     * Holds the whole JSON object of the book with BookID B1 as text, passed to LessonList as
     * jsonBooksinfo. It stays empty when the reply has no such book; book2info to book10info do
     * the same for B2 to B10.
     */
    private String book1info = "";
    private String book2info = "";
    private String book3info = "";
    private String book4info = "";
    private String book5info = "";
    private String book6info = "";
    private String book7info = "";
    private String book8info = "";
    private String book9info = "";
    private String book10info = "";
    /**
     * Raw reply of the book request, written on the worker thread by loadBookJson. Once non-empty,
     * loadBookJson returns it without a new request, and once non-null, onStart skips loading.
     */
    private String bookjsonResult;
    /**
     * Set true when the progress dialog is first shown and never reset in this class, so once
     * loading has started every later onStart returns early.
     */
    private boolean isOpenning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist);
        setStatusBar();  //設定StatusBar的顏色
    }

    /* ======================================================================
    // Function : setStatusBar()
    // Description : 設定StatusBar的顏色
    // Parameter : n/a
    // Return : n/a
    // ======================================================================*/
    private void setStatusBar() {
        // On API 21 and later the window is told to draw the system bar backgrounds, so the colour
        // from cht2014_actionbarBG is shown. Older versions keep their default status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }
    }

    /**
     * Casts findViewById's result to whatever type the caller assigns it to. The cast is
     * unchecked, so a wrong target type fails with ClassCastException at the caller, and an id not
     * in the layout gives null.
     */
    public final <E extends View> E getView(int id) {
        @SuppressWarnings("unchecked")
        E view = (E) findViewById(id);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("BookList", "onStart");
        // Once the list has been requested, later onStart calls skip the title, the reload and the
        // listener binding. The views keep what showBooks set on them.
        if (bookjsonResult != null || isOpenning) {
            return;
        }

        // This guard keeps the text size scaling from being applied twice.
        if (!scaled) {
            LinearLayout view = getView(R.id.CoursesLayout);
            utilitys.getInstance().setStaticTextSize(view);
            scaled = true;
        }
        setTitle("Start Learning");
        // execute runs onPreExecute, which shows the dialog, before it returns. The cards are
        // filled later, when showBooks runs with the reply; the empty array reaches loadBookJson
        // as its unused param.
        new createBookList().execute(new String[0]);
        // Listeners are bound once, in the same pass that starts the request. A card the reply did
        // not fill keeps an empty info string and an enabled flag, so tapping it still opens
        // LessonList with an empty jsonBooksinfo.
        this.setOnclick();

    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the main thread and doInBackground on a
     * worker. The network call in loadBookJson stays off the UI thread, and its String comes back
     * to showBooks through the Object result.
     */
    private class createBookList extends AsyncTask {


        @Override
        protected void onPreExecute() {
            // 顯示進度對話方塊


            progressDialog = new ProgressDialog(BookList.this);
            // The dialog cannot be dismissed by the user. It is closed in showBooks, whatever the
            // reply.
            progressDialog.setCancelable(false);
            // For a newly built dialog both checks pass, so this block always runs. It shows the
            // dialog with the progressdialog layout and sets isOpenning, which makes later onStart
            // calls return early.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
                progressDialog.setContentView(R.layout.progressdialog);
                TextView tvloading = (TextView) progressDialog.findViewById(R.id.tvloading);
                tvloading.setText("Loading...");
                isOpenning = true;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // 更新UI
            showBooks((String) result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // 取得資料
            return loadBookJson((String[]) params);
        }

        protected String loadBookJson(String... param) {
            // Returns the stored reply without a request when one exists. Null or an empty string
            // both lead to a new request.
            if (!TextUtils.isEmpty(bookjsonResult)) {
                return bookjsonResult;
            }
            // The URL is the base from getSysInfo(0, ...) followed by BooksInfo/, the project id
            // and a trailing slash. For project id P it ends in BooksInfo/P/.
            String getUrl = utilitys.getInstance().getSysInfo(0,BookList.this) + "BooksInfo/" + utilitys.ProjectID + "/";
            HashMap<String, String> postContent = new HashMap<String, String>();
            // Only MemberID is URI-encoded here; the token and the language go in as stored.
            postContent.put("MemberID", Uri.encode(BytesUser.getInstance().userid));
            postContent.put("AuthToken", BytesUser.getInstance().AuthToken);
            postContent.put("Language", BytesUser.getInstance().Lang);
            // The reply is stored before it is checked. A later call therefore reuses it even if
            // showBooks rejects it.
            bookjsonResult = utilitys.getInstance().getfromURL_Post (getUrl, postContent, null, BookList.this);
            return bookjsonResult;
        }

        /**
         * Checks the reply in three steps before touching any view: it must parse as JSON, result
         * must equal 1, and Books must be present.
         */
        protected void showBooks(String jsonString){
            try {
                boolean isJson = utilitys.getInstance().tryParseJsonObject(jsonString);
                if (!isJson) {  //無法parse Json資料
                    Toast.makeText(BookList.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                    finish();   //取到的資料有誤,關閉本activity
                    return;
                }

                JSONObject jsonObj = (JSONObject) JSONValue.parse(jsonString);
                // result is compared as text, so both the number 1 and the string "1" pass. A
                // missing result or msg key throws and ends in the catch.
                if (!jsonObj.get("result").toString().equals("1")) { //無法取得Json資料
                    Toast.makeText(BookList.this, jsonObj.get("msg").toString(), Toast.LENGTH_LONG).show();
                    finish();   //取到的資料有誤,關閉本activity
                    return;
                }

                // The reply's Language replaces the shared user language, and the title lookup
                // below reads this new value.
                BytesUser.getInstance().Lang = jsonObj.get("Language").toString();
                JSONArray jsonBookarr;
                // A missing or null Books returns early. The finally still dismisses the dialog,
                // but CoursesLayout is not made visible and the activity stays open.
                if (jsonObj.containsKey("Books") && jsonObj.get("Books") != null){
                    jsonBookarr = (JSONArray) jsonObj.get("Books");
                } else {
                    return;
                }

                for (int i = 0; i < jsonBookarr.size(); i++) {
                    JSONObject jsonBookobj = (JSONObject) jsonBookarr.get(i);
                    // With Lang CHT the book's TitleCht is used; any other value, for example CHS,
                    // picks TitleChs.
                    String title = jsonBookobj.get( ( BytesUser.getInstance().Lang.equals("CHT") ? "TitleCht" : "TitleChs" ) ).toString();
                    String imgName = jsonBookobj.get("IMG").toString();
                    // BookID is upper-cased, so b3 and B3 both fill card 3. An id outside B1 to
                    // B10 matches no case and is skipped. If two books share an id, the later one
                    // overwrites that card's title, image and info, while a cleared flag stays
                    // false.
                    switch (jsonBookobj.get("BookID").toString().toUpperCase()) {
                        case "B1":
                            TextView tvBook1 = getView(R.id.tvBook1);
                            ImageView ivBook1 = getView(R.id.ivBook1);
                            if (imgName.contains("invisible")) {
                                isenable1 = false;
                            }
                            // getResId maps the IMG name to a resource id. Picasso loads it
                            // asynchronously and applies the circle crop before setting it on the
                            // card's image view.
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook1);
                            // The title is parsed as HTML, so markup in it is shown as formatting,
                            // not as text.
                            tvBook1.setText(Html.fromHtml(title));
                            // The full book object is kept as JSON text for Card_onClick to pass
                            // on.
                            book1info = jsonBookobj.toJSONString();
                            break;
                        // Cards B2 to B10 repeat B1's steps with their own views, flag and info
                        // field. From B6 on, the title is set before the image is requested.
                        case "B2":
                            TextView tvBook2 = getView(R.id.tvBook2);
                            ImageView ivBook2 = getView(R.id.ivBook2);
                            if (imgName.contains("invisible")) {
                                isenable2 = false;
                            }
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook2);
                            tvBook2.setText(Html.fromHtml(title));
                            book2info = jsonBookobj.toJSONString();
                            break;
                        case "B3":
                            TextView tvBook3 = getView(R.id.tvBook3);
                            ImageView ivBook3 = getView(R.id.ivBook3);
                            if (imgName.contains("invisible")) {
                                isenable3 = false;
                            }
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook3);
                            tvBook3.setText(Html.fromHtml(title));
                            book3info = jsonBookobj.toJSONString();
                            break;
                        case "B4":
                            TextView tvBook4 = getView(R.id.tvBook4);
                            ImageView ivBook4 = getView(R.id.ivBook4);
                            if (imgName.contains("invisible")) {
                                isenable4 = false;
                            }
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook4);
                            tvBook4.setText(Html.fromHtml(title));
                            book4info = jsonBookobj.toJSONString();
                            break;
                        case "B5":
                            TextView tvBook5 = getView(R.id.tvBook5);
                            ImageView ivBook5 = getView(R.id.ivBook5);
                            if (imgName.contains("invisible")) {
                                isenable5 = false;
                            }
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook5);
                            tvBook5.setText(Html.fromHtml(title));
                            book5info = jsonBookobj.toJSONString();
                            break;
                        case "B6":
                            TextView tvBook6 = getView(R.id.tvBook6);
                            ImageView ivBook6 = getView(R.id.ivBook6);
                            if (imgName.contains("invisible")) {
                                isenable6 = false;
                            }
                            tvBook6.setText(Html.fromHtml(title));
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook6);
                            book6info = jsonBookobj.toJSONString();
                            break;
                        case "B7":
                            TextView tvBook7 = getView(R.id.tvBook7);
                            ImageView ivBook7 = getView(R.id.ivBook7);
                            if (imgName.contains("invisible")) {
                                isenable7 = false;
                            }
                            tvBook7.setText(Html.fromHtml(title));
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook7);
                            book7info = jsonBookobj.toJSONString();
                            break;
                        case "B8":
                            TextView tvBook8 = getView(R.id.tvBook8);
                            ImageView ivBook8 = getView(R.id.ivBook8);
                            if (imgName.contains("invisible")) {
                                isenable8 = false;
                            }
                            tvBook8.setText(Html.fromHtml(title));
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook8);
                            book8info = jsonBookobj.toJSONString();
                            break;
                        case "B9":
                            TextView tvBook9 = getView(R.id.tvBook9);
                            ImageView ivBook9 = getView(R.id.ivBook9);
                            if (imgName.contains("invisible")) {
                                isenable9 = false;
                            }
                            tvBook9.setText(Html.fromHtml(title));
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook9);
                            book9info = jsonBookobj.toJSONString();
                            break;
                        case "B10":
                            TextView tvBook10 = getView(R.id.tvBook10);
                            ImageView ivBook10 = getView(R.id.ivBook10);
                            if (imgName.contains("invisible")) {
                                isenable10 = false;
                            }
                            tvBook10.setText(Html.fromHtml(title));
                            Picasso.with(BookList.this)
                                    .load(utilitys.getInstance().getResId(imgName))
                                    .transform(new ImageTrans_CircleTransform())
                                    .into(ivBook10);
                            book10info = jsonBookobj.toJSONString();
                            break;
                    }
                }

                // Only this path makes CoursesLayout visible; the early returns and the catch
                // leave it as it was.
                LinearLayout linearLayout = getView(R.id.CoursesLayout);
                linearLayout.setVisibility(View.VISIBLE);
                progressDialog.dismiss();

            }catch(Exception e){
                // e.g. a book without its title: read as a reply that is not JSON
                Toast.makeText(BookList.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
                // finish closes the screen; the finally block then dismisses the dialog.
                finish();
            }finally{
                // This covers the early returns and the catch, which do not dismiss the dialog
                // themselves.
                progressDialog.dismiss();
            }
        }
    }

    /**
     * One shared listener serves all ten card layouts, and Card_onClick tells them apart by view
     * id. onStart calls this only once per activity instance.
     */
    private void setOnclick(){

        View.OnClickListener cardOnclick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Card_onClick(view);
            }
        };

        //綁定監聽器
        this.getView(R.id.layoutBook1).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook2).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook3).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook4).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook5).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook6).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook7).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook8).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook9).setOnClickListener(cardOnclick);
        this.getView(R.id.layoutBook10).setOnClickListener(cardOnclick);
    }

    /**
     * Builds one LessonList intent from the tapped card's fields: its stored book JSON, its BookID
     * and a fixed Title, for example Book 3 for layoutBook3.
     */
    public void Card_onClick(View view) {

        Log.d("Card_onClick", "clicked ");
        Intent intent = new Intent(BookList.this, LessonList.class);

        switch (view.getId()) {
            case R.id.layoutBook1:
                // A disabled card returns before startActivity, so tapping it does nothing.
                if (!isenable1){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book1info);
                intent.putExtra("BookID","B1");
                intent.putExtra("Title","Book 1");
                break;
            case R.id.layoutBook2:
                if (!isenable2){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book2info);
                intent.putExtra("BookID","B2");
                intent.putExtra("Title","Book 2");
                break;
            case R.id.layoutBook3:
                if (!isenable3){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book3info);
                intent.putExtra("BookID","B3");
                intent.putExtra("Title","Book 3");
                break;
            case R.id.layoutBook4:
                if (!isenable4){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book4info);
                intent.putExtra("BookID","B4");
                intent.putExtra("Title","Book 4");
                break;
            case R.id.layoutBook5:
                if (!isenable5){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book5info);
                intent.putExtra("BookID","B5");
                intent.putExtra("Title","Book 5");
                break;
            case R.id.layoutBook6:
                if (!isenable6){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book6info);
                intent.putExtra("BookID","B6");
                intent.putExtra("Title","Book 6");
                break;
            case R.id.layoutBook7:
                if (!isenable7){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book7info);
                intent.putExtra("BookID","B7");
                intent.putExtra("Title","Book 7");
                break;
            case R.id.layoutBook8:
                if (!isenable8){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book8info);
                intent.putExtra("BookID","B8");
                intent.putExtra("Title","Book 8");
                break;
            case R.id.layoutBook9:
                if (!isenable9){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book9info);
                intent.putExtra("BookID","B9");
                intent.putExtra("Title","Book 9");
                break;
            case R.id.layoutBook10:
                if (!isenable10){
                    return;
                }
                intent.putExtra("jsonBooksinfo",book10info);
                intent.putExtra("BookID","B10");
                intent.putExtra("Title","Book 10");
                break;
        }
        // A view id outside the ten cases falls through to here and opens LessonList with no
        // extras.
        startActivity(intent);
    }
}
