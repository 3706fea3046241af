/*
 * Runs the sign-in screen, where a Facebook login, a Google sign-in or an ID and password each end
 * with a parameter map passed to AsyncLogin, which sends it through getfromURL_Post to
 * Auth/<ProjectID>/Login/Android/ under the getSysInfo(0, ...) base. The Facebook and Google
 * routes write row id 1 of the Profile table before the request, while the ID/password route
 * writes that row only after the server answers with result 1. After a successful login a Handler
 * reloads BytesUser and opens FKMain unless checkLogin finds an active row with an empty name.
 * Separately, when BytesUser has no push token, a Firebase instance token is requested and device
 * details are posted to a profile endpoint on a background thread. The shared loginType field
 * tells handleLoginResult which route started the request now finishing.
 */
package tw.com.zalverel.ah;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.simple.JSONValue;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;
import tw.com.zalverel.ah.utils.utilitys;

/**
 * The activity is also the OnConnectionFailedListener passed to enableAutoManage when the Google
 * client is built.
 */
@SuppressLint("ValidFragment")
public class SSOLogin extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{

	/**
	 * Lets setStaticTextSize run once per instance even though onStart runs each time the screen
	 * becomes visible.
	 */
	private boolean scaled = false;
	/**
	 * Set by openDB and closed by closeDB; every database use below brackets its work with that
	 * pair.
	 */
	private DBHelper DH = null;
	/**
	 * A new dialog is built in each AsyncLogin.onPreExecute and dismissed on every exit path of
	 * handleLoginResult.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Receives each token from RegGCM's callback; it reaches BytesUser only when it is non-empty.
	 */
	private String regId = "";
	private boolean startbymain = false;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Passed to startActivityForResult for the Google intent and matched again in
	 * onActivityResult.
	 */
	private int RC_SIGN_IN = 116;

	private CallbackManager callbackManager;
	/**
	 * onActivityResult overwrites this with the Facebook SDK's login request code before any
	 * comparison, so the initial value is never compared.
	 */
	private int FB_SIGN_IN = 64206;

