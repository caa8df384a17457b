/*
 * Owns the app's SQLite cache file, which MyDbOpenHelper opens through getDatabase. On first
 * creation it builds every table and index; on a version change, onUpgrade drops or alters old
 * tables and then rebuilds the schema with createTables. The friends, linksets, links and styles
 * tables are discarded on every upgrade. Starred and excluded subreddit rows are read into memory
 * before their tables are dropped and written back once createTables has run. Depending on the old
 * version, session records are moved in from AccountManager accounts or from JSON in the default
 * preferences, or duplicate names are removed. The string constants are the table and column names
 * used in all SQL built here.
 */
package com.cysario.baconreader.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class DB {
    /**
     * Log tag for the onCreate and onUpgrade messages and for the errors caught in the migrations.
     */
    private static final String TAG = "DB";
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the file's old number on the next
     * open. The branches there compare fromVersion with thresholds up to 33.
     */
    private static final int DATABASE_VERSION = 34;
    /**
     * Not final. The value is read each time a DB instance is built, because the openHelper
     * initializer passes it to the helper constructor, so a change only affects instances created
     * afterwards.
     */
    public static String DATABASE_NAME = "cache.db";
    
    /**
     * One helper per DB instance, and SQLiteOpenHelper keeps the opened database per helper.
     */
    private MyDbOpenHelper openHelper = new MyDbOpenHelper();
    
    // Common
    static final String RECORD_ID = "_id";
    
    // Readposts
    static final String TABLE_READ_POSTS = "read_posts";
    /**
     * Read-posts rows pair an item id with a user, both as text, indexed together and by id alone.
     */
    static final String RP_ID = "id"; 
    static final String RP_USER = "user";
    
    // Friends
    static final String TABLE_FRIENDS = "friends";
    /**
     * Friend rows hold an id and a user as text, with no index.
     */
    static final String FR_ID = "id";
    static final String FR_USER = "user";
            
    // Subreddits
    static final String TABLE_SUBREDDITS = "subreddits";
    /**
     * SR_USER, SR_NAME, SR_CREATED_UTC and SR_STARRED have the same text as MR_USER, MR_NAME,
     * MR_CREATED_UTC and MR_STARRED. That is what lets createTables reuse one set of column
     * fragments for both the subreddits and multireddits tables.
     */
    static final String SR_USER = "user";
    static final String SR_NAME = "name";
    static final String SR_DISPLAY_NAME = "display_name";
    static final String SR_CREATED_UTC = "created_utc";
    static final String SR_SUBSCRIBERS = "subscribers";
    static final String SR_ID = "id";
    static final String SR_SUBSCRIBED = "subscribed";
    static final String SR_IS_PRIVATE = "is_private";
    static final String SR_MODERATED = "moderated";
    static final String SR_RULES = "community_rules";
    static final String SR_STARRED = "starred";
    static final String SR_EXCLUDED = "excluded";
    
    // Multireddits
    static final String TABLE_MULTIREDDITS = "multireddits";
    static final String MR_USER = "user";
    static final String MR_NAME = "name";
    static final String MR_CREATED_UTC = "created_utc";
    static final String MR_IS_PRIVATE = "is_private";
    /**
     * The member subreddits of a multireddit are kept together in a single text column.
     */
    static final String MR_SUBREDDITS = "subreddits";
    static final String MR_STARRED = "starred";
    
    // Styles
    static final String TABLE_STYLES = "styles";
    /**
     * At most one style row per subreddit, enforced by the unique stylesSubreddit index.
     */
    static final String ST_SUBREDDIT = "subreddit";
    static final String ST_SPOILERS = "spoilers";
    
    // Sessions
    static final String TABLE_SESSIONS = "sessions";
    /**
     * Unique through the sessionsName index, which uses SQLite's default case-sensitive
     * comparison, so names that differ only in case can both exist.
     */
    static final String SS_NAME = "name";
    static final String SS_ACCESSTOKEN = "access_token";
    static final String SS_REFRESHTOKEN = "refresh_token";
    static final String SS_EXPIRES = "expires";
    static final String SS_ISMOD = "is_mod";
    static final String SS_ISGOLD = "id_gold";
    static final String SS_USERID = "user_id";
    static final String SS_GOLDCREDDITS = "gold_creddits";
    static final String SS_CREATEDUTC = "created_utc";
    /**
     * New databases get this column from createTables, while older session tables receive it
     * through the ALTER TABLE step in onUpgrade.
     */
    static final String SS_IS_OVER18 = "is_over18";

    // Linkset
    static final String TABLE_LINKSETS = "linksets";
    /**
     * A linkset row describes one listing by id, sort, sort time, query, owner and paging cursor.
     * Link rows carry a linkset_id column that is indexed for per-listing lookups.
     */
    static final String LS_REDDITID = "reddit_id";
    static final String LS_SORT = "sort";
    static final String LS_SORTTIME = "sort_time";
    static final String LS_QUERY = "query";
    static final String LS_OWNER = "owner";
    static final String LS_AFTER = "after";
    static final String LS_EXPIRES = "created";
    
    // Link
    static final String TABLE_LINKS = "links";
    /**
     * Integer column covered by the linksLinkset index.
     */
    static final String LK_LINKSETID = "linkset_id";
    static final String LK_APPROVEDBY = "approved_by";
    static final String LK_AUTHOR = "author";
    static final String LK_AUTHORFLAIRTEXT = "author_flair_text";
    static final String LK_CREATEDUTC = "created_utc";
    static final String LK_DISTINGUISHED = "distinguished";
    static final String LK_DOMAIN = "domain";
    static final String LK_EDITED = "edited";
    static final String LK_GILDED = "gilded";
    static final String LK_HIDDEN = "hidden";
    static final String LK_ID = "id";
    static final String LK_ISSELF = "is_self";
    static final String LK_LIKES = "likes";
    static final String LK_LINKFLAIRTEXT = "link_flair_text";
    static final String LK_NAME = "name";
    static final String LK_NUMCOMMENTS = "num_comments";
    static final String LK_NUMREPORTS = "num_reports";
    static final String LK_SCORE = "score";
    static final String LK_THUMBNAIL = "thumbnail";
    static final String LK_OVER18 = "over_18";
    static final String LK_PERMALINK = "permalink";
    static final String LK_SAVED = "saved";
    static final String LK_SELFTEXT = "selftext";
    static final String LK_SELFTEXTHTML = "selftext_html";
    static final String LK_SUBREDDIT = "subreddit";
    static final String LK_SUBREDDITID = "subreddit_id";
    static final String LK_TITLE = "title";
    static final String LK_UPS = "ups";
    /**
     * Stored in a text column, not as a number.
     */
    static final String LK_UPVOTERATIO = "upvote_ratio";
    static final String LK_URL = "url";
    static final String LK_VISITED = "visited";
    static final String LK_ARCHIVED = "archived";
    static final String LK_LOCKED = "locked";
    
    /**
     * The first call opens the file and runs onCreate or onUpgrade as needed. Later calls get the
     * handle the helper keeps open.
     */
    protected SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }
    
    /**
     * Insantiates a SQLiteOpenHelper that is able to open our SQLiteDatabase.  should call 
     * .getWritableDatabase() or .getReadableDatabase() when performing SQL operations.
     */
    private static class MyDbOpenHelper extends SQLiteOpenHelper {
        
        /**
         * Uses the application object as context. The null argument selects the default cursor
         * factory.
         */
        MyDbOpenHelper() {
            super(BaconReader.getApplication(), DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        /**
         * Runs only for a file with no schema yet. A new install gets the current schema directly,
         * and none of the migrations in onUpgrade run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "onCreate " + DATABASE_VERSION);
            createTables(db);
        }
        
        /**
         * Every statement uses IF NOT EXISTS, so onUpgrade can call this on a file where some
         * tables survived, such as read posts, sessions, multireddits, and subreddits when not
         * dropped. Those keep their rows and columns, and only missing tables and indexes are
         * added.
         */
        private void createTables(SQLiteDatabase db) {
            // An integer primary key makes _id an alias of SQLite's rowid, so an insert without
            // _id gets a new id.
            String idText = RECORD_ID + " integer primary key";
            String userText = SR_USER + " text";
            String nameText = SR_NAME + " text";
            String createdText = SR_CREATED_UTC + " integer";
            String subscribedText = SR_SUBSCRIBED + " integer";
            String moderatedText = SR_MODERATED + " integer";
            String starredText = SR_STARRED + " integer";
            String excludedText = SR_EXCLUDED + " integer";
            
            // friends
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FRIENDS + " (" + idText + 
                    ", " + FR_ID + " text" +
                    ", " + FR_USER + " text" + ")");
            
            // read posts
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_READ_POSTS + " (" + idText + 
                    ", " + RP_ID + " text" +
                    ", " + RP_USER + " text" + ")");
            
            // Serves lookups by id and user together. The readId index below serves lookups by id
            // alone.
            db.execSQL("CREATE INDEX IF NOT EXISTS readPostsIdUser ON " + 
                    TABLE_READ_POSTS + " (" + RP_ID +", " + RP_USER + ")");
            
            db.execSQL("CREATE INDEX IF NOT EXISTS readId ON " +
                    TABLE_READ_POSTS + " (" + RP_ID + ")");
            
            // subreddits
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SUBREDDITS + " (" + 
                    idText + " autoincrement"  +
                    ", " + userText +
                    ", " + nameText +
                    ", " + SR_DISPLAY_NAME + " text" +
                    ", " + createdText +
                    ", " + SR_SUBSCRIBERS + " integer" +
                    ", " + starredText+
                    ", " + excludedText +
                    ", " + subscribedText +
                    ", " + moderatedText +
                    ", " + SR_RULES + " text" +
                    " )");
            
            // Serves queries by user combined with display name, or, in the next index, with the
            // subscribed flag.
            db.execSQL("CREATE INDEX IF NOT EXISTS subredditsUserDisplayName ON " +
                    TABLE_SUBREDDITS + " (" + SR_USER + ", " + SR_DISPLAY_NAME + ")");
            
            db.execSQL("CREATE INDEX IF NOT EXISTS subredditsUserSubscribed ON " +
                    TABLE_SUBREDDITS + " (" + SR_USER + ", " + SR_SUBSCRIBED + ")");
            
            // multireddits
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MULTIREDDITS + " (" + 
                    idText + " autoincrement"  +
                    ", " + userText +
                    ", " + nameText +
                    ", " + createdText +
                    ", " + MR_IS_PRIVATE + " integer" +
                    ", " + MR_SUBREDDITS + " text" +
                    ", " + starredText + 
                    ")");
            
            db.execSQL("CREATE INDEX IF NOT EXISTS multiredditsUser ON " +
                    TABLE_MULTIREDDITS + " (" + MR_USER + ")");
            
            // subreddit styles
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STYLES + " (" + 
                    idText +
                    ", " + ST_SUBREDDIT + " text" +
                    ", " + ST_SPOILERS + " text" +
                    ")");
            
            // UNIQUE means a second plain insert for the same subreddit fails.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS stylesSubreddit ON " +
                    TABLE_STYLES + " (" + ST_SUBREDDIT + ")");
            
            
            // accounts / sessions
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SESSIONS + " (" + idText +
                    ", " + SS_NAME + " text" +
                    ", " + SS_ACCESSTOKEN + " text" +
                    ", " + SS_REFRESHTOKEN + " text" +
                    ", " + SS_EXPIRES + " integer" +
                    ", " + SS_USERID + " text" +
                    ", " + SS_CREATEDUTC + " integer" +
                    ", " + SS_ISMOD + " integer" +
                    ", " + SS_ISGOLD + " integer" +
                    ", " + SS_GOLDCREDDITS + " integer" +
                    ", " + SS_IS_OVER18 + " integer" +
                    ")");
            
            // One session per exact name. A plain insert with an existing name violates this
            // index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS sessionsName ON " + 
                    TABLE_SESSIONS + " (" + SS_NAME + ")");
                    
            // linksets
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LINKSETS + " (" + idText +
                    ", " + LS_REDDITID + " text" +
                    ", " + LS_SORT + " text" +
                    ", " + LS_SORTTIME + " text" +
                    ", " + LS_QUERY + " text" +
                    ", " + LS_OWNER + " text" +
                    ", " + LS_AFTER + " text" +
                    ", " + LS_EXPIRES + " integer" +
                    ")");
            
            // links
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LINKS + " (" + idText +
                    ", " + LK_LINKSETID + " integer" +
                    ", " + LK_ID + " text" +
                    ", " + LK_NAME + " text" +
                    ", " + LK_CREATEDUTC + " integer" +
                    ", " + LK_UPS + " integer" +
                    ", " + LK_LIKES + " integer" +
                    ", " + LK_APPROVEDBY + " text" +
                    ", " + LK_AUTHOR + " text" +
                    ", " + LK_AUTHORFLAIRTEXT + " text" +
                    ", " + LK_DISTINGUISHED + " text" +
                    ", " + LK_DOMAIN + " text" +
                    ", " + LK_EDITED + " text" +
                    ", " + LK_GILDED + " text" +
                    ", " + LK_HIDDEN + " integer" +
                    ", " + LK_ISSELF + " integer" +
                    ", " + LK_LINKFLAIRTEXT + " text" +
                    ", " + LK_NUMCOMMENTS + " integer" +
                    ", " + LK_NUMREPORTS + " integer" +
                    ", " + LK_OVER18 + " integer" +
                    ", " + LK_PERMALINK + " text" +
                    ", " + LK_SAVED + " integer" +
                    ", " + LK_SCORE + " integer" +
                    ", " + LK_SELFTEXT + " text" +
                    ", " + LK_SELFTEXTHTML + " text" +
                    ", " + LK_SUBREDDIT + " text" +
                    ", " + LK_SUBREDDITID + " text" +
                    ", " + LK_THUMBNAIL + " text" +
                    ", " + LK_TITLE + " text" +
                    ", " + LK_UPVOTERATIO + " text" +
                    ", " + LK_URL + " text" +
                    ", " + LK_VISITED + " integer" +
                    ", " + LK_ARCHIVED + " integer" +
                    ", " + LK_LOCKED + " integer" +
                    ")");
            
            // Lets links be fetched per linkset without scanning the table.
            db.execSQL("CREATE INDEX IF NOT EXISTS linksLinkset ON " +
                    TABLE_LINKS + " (" + LK_LINKSETID + ")");
        }
        
        /**
         * Order matters here: data that must survive is read before its table is dropped, all
         * drops and the sessions ALTER happen before createTables, and writes into new tables come
         * after it. Example from version 25: the four cache tables are dropped, starred and
         * excluded subreddits are saved and their table dropped, links are dropped, is_over18 is
         * added to sessions, the schema is rebuilt and the saved subreddits are inserted again. No
         * session step runs, because 25 is neither below 25 nor equal to 28.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
            Log.i(TAG, "onUpgrade " + fromVersion + " to " + toVersion);
            
            // SHORTCIRCUIT (always clearing temp tbl)
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRIENDS);
            // These tables are dropped whatever fromVersion is and come back empty from
            // createTables.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINKSETS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINKS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STYLES);
            
            // SHORTCIRCUIT (subreddits version update)
            HashMap<String, List<DbReddit>> subredditsV30 = null;
            // Subreddit rows are saved in memory before the drop below and put back by
            // putSubreddits_v30 after createTables. A null result, meaning the read failed, skips
            // that restore.
            if (fromVersion < 30) {
                if (fromVersion < 30) subredditsV30 = fetchExcluded_v30(db);
                // Files below 21 keep their subreddits table at this point, because the version 21
                // block below reads its own data from it and then drops it.
                if (fromVersion >= 21) db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBREDDITS);
            }

            // SHORTCIRCUIT (version 5 update)
            if (fromVersion < 5)
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_READ_POSTS);
            
            // SHORTCIRCUIT (version 23 update)
            if (fromVersion < 23) {
                // Removes tables and indexes that createTables no longer builds.
                db.execSQL("DROP INDEX IF EXISTS accountName");
                db.execSQL("DROP TABLE IF EXISTS accounts");
                db.execSQL("DROP INDEX IF EXISTS postsId");
                db.execSQL("DROP INDEX IF EXISTS postsHid");
                db.execSQL("DROP INDEX IF EXISTS postsHid18");
                db.execSQL("DROP INDEX IF EXISTS postsIdData");
                db.execSQL("DROP INDEX IF EXISTS visitedPostsIdUser");
                db.execSQL("DROP INDEX IF EXISTS visitedId");
                db.execSQL("DROP INDEX IF EXISTS posts_ids_id_u");
                db.execSQL("DROP TABLE IF EXISTS posts");
                db.execSQL("DROP TABLE IF EXISTS posts_ids");
                db.execSQL("DROP TABLE IF EXISTS visited_posts");
            }
            
            // SHORTCUT (version 21 update)
            List<String> excluded_v20 = null;
            // Both lists stay null unless the file is from version 11 to 20. putSubreddits_v21
            // runs only when both reads returned a list.
            List<List<String>> starred_v20 = null;
            if (fromVersion < 21) {
                // Files below 11 have nothing read, but the old subreddit tables below are still
                // dropped.
                if (fromVersion >= 11) {
                    excluded_v20 = fetchExcluded_v20(db);
                    starred_v20 = fetchStarred_v20(db);
                }
                
                // These drops run after the reads above, since those reads come from the
                // starred_subreddits and subreddits tables.
                db.execSQL("DROP INDEX IF EXISTS starSubredditNameUser");
                db.execSQL("DROP TABLE IF EXISTS starred_subreddits");
                db.execSQL("DROP INDEX IF EXISTS moderatedSubredditNameUser");
                db.execSQL("DROP TABLE IF EXISTS moderated_subreddits");
                db.execSQL("DROP INDEX IF EXISTS subredditsTypeName");
                db.execSQL("DROP INDEX IF EXISTS subredditsType");
                db.execSQL("DROP INDEX IF EXISTS subredditsTypeSubscribed");
                db.execSQL("DROP INDEX IF EXISTS subredditsName");
                db.execSQL("DROP TABLE IF EXISTS subreddits");
            }
            
            if (fromVersion < 32)
                db.execSQL("DROP TABLE IF EXISTS links");

            // Must run before createTables. CREATE TABLE IF NOT EXISTS leaves an existing sessions
            // table as it is, so the new column reaches old files only here. Adding a column that
            // already exists throws, hence the version check. Files from before the sessions table
            // (accounts in preferences up to version 24) get the column from createTables.
            if (fromVersion < 33 && android.database.DatabaseUtils.longForQuery(db,
                    "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{TABLE_SESSIONS}) > 0)
                db.execSQL("ALTER TABLE " + TABLE_SESSIONS + " ADD COLUMN " + SS_IS_OVER18 + " integer");

            if (fromVersion < 33)
                db.execSQL("DROP TABLE IF EXISTS links");
            
            // 
            // FINAL DESTINATION
            //
            createTables(db);
            
            
            // MIGRATE sessions
            if (fromVersion < 21) {
                // Session steps by old version: 20 moves AccountManager accounts, 24 reads the
                // accounts JSON from preferences, 28 deletes duplicate names, and 26 or 30 leave
                // sessions alone. They run after createTables so that the sessions table exists.
                migrateSessions39to41(db);
            }
            else {
                if (fromVersion < 25)
                    migrateSessions40to41(db);
                else if (fromVersion == 28)
                    deleteDuplicateSessions(db);
            }
            
            // MIGRATE V20 subreddit starred and hidden lists
            if (excluded_v20 != null && starred_v20 != null) {
                // Runs after createTables because it inserts into the rebuilt subreddits table.
                putSubreddits_v21(db, excluded_v20, starred_v20);
            }
            
            // MIGRATE V30 subreddit starred and hidden lists
            if (subredditsV30 != null)
                putSubreddits_v30(db, subredditsV30);
        }
        
        //--- Sessions update ---\\ 
        
        /**
         * Moves the accounts held by the AccountManager into local session records and removes them 
         * from the AccountManager.
         */
        private void migrateSessions39to41(SQLiteDatabase db) {
            // Any exception ends the loop and is only logged, so the upgrade goes on with the
            // accounts moved so far.
            try {
                // 1) need to migrate account down to local record only
                AccountManager am = AccountManager.get(BaconReader.getApplication());
                Account[] accounts = am.getAccountsByType("com.cysario.baconreader");
                for (Account account: accounts) {
                    String username = account.name;
                    // Each account is removed before its session is stored. The null callback and
                    // handler mean nothing here waits for the removal to finish.
                    am.removeAccount(account, null, null);
                    
                    // store local version
                    Session session = new Session();
                    // Only the name is set, and no tokens are copied from the account.
                    session.name = username;
                    // Writes through the db handle that onUpgrade received, because the helper is
                    // still in the middle of opening the database.
                    DBManager.putSession(db, session);
                }
            }
            catch (Exception e) {
                Utils.logError(TAG, e, null);
            }
        }
        
        /**
         * Moves the accounts stored as JSON in the default preferences into local session records.  
         * The current user's record also gets the user id, gold, mod and creation values from the prefs.
         */
        private void migrateSessions40to41(SQLiteDatabase db) {
            try {
                // 1) need to migrate account down to local record only
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaconReader.getApplication());
                // Without an accounts entry, nothing is migrated.
                String value = prefs.getString("accounts", null);
                if (value == null) return;
                
                String usernameDefault = prefs.getString("username", null);
                // The expected shape is a JSON array of objects with string values under keys such
                // as name, access_token, refresh_token, expires and gold_creddits. A parse failure
                // is logged by the catch, and no session is written.
                List<Map<String, String>> accounts = JacksonMapper.parseJson(value, new TypeReference<List<Map<String, String>>>() { });
                for (Map<String, String> account: accounts) {
                    String username = account.get("name");
                    // Entries without a name are skipped, since the name is what the unique
                    // sessions index keys on.
                    if (username == null) continue;
                    
                    Session session = new Session();
                    session.name = username;
                    session.accessToken = account.get("access_token");
                    session.refreshToken = account.get("refresh_token");
                    
                    String expires = account.get("expires");
                    // Map values are strings, so numbers are parsed. A non-numeric value throws,
                    // and the catch then stops migration of the remaining accounts.
                    if (expires != null) session.expires = Long.valueOf(expires); 
                    
                    String creddits = account.get("gold_creddits");
                    if (creddits != null) session.goldCreddits = Integer.valueOf(creddits);
                    
                    // Only the account matching the stored default username gets these values,
                    // because preferences hold them under single keys for one user.
                    if (username.equals(usernameDefault)) {
                        String userId = prefs.getString("fullname", null);
                        // Strips the t2_ prefix, so t2_abc123 becomes abc123. Ids without the
                        // prefix are kept as they are.
                        if (userId != null && userId.startsWith("t2_")) userId = userId.substring(3);
                        session.userId = userId;
                        session.isGold = prefs.getBoolean("is_gold", false);
                        session.isMod = prefs.getBoolean("is_mod", false);
                        // Missing preferences give false for the flags and 0 for the creation
                        // time.
                        session.createdUtc = prefs.getLong("createdUtc", 0L);
                    }
                    
                    // store local version
                    DBManager.putSession(db, session);
                }
            }
            catch (Exception e) {
                Utils.logError(TAG, e, null);
            }
        }
        
        /**
         * Deletes every session whose name occurs more than once, ignoring case.
         */
        private void deleteDuplicateSessions(SQLiteDatabase db) {
            Cursor c = null;
            try {
                // The grouping ignores case. For example, rows Bob and bob form one group with
                // count 2, and one of the two names is returned. The delete below then removes
                // both rows, leaving no session under that name, while names that occur once are
                // untouched.
                String query = "SELECT name FROM " + TABLE_SESSIONS + " " +
                        "GROUP BY " + SS_NAME + " COLLATE NOCASE " +
                        "HAVING count(" + RECORD_ID + ") > 1";
                c = db.rawQuery(query, null);
                
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex(SS_NAME));
                        // Single quotes are doubled for the SQL literal, so O'Neil becomes
                        // 'O''Neil'. COLLATE NOCASE makes the match ignore case, just as the
                        // grouping does.
                        String where = SS_NAME + " = '" + name.replace("'", "''") + "' COLLATE NOCASE";
                        db.delete(TABLE_SESSIONS, where, null);
                    }
                    while(c.moveToNext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Utils.logError("DB", e, null);
            }
            finally {
                // Closes the cursor on the success path and the error path alike.
                if (c != null && !c.isClosed()) c.close();
            }
        }

        //--- Subreddits v21 update ---\\
        
        /**
         * Returns the excluded subreddits that need to be migrated to v21. 
         */
        private List<String> fetchExcluded_v20(SQLiteDatabase db) {
            try {
                int EXCLUDED = 6;
                // Reads the old table layout, whose rows carried a type column, and keeps only
                // rows whose type equals EXCLUDED.
                String select = "select * from subreddits where type = " + EXCLUDED;
                
                Cursor c = db.rawQuery(select, null);
                if (c == null) return null;
                
                // No matching rows gives an empty list rather than null, so the v21 restore still
                // runs. Null means the read failed.
                List<String> subreddits = new ArrayList<String>();
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex(SR_DISPLAY_NAME));
                        subreddits.add(name);
                    }
                    while(c.moveToNext());
                }
                
                c.close();
                return subreddits;
            }
            catch (Exception e) {
                Utils.logError(TAG, e, null);
            }
            return null;
        }
        
        /**
         * Returns the starred subreddits to be migrated to v21. 
         */
        private List<List<String>> fetchStarred_v20(SQLiteDatabase db) {
            try {
                String select = "select * from starred_subreddits";
                
                Cursor c = db.rawQuery(select, null);
                if (c == null) return null;
                
                List<List<String>> subreddits = new ArrayList<List<String>>();
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex("name"));
                        String user = c.getString(c.getColumnIndex("user"));
                        
                        // Each entry is a two-item list with the name at index 0 and the user at
                        // index 1, which is the layout putSubreddits_v21 reads.
                        ArrayList<String> subreddit = new ArrayList<String>();
                        subreddit.add(name);
                        subreddit.add(user);
                        subreddits.add(subreddit);
                    }
                    while(c.moveToNext());
                }
                
                c.close();
                return subreddits;
            }
            catch (Exception e) {
                Utils.logError(TAG, e, null);
            }
            return null;
        }
        
        /**
         * Writes the excluded subreddits of the current user (marking those also starred) and the 
         * remaining starred subreddits into the subreddits table.
         */
        private void putSubreddits_v21(SQLiteDatabase db, List<String> excluded, List<List<String>> starred) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaconReader.getApplication());
                // Excluded names carry no user, so they are assigned to the default username from
                // preferences. Without one, the excluded names are not written and only starred
                // rows are.
                String username = prefs.getString("username", null);
                if (username != null) {
                    for (String name : excluded) {
                        boolean isStarred = false;
                        // A matching starred pair is removed so the second loop does not insert it
                        // again. Example: with username Bob, excluded [pics] and starred [[Pics,
                        // bob], [news, bob]], the result is a row pics that is excluded and
                        // starred, then a row news for bob that is starred only.
                        for (Iterator<List<String>> it = starred.iterator(); it.hasNext(); ) {
                            List<String> subreddit = it.next();
                            String n = subreddit.get(0);
                            String u = subreddit.get(1);
                            
                            if (n.equalsIgnoreCase(name) && u.equalsIgnoreCase(username)) {
                                isStarred = true;
                                it.remove();
                                break;
                            }
                        }
                        
                        ContentValues cv = new ContentValues();
                        cv.put(SR_USER, username);
                        cv.put(SR_DISPLAY_NAME, name);
                        cv.put(SR_EXCLUDED, 1);
                        cv.put(SR_STARRED, isStarred? 1: 0);
                        db.insert(TABLE_SUBREDDITS, null, cv);
                    }
                }
                
                // The starred pairs left over keep their own user.
                for (List<String> subreddit: starred) {
                    String name = subreddit.get(0);
                    String user = subreddit.get(1);
                    
                    ContentValues cv = new ContentValues();
                    cv.put(SR_USER, user);
                    cv.put(SR_DISPLAY_NAME, name);
                    cv.put(SR_STARRED, 1);
                    db.insert(TABLE_SUBREDDITS, null, cv);
                }
            }
            catch (Exception e) {
                // A failure partway through leaves the rows already inserted in place.
                Utils.logError(TAG, e, null);
            }
        }
        
    }
    
    //--- Subreddits v30 ---\\
    
    /**
     * Returns the starred or excluded subreddits that need to be migrated to v30.
     */
    private static HashMap<String, List<DbReddit>> fetchExcluded_v30(SQLiteDatabase db) {
        try {
            // Only rows with either flag set are saved across the rebuild.
            String where = " WHERE " + SR_EXCLUDED + " = 1";
            where += " OR " + SR_STARRED + " = 1";
            String query = "SELECT * FROM " + TABLE_SUBREDDITS + where;
            Cursor c = db.rawQuery(query, null);
            if (c == null) return null;

            HashMap<String, List<DbReddit>> dbReddits = new HashMap<String, List<DbReddit>>();
            if (c.moveToFirst()) {
                do {
                    // Rows are grouped by their user value. A null user becomes a null key, which
                    // HashMap accepts.
                    String username = c.getString(c.getColumnIndex("user"));
                    if (!dbReddits.containsKey(username)) {
                        dbReddits.put(username, new ArrayList<DbReddit>());
                    }

                    // Turning the current cursor row into an entry is done by
                    // DBManager.readDbSubreddit.
                    DbReddit dbReddit = DBManager.readDbSubreddit(c);
                    dbReddits.get(username).add(dbReddit);
                } while(c.moveToNext());
            }
            c.close();
            return dbReddits;
        }
        catch (Exception e) {
            Utils.logError(TAG, e, null);
        }
        return null;
    }

    /**
     * Writes the starred and excluded subreddits, grouped by user, into the subreddits table.
     */
    private static void putSubreddits_v30(SQLiteDatabase db, HashMap<String, List<DbReddit>> data) {
        // Only the user, display name and the two flags are restored. The other subreddit columns
        // stay empty in these rows.
        for (Map.Entry<String, List<DbReddit>> entryUser : data.entrySet()) {
            String username = entryUser.getKey();
            for (DbReddit dbReddit: entryUser.getValue()) {
                // Each entry needs subreddit set. For such an entry, getTitle below returns its
                // display_name.
                int excluded = dbReddit.subreddit.excluded? 1: 0;
                int starred = dbReddit.subreddit.starred? 1: 0;
                ContentValues cv = new ContentValues();
                cv.put(SR_USER, username);
                cv.put(SR_DISPLAY_NAME, dbReddit.getTitle());
                cv.put(SR_EXCLUDED, excluded);
                cv.put(SR_STARRED, starred);
                db.insert(TABLE_SUBREDDITS, null, cv);
            }
        }
    }

}
