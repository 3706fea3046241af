/*
 * Scans with the camera until it reads a code that the chosen assets dataset lists. onCreate
 * reports a cancel first, then loads the dataset into codes and bookNo, builds the title and the
 * scanner view, and asks for camera permission if it is not yet granted. onResume and onPause
 * start and release the camera around each visible period. handleResult compares every decoded
 * text against codes; a hit ends the activity with that text, and a miss rearms the scanner.
 */
package tw.com.zalverel.ah.Books;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.zxing.Result;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scanner for one book. The extra "ScanDataset" names an assets file (AH_B1.xml .. AH_B6.xml)
 * listing the book's page codes: <dataset book="1"><code>AHB1P01</code>...</dataset>.
 * A scanned code the dataset lists is returned as extra "scanResult" with RESULT_OK; any other
 * code shows a toast and scanning goes on. Back returns RESULT_CANCELED.
 */
public class Books extends Activity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "Books";
    private static final int CAMERA_REQUEST_CODE = 92;

    private ZXingScannerView mScannerView;
    private String dataset = "AH_B1.xml";
    private String bookNo = "";
    private ArrayList<String> codes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so finishing by any path that never sets RESULT_OK still tells the caller the
        // scan was cancelled.
        setResult(RESULT_CANCELED);

        String extra = getIntent().getStringExtra("ScanDataset");
        // A missing or empty extra keeps the default AH_B1.xml.
        if (!TextUtils.isEmpty(extra)) {
            dataset = extra;
        }
        // Runs before setTitle because it fills bookNo; a dataset tag without a book attribute
        // leaves bookNo empty and the title "Scan Book".
        loadDataset(dataset);
        setTitle(TextUtils.isEmpty(bookNo) ? "Scan Book" : "Scan Book " + bookNo);

        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);

        // Only asked when not granted; onResume starts the camera either way.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Reads the <code> entries (and the book attribute) of the dataset in assets.
     */
    private void loadDataset(String fileName) {
        // Drops codes from any earlier load so only this file's codes can match.
        codes.clear();
        InputStream is = null;
        try {
            is = getAssets().open(fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("dataset".equals(parser.getName())) {
                        String book = parser.getAttributeValue(null, "book");
                        // A missing attribute keeps the previous bookNo rather than clearing it.
                        if (book != null) bookNo = book;
                    } else if ("code".equals(parser.getName())) {
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, which the next() below steps past; blank codes are skipped and the
                        // rest trimmed.
                        String code = parser.nextText();
                        if (code != null && code.trim().length() > 0) {
                            codes.add(code.trim());
                        }
                    }
                }
                event = parser.next();
            }
            Log.d(TAG, fileName + ": " + codes.size() + " codes");
        } catch (Exception e) {
            Log.e(TAG, "cannot read dataset " + fileName, e);
            Toast.makeText(this, "Cannot load " + fileName, Toast.LENGTH_SHORT).show();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on each resume before the camera starts; stopCamera in onPause
        // releases the camera whenever the screen leaves the foreground.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // A null result or text becomes "", which never matches because blank codes are not
        // stored; trimming lets " AHB1P01 " match AHB1P01, and matching is otherwise exact and
        // case-sensitive.
        String text = (rawResult == null || rawResult.getText() == null) ? "" : rawResult.getText().trim();
        Log.d(TAG, "scanned: " + text);
        if (codes.contains(text)) {
            Intent data = new Intent();
            data.putExtra("scanResult", text);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Toast.makeText(this, "This code is not in this book, please scan again", Toast.LENGTH_SHORT).show();
            // Hands the next decoded frame to handleResult again, otherwise no further code would
            // be reported.
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
