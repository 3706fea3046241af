/*
 * Unit checks, run under Robolectric through AppTestBase, of the helpers the screens rely on: a
 * SAX feed handler, EditText validators, the SQLite schema helper with its upgrade path, and the
 * multipart entity that reports upload progress. Each test builds its own input, drives the helper
 * directly and asserts on what comes out. The upgrade test also reads the upgraded rows back
 * through BytesUser. Two private helpers at the end map a kind name to a validator and list a
 * table's columns.
 */
package tw.com.zalverel.ah;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import tw.com.zalverel.ah.utils.BytesUser;
import tw.com.zalverel.ah.utils.DBHelper;
import tw.com.zalverel.ah.utils.DataHandler;
import tw.com.zalverel.ah.utils.HttpPostMultipartEntity;
import tw.com.zalverel.ah.utils.HttpPostProgressHandler;
import tw.com.zalverel.ah.utils.Validation;
import tw.com.zalverel.ah.utils.rssData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parts offered to callers (DataHandler, Validation, DBHelper, HttpPostMultipartEntity) and their rules. */
public class PartsTest extends AppTestBase {
    /**
     * Robolectric's application, used as the Context for views, the database helper and BytesUser
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** DataHandler: each item's title, link and date; channel fields and other tags left out; split text joined. */
    @Test
    public void rssItemsParsed() throws Exception {
        // The feed holds the cases the handler must cope with: a channel title and link outside
        // any item, an entity-escaped ampersand, a description tag to drop, a CDATA title with
        // angle brackets, an item with no pubDate, and line breaks between tags.
        String feed = "<?xml version='1.0' encoding='UTF-8'?><rss version='2.0'><channel>"
                + "<title>AH news</title><link>http://localhost/</link>\n"
                + "<item>\n <title>Lesson 1 &amp; 2 open</title>\n <link>http://localhost/l1</link>\n"
                + " <description>ignored</description>\n <pubDate>Mon, 02 Mar 2026 08:00:00 GMT</pubDate>\n</item>\n"
                + "<item><title><![CDATA[學習<新>課程]]></title><link>http://localhost/l2</link></item>"
                + "<lastBuildDate>Tue, 03 Mar 2026</lastBuildDate></channel></rss>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill localName as well as qName in the handler's
        // element callbacks.
        factory.setNamespaceAware(true);
        DataHandler handler = new DataHandler();
        factory.newSAXParser().parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), handler);

        // Only the two item elements produce entries; the channel's title, link and lastBuildDate
        // do not.
        List<rssData> items = handler.getrssDatas();
        assertEquals(2, items.size());
        assertEquals("Lesson 1 & 2 open", items.get(0).title);
        assertEquals("http://localhost/l1", items.get(0).link);
        assertEquals("Mon, 02 Mar 2026 08:00:00 GMT", items.get(0).pubDate);
        // CDATA text arrives as written, angle brackets included.
        assertEquals("學習<新>課程", items.get(1).title);
        assertEquals("http://localhost/l2", items.get(1).link);
        // A missing pubDate leaves an empty string, not null.
        assertEquals("", items.get(1).pubDate);
    }

    /** Validation: required, e-mail, phone, ID and Chinese-name checks set (and clear) their error texts. */
    @Test
    public void validationSetsErrorTexts() {
        // One field is reused for every case, so each check must both set and clear its error; a
        // stale error from an earlier case would fail the null assertions.
        EditText field = new EditText(app);
        field.setText("   ");
        // Text made only of spaces counts as empty for hasText.
        assertFalse(Validation.hasText(field));
        assertEquals("必填欄位", field.getError().toString());
        // With required true, an empty field fails the e-mail check with the required-field text
        // rather than a format error.
        assertFalse(Validation.isEmailAddress(field, true));
        assertEquals("必填欄位", field.getError().toString());

        // The padded address passes, so surrounding spaces do not count against the format.
        field.setText(" amy.chen@example.com.tw ");
        assertTrue(Validation.isEmailAddress(field, true));
        assertNull(field.getError());
        // Each row is a value, a validator kind and the expected error text, where null means the
        // value must pass. For example, 0223456789 fails phone1 and so does the nine-digit
        // 091234567, while 0912345678 passes; phone2 accepts 0223456789 and rejects 2234567890.
        Object[][] cases = {
                {"amy@example", "email", "E-mail格式錯誤"}, {"amy@@example.com", "email", "E-mail格式錯誤"},
                {"0912345678", "phone1", null}, {"0223456789", "phone1", "請輸入行動電話號碼(09********)"},
                {"091234567", "phone1", "請輸入行動電話號碼(09********)"},
                {"022345678", "phone2", null}, {"0223456789", "phone2", null}, {"2234567890", "phone2", "請輸入正確的電話號碼"},
                {"A123456789", "id", null}, {"1234567890", "id", "請輸入正確的身分證字號"}, {"AB23456789", "id", "請輸入正確的身分證字號"},
                {"王小明", "name", null}, {"王 明", "name", "需填寫中文姓名"}, {"Amy", "name", "需填寫中文姓名"}};
        for (Object[] c : cases) for (boolean required : new boolean[]{true, false}) {   // a typed value is checked, required or not
            field.setText((String) c[0]);
            boolean ok = check(field, (String) c[1], required);
            // The message names value and kind, so a failing row can be found; the result must be
            // true exactly when no error text is expected.
            assertEquals(c[0] + " " + c[1], c[2] == null, ok);
            // After a pass getError is null, so the expected null and the read-back null compare
            // equal.
            assertEquals(c[0] + " " + c[1], c[2], field.getError() == null ? null : field.getError().toString());
        }
        // an empty field that is not required passes and keeps no error
        field.setText("");
        // An empty phone1 field passes when not required, unlike the nine-digit value above.
        assertTrue(Validation.isPhoneNumber1(field, false));
        assertNull(field.getError());
    }

    /** DBHelper: a new install gets the version 3 schema, with the app's version in Config. */
    @Test
    public void databaseCreatedAtVersion3() {
        // Opening the database on a fresh install creates it at version 3.
        SQLiteDatabase db = DBHelper.getInstance(app).getReadableDatabase();
        assertEquals(3, db.getVersion());
        // containsAll rather than equality, so extra columns in the schema do not break the check.
        assertTrue(columns(db, "Profile").containsAll(List.of("email", "name", "pw", "AuthToken", "regid", "iscancel", "isPro")));
        assertTrue(columns(db, "FlashCard").containsAll(List.of("eng", "mean_cht", "vocLevel", "isStandard")));
        assertTrue(columns(db, "PushInfo").contains("MSGkey"));
        assertTrue(columns(db, "cminfo").contains("cmid"));
        // The sysver row is written when the database is created.
        try (Cursor c = db.rawQuery("SELECT cvalue1 FROM Config WHERE ckey='sysver'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1.0", c.getString(0));
        }
        db.close();
    }

    /** DBHelper rule: files of versions 1 and 2 are upgraded step by step to 3, keeping their rows. */
    @Test
    public void databaseUpgradedFromVersions1And2() {
        // One round per old version: version 1 has Profile without isPro and version 2 has it, and
        // both must reach version 3.
        for (int version = 1; version <= 2; version++) {
            // Deleting first makes each round start from a file built only by the statements
            // below.
            app.deleteDatabase("FEADB.db");
            File file = app.getDatabasePath("FEADB.db");
            // openOrCreateDatabase fails when the databases folder does not exist yet.
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE Config (ckey TEXT PRIMARY KEY, cvalue1 TEXT DEFAULT '', cvalue2 TEXT DEFAULT '', "
                    + "cvalue3 TEXT DEFAULT '', isenable NUMERIC, note TEXT)");
            old.execSQL("INSERT INTO Config(ckey,cvalue1,isenable) VALUES('closeTutorial','1.0','1')");
            old.execSQL("CREATE TABLE Profile (ID INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT DEFAULT '', "
                    + "name TEXT DEFAULT '', userid TEXT DEFAULT '', isFBLogin NUMERIC DEFAULT 0, isGoogleLogin NUMERIC DEFAULT 0, "
                    + "pw TEXT DEFAULT '', AuthCode TEXT DEFAULT '', SchoolName TEXT DEFAULT '', ClassID TEXT DEFAULT '', "
                    + "AuthToken TEXT DEFAULT '', AuthTokenExp INTEGER DEFAULT 0, thirdpartyToken TEXT DEFAULT '', "
                    + "picture TEXT DEFAULT '', regid TEXT DEFAULT '', logindatetime INTEGER DEFAULT 0, iscancel NUMERIC DEFAULT 0"
                    + (version == 2 ? ", isPro NUMERIC DEFAULT 0)" : ")"));
            // The row's AuthToken carries the round number, so the read-back below proves this
            // round's row survived.
            old.execSQL("INSERT INTO Profile(ID,email,name,userid,pw,AuthToken,iscancel) "
                    + "VALUES(1,'amy@example.com','Amy Chen','amy@example.com','YW15MTIz','tok" + version + "',0)");
            old.execSQL("CREATE TABLE PushInfo (MSGkey TEXT PRIMARY KEY, mode TEXT, type TEXT, content TEXT, deviceno TEXT, "
                    + "starttime TEXT, endtime TEXT, lunchtime TEXT, isread NUMERIC, iscancel NUMERIC, returnvalue TEXT, updatetime TEXT)");
            old.execSQL("CREATE TABLE cminfo (cmid TEXT PRIMARY KEY, cmtype TEXT, cmtitle TEXT, cmsummary TEXT, cmcontent TEXT, "
                    + "cmimg TEXT, cmurl TEXT, cmorder INTEGER, starttime INTEGER, endtime INTEGER, "
                    + "iscancel NUMERIC DEFAULT (0), isimgdelete NUMERIC DEFAULT (0))");
            // This FlashCard has no isStandard column; the upgrade must add it while the existing
            // row keeps its vocLevel default of 1.
            old.execSQL("CREATE TABLE FlashCard (eng TEXT, mean_cht TEXT, kk TEXT, mean TEXT, sound TEXT, sentence1 TEXT, "
                    + "sentence_cht1 TEXT, sentence_sound1 TEXT, sentence2 TEXT, sentence_cht2 TEXT, sentence_sound2 TEXT, "
                    + "lastshowtime INTEGER, isCancel NUMERIC DEFAULT (0), updatetime INTEGER, vocLevel INTEGER DEFAULT (1), "
                    + "constraint pk_FlashCard primary key (eng,mean_cht))");
            old.execSQL("INSERT INTO FlashCard(eng,mean_cht) VALUES('thanks','謝謝')");
            // setVersion writes the user_version that SQLiteOpenHelper compares with its own
            // version, so opening through DBHelper runs the upgrade from this number.
            old.setVersion(version);
            // The file is closed before DBHelper opens it.
            old.close();

            DBHelper helper = DBHelper.getInstance(app);
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals(3, db.getVersion());
            assertTrue(columns(db, "Profile").contains("isPro"));
            assertTrue(columns(db, "FlashCard").contains("isStandard"));
            try (Cursor c = db.rawQuery("SELECT isStandard, vocLevel FROM FlashCard WHERE eng='thanks'", null)) {
                assertTrue(c.moveToFirst());
                // The existing row gets 0 for the added isStandard column.
                assertEquals(0, c.getInt(0));
                assertEquals(1, c.getInt(1));
            }
            db.close();
            // Both the database and the helper are closed before the next round deletes the file.
            helper.close();

            // the signed-in member of the old version is still signed in
            BytesUser user = BytesUser.getInstance();
            // initialUser reads the upgraded Profile row. isPro comes out false both when the
            // upgrade added the column (version 1) and when version 2 already had it with default
            // 0.
            user.initialUser(app);
            assertTrue(user.hasLogin);
            assertEquals("Amy Chen", user.name);
            assertEquals("amy123", user.pw);
            assertEquals("tok" + version, user.AuthToken);
            assertFalse(user.isPro);
        }
    }

    /** HttpPostMultipartEntity: progress is the running byte total, ending at the whole body; a rewrite starts again. */
    @Test
    public void uploadProgressIsCumulative() throws Exception {
        // Collects every value passed to postStatusReport, in call order.
        List<Long> reports = new ArrayList<>();
        HttpPostProgressHandler handler = new HttpPostProgressHandler() {
            // The announced total is not checked here.
            @Override public void setPostDataSize(long total) {
            }

            @Override public void postStatusReport(long current) {
                reports.add(current);
            }
        };
        // The entity has two parts, a short text part and a 20000-byte file part, so the body goes
        // out in several writes and gives several reports.
        HttpPostMultipartEntity entity = new HttpPostMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
                StandardCharsets.UTF_8, handler);
        entity.addPart("MemberID", new StringBody("amy@example.com", ContentType.create("text/plain", StandardCharsets.UTF_8)));
        entity.addPart("file", new ByteArrayBody(new byte[20000], "sound.aac"));

        // Two rounds show that writing the same entity again restarts the count at zero instead of
        // going on from the first round's total.
        for (int round = 0; round < 2; round++) {
            reports.clear();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            entity.writeTo(body);
            assertTrue(reports.size() > 2);
            // The first report stays below 1000 bytes, far under the 20000-byte file part, so
            // reporting starts small rather than at the total.
            assertTrue(reports.get(0) < 1000);
            // Strictly increasing, since every report is a running total.
            for (int i = 1; i < reports.size(); i++) assertTrue(reports.get(i) > reports.get(i - 1));
            // The last report equals the bytes written, and getContentLength agrees with it.
            assertEquals(body.size(), (long) reports.get(reports.size() - 1));
            assertEquals(entity.getContentLength(), body.size());
        }

        // single bytes count as one each, in the same running total
        reports.clear();
        // The stream is used on its own to show how each write overload is counted.
        HttpPostMultipartEntity.HttpPostOutputStream out =
                new HttpPostMultipartEntity.HttpPostOutputStream(new ByteArrayOutputStream(), handler);
        out.write(7);
        out.write(new byte[10]);
        out.write(new byte[10], 2, 5);
        // write(int) adds 1, write(byte[]) adds the array length 10, and write(byte[],off,len)
        // adds len 5, not the array length: 1, 11, 16.
        assertEquals(List.of(1L, 11L, 16L), reports);
    }

    /**
     * Maps a row's kind to its validator; any kind not listed goes to isCHTName, which the name
     * rows rely on.
     */
    private static boolean check(EditText field, String kind, boolean required) {
        switch (kind) {
            case "email": return Validation.isEmailAddress(field, required);
            case "phone1": return Validation.isPhoneNumber1(field, required);
            case "phone2": return Validation.isPhoneNumber2(field, required);
            case "id": return Validation.isIDNumber(field, required);
            default: return Validation.isCHTName(field, required);
        }
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }
}
