package tw.com.zalverel.ah.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import tw.com.zalverel.ah.R;

/**
 * Process-wide singleton of helpers: server address and device facts, HTTP requests, dates,
 * display metrics stored by FKMain, resource lookup, text scaling and SharedPreferences strings.
 */
public class utilitys {
	private static utilitys m_Instance = new utilitys();

	private static final String TAG = "utilitys";

	// Project id used in every API path, e.g. BooksInfo/AH/
	public static String ProjectID = "AH";

	// Position in milliseconds handed to the YouTube player; CourseList and AutoCourse reset it to 0.
	public int youtubeMills = 0;

	// Every string setValuestoSP/getValuesfromSP handle lives in this one preferences file.
	private static final String PREFS_NAME = "AHConfig";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	// Display values in dp, set by FKMain.DisplayDetector. 0 means not set yet; the getters then
	// fall back to the system display metrics, so screens opened before FKMain still get sizes.
	private float density = 0;
	private float screenHeight = 0;
	private float screenWidth = 0;
	private float fontScale = 0;

	// The API base URL read last (getSysInfo 0).
	private String apiBaseUrl = "";

	public static utilitys getInstance() {
		return m_Instance;
	}

	/**
	 * 0: API base URL ending in "/" (string resource api_base_url). 10: device name.
	 * 20: Base64 of the SHA-1 of the first signing certificate, "" when none.
	 * 60: folder that holds tempfiles/, without a trailing slash. Other values give "".
	 */
	public String getSysInfo(int type, Context context) {
		try {
			switch (type) {
				case 0:
					// AutoCourse asks from a field initializer, before its context is attached: it gets the URL read before.
					if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null) return apiBaseUrl;
					String url = context.getString(R.string.api_base_url).trim();
					if (!url.endsWith("/")) url = url + "/";
					apiBaseUrl = url;
					return url;
				case 10:
					return Build.MANUFACTURER + " " + Build.MODEL;
				case 20:
					return getSignature(context);
				case 60:
					File dir = context.getExternalFilesDir(null);
					if (dir == null) dir = context.getFilesDir();
					String path = dir.getAbsolutePath();
					while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
					return path;
				default:
					return "";
			}
		} catch (Exception e) {
			Log.e(TAG, "getSysInfo " + type + " failed", e);
			return "";
		}
	}

	private String getSignature(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0 || info.signatures[0] == null) return "";
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update(info.signatures[0].toByteArray());
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "getSignature failed", e);
			return "";
		}
	}

	/**
	 * POST. headers go out as request headers (null allowed), form as an
	 * application/x-www-form-urlencoded body "k=v&k=v" joined as given (null allowed: empty body).
	 * Returns the response body, also for an error status; "" when no answer arrives.
	 */
	public String getfromURL_Post(String url, Map<String, String> headers, Map<String, String> form, Context context) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "POST", headers);
			byte[] body = joinForm(form).getBytes(UTF8);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Not in streaming mode: the body is small, and streaming would turn a 401 answer into
			// an exception instead of a readable body.
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.flush();
			os.close();
			return readResponse(conn);
		} catch (Exception e) {
			Log.e(TAG, "getfromURL_Post " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * GET. params go out as request headers (MemberID, AuthToken), as in the header map of
	 * getfromURL_Post; the URL is used as given. Returns the body, "" when no answer arrives.
	 */
	public String getfromURL_Get(String url, Map<String, String> params, Context context) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, "GET", params);
			return readResponse(conn);
		} catch (Exception e) {
			Log.e(TAG, "getfromURL_Get " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Multipart POST (browser compatible): each field as a UTF-8 text part, the file as part
	 * "file" with its own name. Progress goes to handler through HttpPostMultipartEntity, which
	 * first gets the total size. Returns the body, "" on failure or when the file is missing.
	 */
	public String getfromURL_PostFiles(String url, Map<String, String> fields, Context context, String filePath, HttpPostProgressHandler handler) {
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			if (!file.isFile()) {
				Log.e(TAG, "getfromURL_PostFiles: no file " + filePath);
				return "";
			}
			HttpPostMultipartEntity entity = new HttpPostMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8, handler);
			if (fields != null) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					String value = field.getValue() == null ? "" : field.getValue();
					entity.addPart(field.getKey(), new StringBody(value, ContentType.create("text/plain", UTF8)));
				}
			}
			entity.addPart("file", new FileBody(file));

			long total = entity.getContentLength();
			if (handler != null) handler.setPostDataSize(total);

			conn = openConnection(url, "POST", null);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			if (total >= 0) {
				conn.setFixedLengthStreamingMode(total);
			} else {
				conn.setChunkedStreamingMode(8192);
			}
			OutputStream os = conn.getOutputStream();
			entity.writeTo(os);
			os.flush();
			os.close();
			return readResponse(conn);
		} catch (Exception e) {
			Log.e(TAG, "getfromURL_PostFiles " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private HttpURLConnection openConnection(String url, String method, Map<String, String> headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				conn.setRequestProperty(header.getKey(), headerValue(header.getValue()));
			}
		}
		return conn;
	}

	/**
	 * Header values must be single-line ASCII: null becomes "", and a value with other characters
	 * is Uri-encoded (values the callers already encoded are plain ASCII and pass unchanged).
	 */
	private String headerValue(String value) {
		if (value == null) return "";
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c > 0x7e) return Uri.encode(value);
		}
		return value;
	}

	private String joinForm(Map<String, String> form) {
		StringBuilder sb = new StringBuilder();
		if (form == null) return "";
		for (Map.Entry<String, String> entry : form.entrySet()) {
			if (sb.length() > 0) sb.append("&");
			sb.append(entry.getKey()).append("=").append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sb.toString();
	}

	private String readResponse(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		if (code >= 400) Log.w(TAG, conn.getURL() + " answered " + code);
		if (is == null) return "";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		is.close();
		return new String(bos.toByteArray(), UTF8);
	}

	/**
	 * True only when the text parses (json-simple) to a JSON object; arrays, null and "" are false.
	 */
	public boolean tryParseJsonObject(String json) {
		if (json == null || json.trim().length() == 0) return false;
		try {
			Object obj = new JSONParser().parse(json);
			return obj instanceof JSONObject;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean haveInternet(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			Log.e(TAG, "haveInternet failed", e);
			return false;
		}
	}

	/**
	 * Now as "yyyy-MM-dd HH:mm:ss".
	 */
	public String getDate() {
		return getDate(DATE_FORMAT);
	}

	public String getDate(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}

	/**
	 * Whole minutes from the given "yyyy-MM-dd HH:mm:ss" date (or "yyyy-MM-dd HH:mm",
	 * "yyyy-MM-dd", with "/" also accepted) to now: positive for a past date, negative for a
	 * future one. An unreadable date gives 0.
	 */
	public int DateDiff_Now(String date) {
		if (date == null) return 0;
		String value = date.trim().replace("/", "-").replace("T", " ");
		String[] formats = {DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String format : formats) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
				sdf.setLenient(false);
				Date d = sdf.parse(value);
				long minutes = (System.currentTimeMillis() - d.getTime()) / 60000L;
				if (minutes > Integer.MAX_VALUE) return Integer.MAX_VALUE;
				if (minutes < Integer.MIN_VALUE) return Integer.MIN_VALUE;
				return (int) minutes;
			} catch (ParseException e) {
				// try the next format
			}
		}
		Log.e(TAG, "DateDiff_Now: unreadable date " + date);
		return 0;
	}

	/**
	 * Decodes Base64 to a UTF-8 string; "" for null or text that is not Base64.
	 */
	public String Base64Decode(String text) {
		if (text == null) return "";
		try {
			return new String(Base64.decode(text, Base64.DEFAULT), UTF8);
		} catch (Exception e) {
			Log.e(TAG, "Base64Decode failed");
			return "";
		}
	}

	/**
	 * Kept from FKMain.DisplayDetector: density, screen height and width in dp, font scale.
	 */
	public void setVariable(float density, float screenHeight, float screenWidth, float fontScale) {
		this.density = density;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.fontScale = fontScale;
	}

	public float getDensity() {
		if (density <= 0) {
			density = systemMetrics().density;
			if (density <= 0) density = 1;
		}
		return density;
	}

	public float getScreenHeight() {
		if (screenHeight <= 0) {
			// same as DisplayDetector without an action bar: height in dp less a 24 dp status bar
			screenHeight = systemMetrics().heightPixels / getDensity() - 24;
		}
		return screenHeight;
	}

	public float getScreenWidth() {
		if (screenWidth <= 0) {
			screenWidth = systemMetrics().widthPixels / getDensity();
		}
		return screenWidth;
	}

	public float getfontScale() {
		if (fontScale <= 0) {
			fontScale = Resources.getSystem().getConfiguration().fontScale;
			if (fontScale <= 0) fontScale = 1;
		}
		return fontScale;
	}

	private DisplayMetrics systemMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * Drawable id by name (server data names such as "book1", "lesson2"); R.drawable.blank when
	 * no drawable has that name, so Picasso.load(int) never gets 0.
	 */
	public int getResId(String name) {
		if (name != null) {
			try {
				Field field = R.drawable.class.getField(name.trim());
				return field.getInt(null);
			} catch (Exception e) {
				Log.w(TAG, "getResId: no drawable " + name);
			}
		}
		return R.drawable.blank;
	}

	/**
	 * Sets the ListView tall enough for every row: the rows' measured heights plus the dividers
	 * and padding, plus extraHeight pixels.
	 */
	public void setListViewHeight(ListView listView, int extraHeight) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) return;
		int width = listView.getWidth();
		if (width <= 0) width = (int) (getScreenWidth() * getDensity());
		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int totalHeight = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		if (count > 1) totalHeight += listView.getDividerHeight() * (count - 1);
		totalHeight += listView.getPaddingTop() + listView.getPaddingBottom() + extraHeight;

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		} else {
			params.height = totalHeight;
		}
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Cancels the user's font scale on every TextView (buttons and edit texts included) under the
	 * group, as BytesMenuAdapter does: at scale 1.25 a 16sp text becomes 12.8sp. Callers keep a
	 * flag so it runs once per screen.
	 */
	public void setStaticTextSize(ViewGroup group) {
		if (group == null) return;
		float scale = getfontScale();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				TextView tv = (TextView) child;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() / scale);
			} else if (child instanceof ViewGroup) {
				setStaticTextSize((ViewGroup) child);
			}
		}
	}

	/**
	 * Reads a string from the "AHConfig" SharedPreferences; defaultValue when absent.
	 */
	public String getValuesfromSP(Context context, String key, String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	public void setValuestoSP(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}
}
