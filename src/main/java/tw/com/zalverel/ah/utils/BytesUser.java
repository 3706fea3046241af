/*
 * Keeps the signed-in user's profile in public fields of one shared instance and mirrors them to
 * row ID 1 of the Profile table. initialUser must run first: it stores the Context that every
 * later database call uses, then loads the row. The other methods reset fields or write single
 * columns or groups of them back; each write fetches the shared DBHelper, updates the row and
 * closes the database again.
 */
package tw.com.zalverel.ah.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BytesUser {
	private static BytesUser m_Instance = new BytesUser();
	
	private Context thiscontext;
	public  String name = "";
	public  String email = "";
	public  String userid = "";
	public  String pw = "";
	public  String ClassSN = "";
	public  String SchoolName = "";
	public  String ClassID = "";
	public  String locale = "";
	public  String devices = "";
	public  String AuthToken = "";
	public  String AuthTokenExp = "";
	public  String Lang = "cht";
	public  String picture = "";
	public  String localpictures = "";
	public  String regId = "";
	public  boolean isFBLogin = false;
	public  boolean isGoogleLogin = false;
	public  boolean hasLogin = false;
	public  boolean isPro = false;
	private DBHelper DH = null;
	
	public static BytesUser getInstance() {
		return m_Instance;
	}
	
	public void initialUser(Context c) {
		thiscontext = c;
		try{
			openDB();
			SQLiteDatabase DB =DH.getReadableDatabase();
			
			// The cursor indices below follow this column order; the AuthCode column at index 10
			// is loaded into ClassSN.
			String[] cols	 = {"email","name","isFBLogin","userid","pw","picture","regId","isGoogleLogin","AuthToken","AuthTokenExp","AuthCode","SchoolName","ClassID","isPro"};
			Cursor cs = DB.query("Profile", cols, "ID=1", null, null, null, null);
			if (cs.getCount() > 0) {
				cs.moveToFirst();
				// ID is the primary key, so the loop runs at most once, and hasLogin becomes true
				// only when row 1 exists.
				while (!cs.isAfterLast()) {
					hasLogin = true;
					email = cs.getString(0);
					name = cs.getString(1);
					// Flags are read as text, and parseBoolean is true only for "true" in any
					// case, so the schema default 0 reads as false.
					isFBLogin = Boolean.parseBoolean(cs.getString(2));
					isGoogleLogin = Boolean.parseBoolean(cs.getString(7));
					userid = cs.getString(3);
					// The password column holds Base64 text, decoded on load.
					pw = utilitys.getInstance().Base64Decode(cs.getString(4));
					picture = cs.getString(5);
					regId = cs.getString(6);
					AuthToken = cs.getString(8);
					AuthTokenExp = cs.getString(9);
					ClassSN = cs.getString(10);
					SchoolName = cs.getString(11);
					ClassID = cs.getString(12);
					isPro = Boolean.parseBoolean(cs.getString(13));
					cs.moveToNext();
				}
			}
			cs.close();
			DB.close();
			closeDB();
		} catch (Exception e) {
			// Any failure marks the user signed out, though fields assigned before the error keep
			// their new values.
			hasLogin = false;
			Log.d("AAA","user initial error: "+e.getMessage());
		}
	}
	
	/**
	 * Resets in-memory fields only; the Profile row is unchanged, and fields such as ClassSN,
	 * SchoolName, ClassID, isPro, regId and AuthTokenExp keep their values.
	 */
	public void clearALL() {
		hasLogin = false;
		email = "";
		name = "";
		isFBLogin = false;
		isGoogleLogin = false;
		userid = "";
		pw = "";
		picture = "";
		localpictures = "";
		AuthToken  = "";
	}
	
	public void setProfileDisable() {
		openDB();
		SQLiteDatabase DB =DH.getWritableDatabase();
		ContentValues cv	= new ContentValues();

		cv.put("iscancel", true);
		
		String strWhere1 = "id=?";String[] strWhereParms1 = new String[] { "1" };
		DB.update("Profile", cv, strWhere1,strWhereParms1);
		DB.close();
		closeDB();
	}
	
	/**
	 * The fields change before the write, so a database error leaves the new token in memory;
	 * unlike saveregId, errors here reach the caller.
	 */
	public void updateAuthToken(String tokenString,String tokenExp) {
		AuthToken  = tokenString;
		AuthTokenExp = tokenExp;
		
		openDB();
		SQLiteDatabase DB =DH.getWritableDatabase();
		ContentValues cv	= new ContentValues();

		cv.put("AuthToken", AuthToken);
		cv.put("AuthTokenExp", AuthTokenExp);
		
		String strWhere1 = "id=?";String[] strWhereParms1 = new String[] { "1" };
		DB.update("Profile", cv, strWhere1,strWhereParms1);
		DB.close();
		closeDB();
	}
	
	public void saveregId() {
		try {
			openDB();
			SQLiteDatabase DB =DH.getWritableDatabase();
			ContentValues cv	= new ContentValues();

			cv.put("regId", regId);
			
			String strWhere1 = "id=?";String[] strWhereParms1 = new String[] { "1" };
			DB.update("Profile", cv, strWhere1,strWhereParms1);
			DB.close();
			closeDB();
		} catch (Exception e) {
		}
	}
	
	/**
	 * ClassSN goes to the AuthCode column, as initialUser expects, and isPro is stored as "true"
	 * or "false" so parseBoolean reads it back.
	 */
	public void saveClassSN() {
		openDB();
		SQLiteDatabase DB =DH.getWritableDatabase();
		ContentValues cv	= new ContentValues();

		cv.put("AuthCode", ClassSN);
		cv.put("SchoolName", SchoolName);
		cv.put("ClassID", ClassID);
		cv.put("isPro", String.valueOf(isPro));
		
		String strWhere1 = "id=?";String[] strWhereParms1 = new String[] { "1" };
		DB.update("Profile", cv, strWhere1,strWhereParms1);
		DB.close();
		closeDB();

	}
	
	private void openDB() {
		DH=DBHelper.getInstance(thiscontext);
	}
	
	/**
	 * Closing the shared helper closes its open database for every user of that helper.
	 */
	private void closeDB()	{
		if (DH != null)
			DH.close();
	}
}