	/**
	 * Holds "idpw", "facebook" or "google", set just before each AsyncLogin starts and read when
	 * that request completes.
	 */
	private String loginType;

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity and
	 * handleMessage runs there; the message content is ignored.
	 */
	private final Handler doneLoginCallback = new Handler() {
		public void handleMessage(Message msg) {
			try {
				BytesUser.getInstance().initialUser(SSOLogin.this);
				// A false result keeps the user on this screen without any message.
				if(!checkLogin())
					return;
				Intent intent = new Intent(SSOLogin.this, FKMain.class);
				startActivity(intent);
				finish();
				// Applied after finish so the switch to FKMain uses the fade animations.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Casts findViewById to whatever type the caller assigns it to, so a mismatched type fails
	 * with ClassCastException at that assignment.
	 */
	public final <E extends View> E getView(int id) {
		return (E) findViewById(id);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Re-read on every result, so the comparison below always uses the SDK's current login
		// request code.
		FB_SIGN_IN = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

		// Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A cancelled or failed Google sign-in reaches the handler with isSuccess false, and
			// nothing further happens.
			handleGoogleSignInResult(result);
		} else if(requestCode == FB_SIGN_IN) {
			// Forwarding lets the callback registered on the LoginButton in SetOnclick fire.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ssologin);

		Log.d("SSOLogin", "onCreate");

		// Must exist before onStart calls SetOnclick to register the LoginButton callback, and
		// before any result is forwarded.
		callbackManager = CallbackManager.Factory.create();

		// Lifts the StrictMode thread checks, so disk or network work done on this thread is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	@Override public void onStart() {
		super.onStart();

		setTitle(R.string.app_name);
		// Reloaded on every onStart; the regId test below depends on it.
		BytesUser.getInstance().initialUser(this);

		// An empty regId means no token has been saved yet; RegGCM returns at once and the token
		// arrives later through its listener.
		if(BytesUser.getInstance().regId.equals(""))
			RegGCM();

		// Click listeners are set again on every onStart.
		SetOnclick();

		// Being offline only shows a warning, and the login buttons stay active.
		if (!utilitys.getInstance().haveInternet(this)) {
			Toast.makeText(this, "Please check internet setting.", Toast.LENGTH_LONG).show();
		}

		if (scaled == false) {
			// do scale
			LinearLayout myLayout = (LinearLayout) findViewById(R.id.mylayout);
			// Text sizing runs once here, and scaled stops it from running again on later onStart
			// calls.
			utilitys.getInstance().setStaticTextSize(myLayout);
			scaled = true;
		}
	}

	/**
	 * Wires the hidden Facebook LoginButton, two Google triggers, the ID/password login and three
	 * web pages.
	 */
	private void SetOnclick() {

		// login button
		final LoginButton fbLoginButton = (LoginButton) findViewById(R.id.btnFBLogin);
		fbLoginButton.setReadPermissions("email");

		// callback registration
		fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
		// On success, a Graph "me" request fetches the listed fields, and its completion passes
		// the JSON and the token string to saveFBUserProfile.
		fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override public void onSuccess(LoginResult loginResult) {
				final AccessToken accessToken = loginResult.getAccessToken();

				GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
					@Override public void onCompleted(JSONObject object, GraphResponse response) {
						saveFBUserProfile(object, accessToken.getToken());
					}
				});

				Bundle parameters = new Bundle();
				// Requests a 250 by 250 picture, whose URL saveFBUserProfile reads from
				// picture.data.url.
				parameters.putString("fields", "id,email,name,locale,devices,verified,picture.width(250).height(250)");
				request.setParameters(parameters);
				request.executeAsync();

			}

			@Override public void onCancel() {
			}

			@Override public void onError(FacebookException exception) {
			}
		});

