/*
 * Shows a fixed list of ten book cards, each with a circular cover image and a caption. Tapping
 * books 1 to 6 opens Books for a result, passing that book's XML dataset name; taps on books 7 to
 * 10 do nothing. When Books returns RESULT_OK with a non-empty "scanResult", the code is kept in
 * ScanedCode and AutoCourse is started with it. onCreate inflates the layout and colors the status
 * bar. onStart fills the cards and attaches listeners each time the screen becomes visible.
 */
package tw.com.zalverel.ah;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import tw.com.zalverel.ah.Books.Books;
import tw.com.zalverel.ah.utils.ImageTrans_CircleTransform;
import tw.com.zalverel.ah.utils.utilitys;

public class ScanBook extends Activity  implements ActivityCompat.OnRequestPermissionsResultCallback {
    private ProgressDialog  progressDialog;

    private boolean scaled = false;
    private boolean isOpenning = false;

    /**
     * Ties the startActivityForResult call in Card_onClick to the check in onActivityResult, so
     * results from any other request are ignored.
     */
    private static final int SCANBOOKS_REQUEST_CODE = 91;

    /**
     * onStart returns at once while this is non-null, skipping all card setup.
     */
    private String bookjsonResult;
    /**
     * Holds the last non-empty scan result handed back by Books; it starts empty.
     */
    public String ScanedCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist);
        setStatusBar();
    }


    /**
     * The color is applied only on API 21 and above, since setStatusBarColor exists from Lollipop;
     * older devices keep the default bar.
     */
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 自訂狀態列的新版 UI
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 改變狀態列的背景顏色
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.cht2014_actionbarBG));
        }

    }

    /**
     * Lets callers assign the result straight to any View subtype without a cast. A wrong type
     * fails with ClassCastException at the caller's assignment, and an unknown id yields null.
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
        // onStart also runs when returning from Books, so the cards are refilled and listeners
        // reattached each time unless this field is set.
        if (this.bookjsonResult != null) return;
        // The scaled flag makes setStaticTextSize run once per activity instance, even though
        // onStart repeats.
        if (!scaled) {
            LinearLayout CoursesLayout = getView(R.id.CoursesLayout);
            utilitys.getInstance().setStaticTextSize(CoursesLayout);
            scaled = true;
        }
        setTitle("Scan Book");
        initialValues();
        setOnclick();
    }

    /**
     * Each of the ten image/caption pairs is filled the same way: a local drawable is loaded
     * through Picasso with a circular transform, and the caption is set from Html.fromHtml. Books
     * 7 to 10 use the *_invisible drawables, matching Card_onClick, which ignores their taps.
     */
    private void initialValues() {
        TextView t1 = getView(R.id.tvBook1);
        ImageView iv1 = getView(R.id.ivBook1);

        TextView t2 = getView(R.id.tvBook2);
        ImageView iv2 = getView(R.id.ivBook2);

        TextView t3 = getView(R.id.tvBook3);
        ImageView iv3 = getView(R.id.ivBook3);

        TextView t4 = getView(R.id.tvBook4);
        ImageView iv4 = getView(R.id.ivBook4);

        TextView t5 = getView(R.id.tvBook5);
        ImageView iv5 = getView(R.id.ivBook5);

        TextView t6 = getView(R.id.tvBook6);
        ImageView iv6 = getView(R.id.ivBook6);

        TextView t7 = getView(R.id.tvBook7);
        ImageView iv7 = getView(R.id.ivBook7);

        TextView t8 = getView(R.id.tvBook8);
        ImageView iv8 = getView(R.id.ivBook8);


        TextView t9 = getView(R.id.tvBook9);
        ImageView iv9 = getView(R.id.ivBook9);

        TextView t10 = getView(R.id.tvBook10);
        ImageView iv10 = getView(R.id.ivBook10);

        Picasso.with(ScanBook.this).load(R.drawable.book1).transform(new ImageTrans_CircleTransform()).into(iv1);
        t1.setText(Html.fromHtml("Meizhou Chinese Book 1"));
        Picasso.with(ScanBook.this).load(R.drawable.book2).transform(new ImageTrans_CircleTransform()).into(iv2);
        t2.setText(Html.fromHtml("Meizhou Chinese Book 2"));
        Picasso.with(ScanBook.this).load(R.drawable.book3).transform(new ImageTrans_CircleTransform()).into(iv3);
        t3.setText(Html.fromHtml("Meizhou Chinese Book 3"));
        Picasso.with(ScanBook.this).load(R.drawable.book4).transform(new ImageTrans_CircleTransform()).into(iv4);
        t4.setText(Html.fromHtml("Meizhou Chinese Book 4"));
        Picasso.with(ScanBook.this).load(R.drawable.book5).transform(new ImageTrans_CircleTransform()).into(iv5);
        t5.setText(Html.fromHtml("Meizhou Chinese Book 5"));
        Picasso.with(ScanBook.this).load(R.drawable.book6).transform(new ImageTrans_CircleTransform()).into(iv6);
        t6.setText(Html.fromHtml("Meizhou Chinese Book 6"));
        Picasso.with(ScanBook.this).load(R.drawable.book7_invisible).transform(new ImageTrans_CircleTransform()).into(iv7);
        t7.setText(Html.fromHtml("Meizhou Chinese Book 7"));
        Picasso.with(ScanBook.this).load(R.drawable.book8_invisible).transform(new ImageTrans_CircleTransform()).into(iv8);
        t8.setText(Html.fromHtml("Meizhou Chinese Book 8"));
        Picasso.with(ScanBook.this).load(R.drawable.book9_invisible).transform(new ImageTrans_CircleTransform()).into(iv9);
        t9.setText(Html.fromHtml("Meizhou Chinese Book 9"));
        Picasso.with(ScanBook.this).load(R.drawable.book10_invisible).transform(new ImageTrans_CircleTransform()).into(iv10);
        t10.setText(Html.fromHtml("Meizhou Chinese Book 10"));
        // The container is made visible only after every card has been filled.
        LinearLayout CoursesLayout = getView(R.id.CoursesLayout);
        CoursesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * One listener instance serves all ten card layouts; Card_onClick tells them apart by view id.
     */
    private void setOnclick() {
        View.OnClickListener BookLayout_onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Card_onClick(view);
            }
        };
        getView(R.id.layoutBook1).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook2).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook3).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook4).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook5).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook6).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook7).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook8).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook9).setOnClickListener(BookLayout_onClick);
        getView(R.id.layoutBook10).setOnClickListener(BookLayout_onClick);

    }

    /**
     * Maps the tapped card's id to a dataset file name, falling back to "AH_B1.xml" if no case
     * matches. For example, tapping layoutBook3 sends "AH_B3.xml" under the "ScanDataset" extra.
     */
    public void Card_onClick(View clickedCard) {
        Log.d("Card_onClick", "clicked ");
        Intent intent = new Intent(this, Books.class);
        String nextDataset = "AH_B1.xml";
        switch (clickedCard.getId()) {
            case R.id.layoutBook1:
                nextDataset = "AH_B1.xml";
                break;
            case R.id.layoutBook2:
                nextDataset = "AH_B2.xml";
                break;
            case R.id.layoutBook3:
                nextDataset = "AH_B3.xml";
                break;
            case R.id.layoutBook4:
                nextDataset = "AH_B4.xml";
                break;
            case R.id.layoutBook5:
                nextDataset = "AH_B5.xml";
                break;
            case R.id.layoutBook6:
                nextDataset = "AH_B6.xml";
                break;
            // Books 7 to 10 return before any intent is started, so a tap on them has no effect.
            case R.id.layoutBook7:
                return;
            case R.id.layoutBook8:
                return;
            case R.id.layoutBook9:
                return;
            case R.id.layoutBook10:
                return;

        }
        intent.putExtra("ScanDataset", nextDataset);
        // Books is started for a result so that its scan comes back through onActivityResult.
        startActivityForResult(intent, SCANBOOKS_REQUEST_CODE);
        // The fade animation is applied to the transition just started, so this call must come
        // after startActivityForResult.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == SCANBOOKS_REQUEST_CODE && resultCode == RESULT_OK) {

            String result = intent.getStringExtra("scanResult");
            Log.d("AAA", "Main scanresult:" + result);
            if (!TextUtils.isEmpty(result)) {
                ScanedCode = result;
                // AutoCourse is started normally, not for a result, and receives the code under
                // "ScanedCode".
                Intent intent2 = new Intent(this, AutoCourse.class);
                intent2.putExtra("ScanedCode", ScanedCode);
			    this.startActivity(intent2);
            }
        }
    }

}
