/*
 * Creates and versions the SQLite file FEADB.db with the Config, Profile, PushInfo, cminfo and
 * FlashCard tables. BytesUser shares one helper through getInstance and opens databases from it;
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below 3.
 * onCreate already builds the version-3 schema, so the upgrade steps only add the columns that
 * older files lack.
 */
package tw.com.zalverel.ah.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String _DBName = "FEADB.db";
	private static final int _DBVersion = 3;
	private static String SysVersion = "1.0";
	private static DBHelper m_Instance;
	
	private Context mcontext =null;
	
	/**
	 * Lazily creates one helper and keeps the first Context passed; later calls return it whatever
	 * Context they pass.
	 */
	public static DBHelper getInstance(Context c) {
		
		if(m_Instance ==null)
			m_Instance = new DBHelper(c);
		
		return m_Instance;
	}

	public DBHelper(Context context)
	{
		super(context, _DBName, null, _DBVersion);
		mcontext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBHelper","onCreate");
		try {
			// The app's versionName goes into the Config row 'sysver'; if the lookup fails, the
			// default "1.0" is written instead.
			SysVersion = mcontext.getPackageManager().getPackageInfo(mcontext.getPackageName(), 0 ).versionName;
		} catch (Exception E) {
		}		
		//Config
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS Config "	
			+ "("
	        + "ckey TEXT PRIMARY KEY, "
	        + "cvalue1 TEXT DEFAULT '', "
			+ "cvalue2 TEXT DEFAULT '', "
			+ "cvalue3 TEXT DEFAULT '', "
			+ "isenable NUMERIC, "
			+ "note TEXT)"
					);
		
		//System version
		db.execSQL("INSERT INTO Config("
					+ "ckey,cvalue1,isenable)"
					+ " Values('sysver','" + SysVersion
					+ "','1');");
		
		//User profile
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS Profile "	
			+ "("
	        + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + "email TEXT DEFAULT '', "
			+ "name TEXT DEFAULT '', "
			+ "userid TEXT DEFAULT '', "
			+ "isFBLogin NUMERIC DEFAULT 0, "
			+ "isGoogleLogin NUMERIC DEFAULT 0, "
			+ "pw TEXT DEFAULT '', "
			+ "AuthCode TEXT DEFAULT '', "
			+ "SchoolName TEXT DEFAULT '', "
			+ "ClassID TEXT DEFAULT '', "
			+ "AuthToken TEXT DEFAULT '', "
			+ "AuthTokenExp INTEGER DEFAULT 0, "
			+ "thirdpartyToken TEXT DEFAULT '', "
			+ "picture TEXT DEFAULT '', "
			+ "regid TEXT DEFAULT '', "
			+ "logindatetime INTEGER DEFAULT 0,"
			+ "iscancel NUMERIC DEFAULT 0,"
			+ "isPro NUMERIC DEFAULT 0)"
					);
		
		//PushInfo
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS PushInfo "	
			+ "("
	        + "MSGkey TEXT PRIMARY KEY, "
	        + "mode TEXT, "
			+ "type TEXT, "
			+ "content TEXT, "
			+ "deviceno TEXT,"
			+ "starttime TEXT, "
			+ "endtime TEXT, "
			+ "lunchtime TEXT, "
			+ "isread NUMERIC, "				
			+ "iscancel NUMERIC, "	
			+ "returnvalue TEXT, "
			+ "updatetime TEXT)"	
					);
		
		//cminfo
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS cminfo "	
			+ "("			
			+ "cmid TEXT PRIMARY KEY ,"
			+ "cmtype TEXT,"
			+ "cmtitle TEXT,"
			+ "cmsummary TEXT,"
			+ "cmcontent TEXT,"
			+ "cmimg TEXT,"
			+ "cmurl TEXT,"
			+ "cmorder INTEGER,"
			+ "starttime INTEGER,"				
			+ "endtime INTEGER,"	
			+ "iscancel NUMERIC DEFAULT (0) ,"	
			+ "isimgdelete NUMERIC DEFAULT (0) )"
					);
		
		//FlashCard
		db.execSQL(
			"CREATE TABLE IF NOT EXISTS FlashCard "	
			+ "("			
			+ "eng TEXT ,"
			+ "mean_cht TEXT ,"
			+ "kk TEXT,"
			+ "mean TEXT,"
			+ "sound TEXT,"
			+ "sentence1 TEXT,"
			+ "sentence_cht1 TEXT,"
			+ "sentence_sound1 TEXT,"
			+ "sentence2 TEXT,"
			+ "sentence_cht2 TEXT,"				
			+ "sentence_sound2 TEXT,"
			+ "lastshowtime INTEGER,"		
			+ "isCancel NUMERIC DEFAULT (0) ,"	
			+ "isStandard NUMERIC DEFAULT (0) ,"	
			+ "updatetime INTEGER,"	
			+ "vocLevel INTEGER DEFAULT (1), "	
			+ "constraint pk_FlashCard primary key (eng,mean_cht))"
					);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.d("DBHelper", "onUpgrade: " + String.valueOf(oldVersion));
		if(newVersion>oldVersion){
			int version = oldVersion;
			// Each step runs in its own transaction and applies the change for the current version
			// before advancing it; from 1 to 3 the first step adds Profile.isPro and the second
			// FlashCard.isStandard, while from 2 only the second runs.
			for (int step = oldVersion; step < newVersion; step++) {
				db.beginTransaction();
				boolean isSuccess = true;
				switch (version){
					case 1:
						db.execSQL("ALTER TABLE Profile "
								+ "ADD COLUMN isPro NUMERIC DEFAULT 0");
						version++;
						break;
					case 2:
						db.execSQL("ALTER TABLE FlashCard "
								+ "ADD COLUMN isStandard NUMERIC DEFAULT 0");
						version++;
						break;
					// An unknown version ends the transaction without marking it successful, so
					// that step rolls back and version stays as it was for the remaining steps.
					default:
						isSuccess = false;
						break;
				}
				if (isSuccess)
					db.setTransactionSuccessful();
				
				db.endTransaction();
				
				Log.d("DB", "upgrade success. "+String.valueOf(version));
			}
		}else{
			onCreate(db);
		}
	}
	
	/**
	 * The empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so a file
	 * with a higher version keeps its tables as they are.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