		// fb login button
		LinearLayout btnfacebooksso = getView(R.id.btnFacebookSSO);
		btnfacebooksso.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi") @Override public void onClick(View v) {
				// The custom layout acts as the visible Facebook button by firing the
				// LoginButton's own click.
				fbLoginButton.callOnClick();

			}
		});

		// google login button
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com").build();

		// Both this button and btnGoogleSSO run the same logic; the GoogleApiClient is built on
		// the first click and reused afterwards.
		SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_STANDARD);
		signInButton.setScopes(gso.getScopeArray());
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mGoogleApiClient == null) {
					// enableAutoManage ties the client to this activity's lifecycle, and onDestroy
					// releases it with stopAutoManage.
					mGoogleApiClient = new GoogleApiClient.Builder(SSOLogin.this).enableAutoManage(SSOLogin.this, SSOLogin.this).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
							.build();
				}

				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				// The outcome comes back through onActivityResult under RC_SIGN_IN.
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});

		LinearLayout sso_google = getView(R.id.btnGoogleSSO);
		sso_google.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi") @Override public void onClick(View v) {
				if (mGoogleApiClient == null) {
					mGoogleApiClient = new GoogleApiClient.Builder(SSOLogin.this).enableAutoManage(SSOLogin.this, SSOLogin.this).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
							.build();
				}

				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		});

		TextView sso_login = (TextView) findViewById(R.id.btnLogin);
		sso_login.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				EditText et1 = getView(R.id.etID);
				EditText et2 = getView(R.id.etPW);

				// If either field is empty a toast appears and no request is sent.
				if (TextUtils.isEmpty(et1.getText().toString()) || TextUtils.isEmpty(et2.getText().toString())) {
					Toast.makeText(SSOLogin.this, R.string.Erroridpw, Toast.LENGTH_SHORT).show();
					return;
				}

				HashMap<String, String> urlparas = new HashMap<String, String>();
				urlparas.put("LoginType", "idpw");
				// ID and PW are URL-encoded; Pushkey is sent as it is and is empty if the token
				// has not arrived yet.
				urlparas.put("ID", Uri.encode(et1.getText().toString()));
				urlparas.put("PW", Uri.encode(et2.getText().toString()));
				urlparas.put("Pushkey", BytesUser.getInstance().regId);

				// Set before the task starts so that handleLoginResult knows to store the typed
				// credentials.
				loginType = "idpw";

				// AsyncLogin receives an array, but requestLogin reads only its first map.
				new AsyncLogin().execute(new HashMap[]{urlparas});

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden after the request has been started.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide
				// SoftInput
			}
		});

		TextView sso_signup = (TextView) findViewById(R.id.btnSignUp);
		sso_signup.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent intent = new Intent(SSOLogin.this, CourseWebView.class);
				// Opens the base URL plus functions/SignUp.aspx; the three page buttons differ
				// only in path and title.
				intent.putExtra("FragmentURL", utilitys.getInstance().getSysInfo(0, SSOLogin.this) + "functions/SignUp.aspx");
				intent.putExtra("FragmentTitle", "Create Account");
				startActivity(intent);
			}
		});

		TextView sso_termofuse = (TextView) findViewById(R.id.btnTermofuse);
		sso_termofuse.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent intent = new Intent(SSOLogin.this, CourseWebView.class);
				intent.putExtra("FragmentURL", utilitys.getInstance().getSysInfo(0, SSOLogin.this) + "functions/Termsofuse.aspx");
				intent.putExtra("FragmentTitle", "Terms of Use");
				startActivity(intent);
			}
		});

		TextView sso_privacy = (TextView) findViewById(R.id.btnPrivacy);
		sso_privacy.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				final Intent intent = new Intent(SSOLogin.this, CourseWebView.class);
				intent.putExtra("FragmentURL", utilitys.getInstance().getSysInfo(0, SSOLogin.this) + "functions/Privacy.aspx");
				intent.putExtra("FragmentTitle", "Privacy Policy");
				startActivity(intent);
			}
		});
	}

	/**
	 * Only a successful result is acted on; the status is logged in either case.
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		Log.d("SSOLogin", "handleSignInResult:" + result.getStatus().toString());
		Log.d("SSOLogin", "isSuccess:" + String.valueOf(result.isSuccess()));
		if (result.isSuccess()) {
			// Signed in successfully, show authenticated UI.
			GoogleSignInAccount acct = result.getSignInAccount();
			saveGoogleUserProfile(acct);
		}
	}

	/**
	 * Writes the Facebook profile as row id 1, then sends the login. optString yields an empty
	 * string for missing keys, so an absent email is stored and sent as empty.
	 */
	private void saveFBUserProfile(JSONObject object, String AccessToken) {
		try {
			// The token request is asynchronous, so the regId used below may still be empty.
			if (BytesUser.getInstance().regId.equals(""))
				RegGCM();

			final ContentValues values = new ContentValues();

			openDB();
			SQLiteDatabase db = DH.getWritableDatabase();
			values.put("email", object.optString("email"));
			values.put("name", object.optString("name"));
			values.put("isFBLogin", "true");
			values.put("isGoogleLogin", "false");
			values.put("userid", object.optString("id"));
			values.put("pw", "");

			try {
				// The nested lookup throws when picture or data is missing; the catch stores an
				// empty picture instead.
				values.put("picture", object.getJSONObject("picture").getJSONObject("data").optString("url"));
			} catch (Exception e) {
				Log.d("FBLogin error", e.getMessage());
				values.put("picture", "");
			}

			values.put("thirdpartyToken", AccessToken);
			values.put("AuthToken", "");
			// The auth token columns are cleared here; handleLoginResult later passes the server's
			// token to updateAuthToken.
			values.put("AuthTokenExp", 0);
			values.put("logindatetime", utilitys.getInstance().getDate());
			values.put("iscancel", false);
			values.put("id", "1");
			values.put("regId", BytesUser.getInstance().regId);

			// replace inserts the row, first deleting any row it conflicts with on a unique key,
			// so with id fixed at 1 it overwrites the previous profile when id is such a key.
			db.replace("Profile", null, values);
			db.close();
			closeDB();

			HashMap<String, String> urlparas = new HashMap<String, String>();
			urlparas.put("LoginType", "facebook");
			urlparas.put("ID", Uri.encode(object.optString("id")));
			urlparas.put("Email", Uri.encode(object.optString("email")));
			urlparas.put("Name", Uri.encode(object.optString("name")));
			urlparas.put("Token", Uri.encode(AccessToken));
			urlparas.put("Pushkey", BytesUser.getInstance().regId);

			try {
				// When the picture is missing, the Picture parameter is left out rather than sent
				// empty.
				urlparas.put("Picture", Uri.encode(object.getJSONObject("picture").getJSONObject("data").optString("url")));
			} catch (Exception e) {
				Log.d("AAA", e.getMessage());
			}

			loginType = "facebook";

			// Any exception before this point means no request is sent and no message is shown.
			new AsyncLogin().execute(new HashMap[]{urlparas});
		} catch (Exception ex) {
		}
	}

	/**
	 * Does the same as the Facebook path for Google, except that the request is built outside the
	 * try, so it is sent even if the database write fails.
	 */
	private void saveGoogleUserProfile(GoogleSignInAccount acct) {
		try {
			if (BytesUser.getInstance().regId.equals(""))
				RegGCM();

			final ContentValues values = new ContentValues();

			openDB();
			SQLiteDatabase db = DH.getWritableDatabase();

			values.put("email", acct.getEmail());
			values.put("name", acct.getDisplayName());
			values.put("isFBLogin", "false");
			values.put("isGoogleLogin", "true");
			values.put("userid", acct.getId());
			values.put("pw", "");
			// accounts without a profile photo have no photo URL
			String p = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString().replace("s96-c", "s200-c") : "";
			values.put("picture", p);
			// The ID token is present because requestIdToken was set on the sign-in options.
			values.put("thirdpartyToken", acct.getIdToken());
			values.put("AuthToken", "");
			values.put("AuthTokenExp", 0);
			values.put("logindatetime", utilitys.getInstance().getDate());
			values.put("iscancel", false);
			values.put("id", 1);
			values.put("regId", BytesUser.getInstance().regId);

			db.replace("Profile", null, values);
			db.close();
			closeDB();
		} catch (Exception e) {
			Log.d("AAA", e.getMessage());
		}

		final HashMap<String, String> urlparas_google = new HashMap<String, String>();
		urlparas_google.put("LoginType", "google");
		urlparas_google.put("id", Uri.encode(acct.getId()));
		urlparas_google.put("email", Uri.encode(acct.getEmail()));
		urlparas_google.put("name", Uri.encode(acct.getDisplayName()));
		urlparas_google.put("token", Uri.encode(acct.getIdToken()));
		urlparas_google.put("Pushkey", BytesUser.getInstance().regId);

		// The photo URL is computed again in the same way for the request.
		String p = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString().replace("s96-c", "s200-c") : "";
		urlparas_google.put("picture", Uri.encode(p));

		loginType = "google";

		new AsyncLogin().execute(new HashMap[]{urlparas_google});

	}

	/**
	 * Can run from onStart and from both third-party save paths. Each success stores the token,
	 * saves it through BytesUser, and posts the device details.
	 */
	private void RegGCM() {
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override public void onSuccess(InstanceIdResult instanceIdResult) {
				String newToken = instanceIdResult.getToken();
				Log.e("newToken", newToken);
				regId = newToken;

				if (!regId.equals("")) {
					BytesUser.getInstance().regId = regId;
					BytesUser.getInstance().saveregId();
					RegtoGCMServer();
				}

			}
		});
	}

	/**
	 * Runs on its own thread, so network calls stay off the caller; every failure is swallowed.
	 */
	private void RegtoGCMServer() {
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					String profileURL = utilitys.getInstance().getSysInfo(0, SSOLogin.this);
					// For example, the base URL followed by "profile/", ProjectID and "/Android/".
					profileURL = profileURL + "profile/" + utilitys.ProjectID + "/Android/";

					HashMap<String, String> urlparas = new HashMap<String, String>();

					try {
						urlparas.put("ID", BytesUser.getInstance().userid);
						urlparas.put("AppVersion", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
						urlparas.put("AdID", AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId());
					} catch (Exception ex) {
						// Any exception in the block above, for example from the advertising ID
						// lookup, makes AdID fall back to ANDROID_ID; AppVersion is set again
						// below in any case.
						urlparas.put("AdID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
					}

					urlparas.put("AppName", utilitys.ProjectID);
					urlparas.put("AppVersion", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
					urlparas.put("DeviceOSVersion", Build.VERSION.RELEASE);
					urlparas.put("DeviceName", utilitys.getInstance().getSysInfo(10, SSOLogin.this));
					urlparas.put("AppSign", utilitys.getInstance().getSysInfo(20, SSOLogin.this));
					urlparas.put("PushKey", BytesUser.getInstance().regId);

					// The server's response is not used.
					utilitys.getInstance().getfromURL_Post(profileURL, null, urlparas, SSOLogin.this);
				} catch (Exception ex) {
				}

			}
		}).start();
	}

	/**
	 * Returns false only when an active row (id 1, iscancel 0) exists with an empty name. No such
	 * row, or any exception, gives true; for example, a row with name "" gives false.
	 */
	private boolean checkLogin() {
		boolean b = true;
		Cursor c = null;
		SQLiteDatabase db = null;

		try {
			openDB();
			db = DH.getReadableDatabase();
			String[] cName = { "email", "name" };
			String where = "id=1 and iscancel=0";

			c = db.query("Profile", cName, where, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// Index 1 is the name column, following the order in cName.
				b = !TextUtils.isEmpty(c.getString(1));
			}
			c.close();

		} catch (Exception ex) {
		} finally {
			// Cursor, database and helper are closed on every path, including after an exception.
			if (c != null && !c.isClosed())
				c.close();

			if (db != null && db.isOpen())
				db.close();
			closeDB();
		}
		return b;
	}

	/**
	 * Raw AsyncTask: onPreExecute shows the dialog on the UI thread, doInBackground makes the
	 * request in the background, and onPostExecute hands the response text to handleLoginResult on
	 * the UI thread.
	 */
	private class AsyncLogin extends AsyncTask

	{

		protected String requestLogin(HashMap<String, String>... urlparas) {

			Log.d("AAA", "AsyncLogin");

			HashMap<String, String> inputparas = urlparas[0];

			String myurl = utilitys.getInstance().getSysInfo(0, SSOLogin.this);
			// For example, the base URL followed by "Auth/", ProjectID and "/Login/Android/".
			myurl = myurl + "Auth/" + utilitys.ProjectID + "/Login/Android/";

			return utilitys.getInstance().getfromURL_Post(myurl, null, inputparas, SSOLogin.this);
		}

		private boolean isfromAPI = false;

		@Override protected Object doInBackground(Object[] params) {
			// The cast works because every caller passes a HashMap array.
			return (requestLogin((HashMap<String, String>[]) params));
		}

		@Override protected void onPostExecute(Object o) {
			String json = (String) o;
			handleLoginResult(json);
		}

		@Override protected void onPreExecute() {
			progressDialog = new ProgressDialog(SSOLogin.this);
			progressDialog.setCancelable(false);
			// A newly built dialog is not yet showing, so this branch runs each time;
			// setContentView comes after show and swaps in the progressdialog layout.
			if (!progressDialog.isShowing()) {
				progressDialog.show();
				progressDialog.setContentView(R.layout.progressdialog);
				TextView tv1 = (TextView) progressDialog.findViewById(R.id.tvloading);
				tv1.setText("Login...");
			}
		}

		protected void handleLoginResult(String json) {
			try {
				// A response that is not JSON gives a parse-error toast, and the method stops
				// after closing the dialog.
				if (!utilitys.getInstance().tryParseJsonObject(json)) {
					Toast.makeText(SSOLogin.this, R.string.ErrorAtParsejson, Toast.LENGTH_LONG).show();
					progressDialog.dismiss();
					return;
				}

				org.json.simple.JSONObject jb = (org.json.simple.JSONObject) JSONValue.parse(json);

				// result is compared as text, so both the number 1 (a Long from json-simple) and
				// the string "1" count as success.
				if (jb.containsKey("result")&&jb.get("result").toString().equals("1")) {
					// Login success

					BytesUser.getInstance().updateAuthToken(jb.get("AuthToken").toString(), jb.get("TokenExp").toString());

					// Only the ID/password route stores its row here; the Facebook and Google
					// routes wrote theirs before the request.
					if (loginType.equals("idpw")) {

                        // Implement saving the user data into database
                        if(jb.containsKey("Username"))
                            BytesUser.getInstance().name=jb.get("Username").toString();

                        if(jb.containsKey("UserImage"))
                            BytesUser.getInstance().picture=jb.get("UserImage").toString();

						// The fields are read at completion, so anything edited during the request
						// is what gets saved.
						EditText et1 = getView(R.id.etID);
						EditText et2 = getView(R.id.etPW);

						openDB();
						SQLiteDatabase db = DH.getWritableDatabase();
						final ContentValues values = new ContentValues();

						values.put("email", et1.getText().toString());
						values.put("name", BytesUser.getInstance().name);
						values.put("isFBLogin", "false");
						values.put("isGoogleLogin", "false");
						values.put("userid", et1.getText().toString());
						// Stores the password as Base64 of its bytes without line breaks; for
						// example, "abc" becomes "YWJj".
						values.put("pw", android.util.Base64.encodeToString(et2.getText().toString().getBytes(), android.util.Base64.NO_WRAP));

						values.put("picture", BytesUser.getInstance().picture);
						values.put("thirdpartyToken", "");
						values.put("AuthToken", jb.get("AuthToken").toString());
						values.put("AuthTokenExp", jb.get("TokenExp").toString());
						values.put("logindatetime", utilitys.getInstance().getDate());
						values.put("iscancel", false);
						values.put("id", 1);
						values.put("regId", BytesUser.getInstance().regId);

						db.replace("Profile", null, values);
						db.close();
						closeDB();
					}

					// Navigation goes through the handler, so it runs after this method returns
					// and the dialog is dismissed.
					doneLoginCallback.sendEmptyMessage(0);

				} else {
					// login not success
					Toast toast = Toast.makeText(SSOLogin.this, jb.get("msg").toString(), Toast.LENGTH_SHORT);
					toast.show();
				}
				progressDialog.dismiss();
			} catch (Exception ex) {
				progressDialog.dismiss();
				Log.d("AAA", ex.toString());
			}
		}

	}

	/**
	 * Takes the shared helper instance; callers pair this with closeDB after closing their own
	 * database handle.
	 */
	private void openDB() {
		DH = DBHelper.getInstance(this);
	}

	private void closeDB() {
		if (DH != null) {
			DH.close();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();

		if (mGoogleApiClient != null) {
			mGoogleApiClient.stopAutoManage(this);
			mGoogleApiClient.disconnect();
		}
	}

	@Override public void onConnectionFailed(ConnectionResult connectionResult) {

	}

}
