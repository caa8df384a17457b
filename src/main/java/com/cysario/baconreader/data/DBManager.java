/*
 * Stores and reads the app's local SQLite data: login sessions, each user's subreddits and
 * multireddits, spoiler lists per subreddit, cached pages of links ("linksets") with their link
 * rows, read-post marks and friend sets. Every method is static and gets its database from the one
 * shared helper. Most rows are scoped to the username from SessionManager. SQL is built either
 * from strings quoted by whereEq/whereEqNocase or with ? arguments. Multi-step writes run in a
 * transaction that commits only once setTransactionSuccessful is reached. Link rows point to their
 * linkset through linkset_id, so deleting a linkset removes its links first.
 */
package com.cysario.baconreader.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.cysario.baconreader.data.LinksetManager.Linkset;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Subreddit;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DBManager {

    /**
     * When true, the linkset methods log counts from linksetStats, which costs two extra COUNT
     * queries on every call.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "DBManager";

    /**
     * Selectors that updateDbSubredditFlag and updateDbMultiFlag compare with ==. They pick which
     * column to change and are not bit masks, so they cannot be combined.
     */
    public static final int FLAG_SUBSCRIBED = 1;
    public static final int FLAG_STARRED = 2;
    public static final int FLAG_EXCLUDED = 3;

    private static DB helper = new DB();

    /**
     * Wraps a row id as the single selection argument for the "_id=?" clauses used throughout.
     */
    private static String[] arg(long id) { return new String[] { String.valueOf(id) }; }

    /**
     * Chooses update or insert depending on whether whereClause matches a row, inside one
     * transaction so the check and the write happen together. The clause is raw SQL with no
     * arguments, so callers must pass values already quoted, for example with whereEq.
     */
    private static void upsert(SQLiteDatabase db, String table, String whereClause, ContentValues values) {
        db.beginTransaction();
        try {
            if (rowExists(db, table, whereClause)) db.update(table, values, whereClause, null);
            else db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True if the query returns at least one row. Any exception, such as malformed SQL, counts as
     * "no row", which makes upsert insert.
     */
    private static boolean rowExists(SQLiteDatabase db, String table, String whereClause) {
        Cursor c = null;
        try {
            String sql = "SELECT 1 FROM " + table + " WHERE " + whereClause;
            c = db.rawQuery(sql, null);
            return c.moveToFirst();
        } catch (Exception exc) {
            return false;
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
    }

    /**
     * Encodes a three-state Boolean for integer columns: null becomes -1, true becomes 1 and false
     * becomes 0. toBoolean reverses this.
     */
    private static int fromBoolean(Boolean bool) {
        if (bool == null) return -1;
        else if (bool) return 1;
        else return 0;
    }

    /**
     * Any value other than 0 or 1 decodes to null. For example, a link with likes == null is
     * stored as -1 and read back as null.
     */
    private static Boolean toBoolean(int v) {
        Boolean result = null;
        if (v == 0) result = false;
        else if (v == 1) result = true;
        return result;
    }

    /**
     * Doubles single quotes so the value stays inside its literal: name O'Neil gives name =
     * 'O''Neil'. Null becomes IS NULL because "= NULL" never matches in SQL.
     */
    private static String whereEq(String columnName, String value) {
        if (value == null) return columnName + " IS NULL";
        else return columnName + " = '" + value.replace("'", "''") + "'";
    }

    /**
     * Same as whereEq, with SQLite's NOCASE collation, which makes the comparison ignore ASCII
     * letter case.
     */
    private static String whereEqNocase(String columnName, String value) {
        if (value == null) return columnName + " IS NULL";
        else return columnName + " = '" + value.replace("'", "''") + "' COLLATE NOCASE";
    }



    // token

    public static List<Session> getSessions() {
        // Reads every stored session. It returns null only when rawQuery returns null. If reading
        // a row throws, the error is printed and the sessions read so far are returned.
        Cursor c = null;
        List<Session> result = new ArrayList<Session>();
        try {
            String sql = "SELECT * FROM sessions";
            c = helper.getDatabase().rawQuery(sql, null);
            if (c == null) return null;
            if (c.moveToFirst()) {
                do {
                    Session session = readSession(c);
                    result.add(session);
                } while (c.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    public static void putSession(Session session) {
        SQLiteDatabase db = helper.getDatabase();
        putSession(db, session);
    }

    /**
     * Sessions are keyed by name without regard to case, so "UserA" and "usera" overwrite the same
     * row.
     */
    protected static void putSession(SQLiteDatabase db, Session session) {
        String whereClause = whereEqNocase("name", session.name);
        upsert(db, "sessions", whereClause, valueSession(session));
    }

    /**
     * Deletes by name case-insensitively, matching how putSession keys rows.
     */
    public static void deleteSession(String name) {
        SQLiteDatabase db = helper.getDatabase();
        db.delete("sessions", whereEqNocase("name", name), null);
    }

    /**
     * Booleans are stored as integers and any nonzero value reads as true. The column "id_gold"
     * must stay spelled the same here and in valueSession.
     */
    protected static Session readSession(Cursor c) {
        Session session = new Session();
        session.name = c.getString(c.getColumnIndex("name"));
        session.accessToken = c.getString(c.getColumnIndex("access_token"));
        session.refreshToken = c.getString(c.getColumnIndex("refresh_token"));
        session.expires = c.getLong(c.getColumnIndex("expires"));
        session.userId = c.getString(c.getColumnIndex("user_id"));
        session.createdUtc = c.getLong(c.getColumnIndex("created_utc"));
        session.isMod = c.getInt(c.getColumnIndex("is_mod")) != 0;
        session.isGold = c.getInt(c.getColumnIndex("id_gold")) != 0;
        session.goldCreddits = c.getInt(c.getColumnIndex("gold_creddits"));
        session.isOver18 = c.getInt(c.getColumnIndex("is_over18")) != 0;
        return session;
    }

    /**
     * ContentValues stores Java booleans as 1/0, which readSession interprets as nonzero and zero.
     */
    protected static ContentValues valueSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("name", session.name);
        values.put("access_token", session.accessToken);
        values.put("refresh_token", session.refreshToken);
        values.put("expires", session.expires);
        values.put("user_id", session.userId);
        values.put("created_utc", session.createdUtc);
        values.put("is_mod", session.isMod);
        values.put("id_gold", session.isGold);
        values.put("gold_creddits", session.goldCreddits);
        values.put("is_over18", session.isOver18);
        return values;
    }



    // subreddits

    public static List<DbReddit> fetchDbReddits(boolean forSubscribed, boolean forStarred, boolean includeMultis) {
        // Builds the subreddit filter from the two flags. With both set, the clause becomes "AND
        // (subscribed = 1 OR starred = 1)". With neither set, no subreddit query runs and only
        // multis, if requested, are returned.
        String myUsername = SessionManager.getUsername();

        List<DbReddit> result = new ArrayList<DbReddit>();
        if (forSubscribed || forStarred) {
            String sql = "SELECT * FROM subreddits WHERE user = '" + myUsername + "' AND (";
            if (forSubscribed) sql += "subscribed = 1";
            if (forSubscribed && forStarred) sql += " OR ";
            if (forStarred) sql += "starred = 1";
            sql += ")";

            List<DbReddit> tmpResult = fetchDbSubreddits(sql);
            // A null list only comes from a null cursor; it is skipped so the caller still gets
            // the other rows.
            if (tmpResult != null) result.addAll(tmpResult);
        }

        if (includeMultis) {
            List<DbReddit> tmpResult = fetchMultis();
            if (tmpResult != null) result.addAll(tmpResult);
        }

        // Subreddits and multis are mixed in one list, so DbReddit.comparator decides how the two
        // kinds interleave.
        Collections.sort(result, DbReddit.comparator());
        return result;
    }

    /**
     * Returns only the current user's subreddits marked excluded, whatever their other flags.
     */
    public static List<DbReddit> fetchExcludedDbSubreddits() {
        String myUsername = SessionManager.getUsername();
        String sql = "SELECT * FROM subreddits WHERE user = '" + myUsername + "' AND excluded = 1";
        return fetchDbSubreddits(sql);
    }

    /**
     * Runs caller-built SQL and maps each row with readDbSubreddit. It returns null only for a
     * null cursor. On an exception it returns the rows read so far.
     */
    private static List<DbReddit> fetchDbSubreddits(String sql) {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        List<DbReddit> result = new ArrayList<DbReddit>();
        try {
            c = db.rawQuery(sql, null);
            if (c == null) return null;
            if (c.moveToFirst()) {
                do {
                    DbReddit reddit = readDbSubreddit(c);
                    result.add(reddit);
                } while (c.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    /**
     * Loads all multireddit rows for the current user. Errors are handled the same way as in
     * fetchDbSubreddits.
     */
    public static List<DbReddit> fetchMultis() {
        SQLiteDatabase db = helper.getDatabase();
        String myUsername = SessionManager.getUsername();
        Cursor c = null;
        List<DbReddit> result = new ArrayList<DbReddit>();
        try {
            String sql = "SELECT * FROM multireddits WHERE user = '" + myUsername + "'";
            c = db.rawQuery(sql, null);
            if (c == null) return null;
            if (c.moveToFirst()) {
                do {
                    DbReddit reddit = readDbMulti(c);
                    result.add(reddit);
                } while (c.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    /**
     * Makes local rows match the complete list of subscribed subreddits from the server. Each
     * incoming subreddit is matched case-insensitively by display name. A matched row is removed
     * from dbReddits, so after the loop that list holds only rows that are no longer subscribed.
     * Example: local rows pics (starred) and news, server list [Pics]. pics is updated with
     * subscribed=1 and keeps starred; news is deleted.
     */
    public static void putSubscribedSubreddits(List<Subreddit> subreddits) {
        SQLiteDatabase db = helper.getDatabase();
        // Read before the transaction: SessionManager writes sessions while holding its lock.
        String myUsername = SessionManager.getUsername();
        db.beginTransaction();
        try {
            String sql = "SELECT * FROM subreddits WHERE user = '" + myUsername + "'";
            // Runs on the same connection inside the open transaction, so it sees the rows this
            // transaction is about to change.
            List<DbReddit> dbReddits = fetchDbSubreddits(sql);

            for (Subreddit subreddit : subreddits) {
                ContentValues values = new ContentValues();
                values.put("user", myUsername);
                values.put("name", subreddit.name);
                values.put("display_name", subreddit.display_name);
                values.put("created_utc", subreddit.created_utc);
                values.put("subscribers", subreddit.subscribers);
                // starred and excluded are left out of the values, so an update keeps the flags
                // the user already set on an existing row.
                values.put("subscribed", 1);
                values.put("moderated", subreddit.user_is_moderator);

                DbReddit dbReddit = null;
                Iterator<DbReddit> it = dbReddits.iterator();
                while (it.hasNext()) {
                    DbReddit r = it.next();
                    // If the incoming list repeats a display name, the second occurrence finds no
                    // match, because the first removed it, and inserts another row.
                    if (r.subreddit.display_name.equalsIgnoreCase(subreddit.display_name)) {
                        it.remove();
                        dbReddit = r;
                        break;
                    }
                }

                if (dbReddit == null) {
                    db.insert("subreddits", null, values);
                } else {
                    db.update("subreddits", values, "_id=?", arg(dbReddit.id));
                }
            }

            // Rows dropped from the subscription survive only if they are starred or excluded.
            // Those are cleared of subscribed and moderated; all others are deleted.
            for (DbReddit dbReddit : dbReddits) {
                if (dbReddit.subreddit.starred || dbReddit.subreddit.excluded) {
                    ContentValues values = new ContentValues();
                    values.put("subscribed", 0);
                    values.put("moderated", 0);
                    db.update("subreddits", values, "_id=?", arg(dbReddit.id));
                } else {
                    deleteDbReddit(dbReddit);
                }
            }
            db.setTransactionSuccessful();

        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets one flag on a subreddit row, creating or deleting the row as needed. A stored row whose
     * display name is the "---" placeholder from readDbSubreddit is deleted instead. Example: a
     * row with subscribed=1, starred=0, excluded=0 and FLAG_SUBSCRIBED with b=false leaves all
     * flags false, so the row is deleted.
     */
    public static void updateDbSubredditFlag(DbReddit reddit, int flag, boolean b) {
        SQLiteDatabase db = helper.getDatabase();
        if ("---".equals(reddit.subreddit.display_name) && reddit.id > 0) {
            deleteDbReddit(reddit);
            return;
        }

        db.beginTransaction();
        try {
            // Looks the row up by display name rather than by reddit.id, so a caller's stale id
            // does not matter.
            DbReddit dbReddit = fetchDbSubreddit(reddit.subreddit.display_name);
            // Clearing a flag on a subreddit with no row needs no write. The return skips
            // setTransactionSuccessful, so endTransaction rolls back an empty transaction.
            if (dbReddit == null && !b) return;

            if (dbReddit != null) {
                // Works out the flags as they would be after the change, so the "no flags left"
                // check treats the new value and the stored ones together.
                boolean subscribed = flag == FLAG_SUBSCRIBED ? b : dbReddit.subreddit.subscribed;
                boolean starred = flag == FLAG_STARRED ? b : dbReddit.subreddit.starred;
                boolean excluded = flag == FLAG_EXCLUDED ? b : dbReddit.subreddit.excluded;

                if (!subscribed && !starred && !excluded) {
                    deleteDbReddit(dbReddit);
                    db.setTransactionSuccessful();
                    return;
                }
            }

            String myUsername = SessionManager.getUsername();
            ContentValues values = new ContentValues();
            // Only the chosen column goes into values, so an update leaves the other two flags
            // untouched.
            if (flag == FLAG_SUBSCRIBED) values.put("subscribed", b);
            if (flag == FLAG_STARRED) values.put("starred", b);
            if (flag == FLAG_EXCLUDED) values.put("excluded", b);

            // A new row gets metadata from the passed subreddit. Its other flags take the table
            // defaults.
            if (dbReddit == null) {
                values.put("user", myUsername);
                values.put("name", reddit.subreddit.name);
                values.put("display_name", reddit.subreddit.display_name);
                values.put("created_utc", reddit.subreddit.created_utc);
                values.put("subscribers", reddit.subreddit.subscribers);
                db.insert("subreddits", null, values);
            } else {
                db.update("subreddits", values, "_id=?", arg(dbReddit.id));
            }
            db.setTransactionSuccessful();

        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Makes local multireddits match the server list, like putSubscribedSubreddits, but matches
     * names exactly (case matters). Every leftover row is deleted regardless of its starred flag.
     * compileUpdate does not write starred, so updated rows keep it.
     */
    public static void putMultis(List<LabeledMulti> muilis) {
        SQLiteDatabase db = helper.getDatabase();
        db.beginTransaction();
        try {
            // fetchMultis runs inside this transaction on the same connection and may return null
            // only for a null cursor.
            List<DbReddit> dbReddits = fetchMultis();

            for (LabeledMulti multi : muilis) {
                ContentValues values = compileUpdate(multi.data);
                DbReddit dbReddit = null;
                Iterator<DbReddit> it = dbReddits.iterator();
                while (it.hasNext()) {
                    DbReddit r = it.next();
                    if (r.multi.name.equals(multi.data.name)) {
                        it.remove();
                        dbReddit = r;
                        break;
                    }
                }

                if (dbReddit == null) {
                    db.insert("multireddits", null, values);
                } else {
                    db.update("multireddits", values, "_id=?", arg(dbReddit.id));
                }
            }

            for (DbReddit dbReddit : dbReddits) {
                deleteDbReddit(dbReddit);
            }
            db.setTransactionSuccessful();

        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upserts one multireddit by exact name, without a transaction. A multi with null data is
     * ignored.
     */
    public static void putMulti(LabeledMulti multi) {
        if (multi.data == null) return;
        SQLiteDatabase db = helper.getDatabase();
        ContentValues values = compileUpdate(multi.data);
        DbReddit reddit = fetchDbMulti(multi.data.name);
        if (reddit == null) {
            db.insert("multireddits", null, values);
        } else {
            db.update("multireddits", values, "_id=?", arg(reddit.id));
        }
    }

    /**
     * Builds the stored row for a multireddit under the current user. Subreddit names are joined
     * with '+', so [pics, news] becomes "pics+news", which readDbMulti splits back. is_private is
     * true only when visibility equals "private", ignoring case.
     */
    private static ContentValues compileUpdate(LabeledMulti.LabeledMultiData data) {
        String myUsername = SessionManager.getUsername();
        List<String> names = new ArrayList<String>();
        for (LabeledMulti.SubredditName name : data.subreddits) {
            names.add(name.name);
        }
        ContentValues values = new ContentValues();
        values.put("user", myUsername);
        values.put("name", data.name);
        values.put("created_utc", data.created_utc);
        values.put("is_private", data.visibility.equalsIgnoreCase("private"));
        values.put("subreddits", TextUtils.join("+", names));
        return values;
    }

    /**
     * The display name is a bound argument compared with NOCASE. Only the first matching row is
     * returned, or null if none matches or the query fails.
     */
    public static DbReddit fetchDbSubreddit(String displayName) {
        SQLiteDatabase db = helper.getDatabase();
        String myUsername = SessionManager.getUsername();
        DbReddit dbReddit = null;
        Cursor c = null;
        try {
            String where = whereEqNocase("user", myUsername) + " AND display_name = ? COLLATE NOCASE";
            c = db.query("subreddits", null, where, new String[]{displayName}, null, null, null);
            if (c == null) return null;

            if (c.moveToFirst()) {
                dbReddit = readDbSubreddit(c);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return dbReddit;
    }

    /**
     * Each flag is true only when the stored integer is exactly 1. A null display name is replaced
     * with "---" so callers can compare it; updateDbSubredditFlag deletes such rows.
     */
    public static DbReddit readDbSubreddit(Cursor c) {
        DbReddit dbReddit = new DbReddit();
        dbReddit.id = c.getLong((c.getColumnIndex("_id")));
        dbReddit.subreddit = new DbReddit.DbSubreddit();
        dbReddit.subreddit.name = c.getString(c.getColumnIndex("name"));
        dbReddit.subreddit.display_name = c.getString(c.getColumnIndex("display_name"));
        dbReddit.subreddit.created_utc = c.getLong(c.getColumnIndex("created_utc"));
        dbReddit.subreddit.subscribers = c.getInt(c.getColumnIndex("subscribers"));
        dbReddit.subreddit.starred = c.getInt(c.getColumnIndex("starred")) == 1;
        dbReddit.subreddit.excluded = c.getInt(c.getColumnIndex("excluded")) == 1;
        dbReddit.subreddit.subscribed = c.getInt(c.getColumnIndex("subscribed")) == 1;
        dbReddit.subreddit.moderated = c.getInt(c.getColumnIndex("moderated")) == 1;
        if (dbReddit.subreddit.display_name == null) {
            Log.w(TAG, "Data inconsistency: display_name can't be null");
            dbReddit.subreddit.display_name = "---";
        }
        return dbReddit;
    }

    /**
     * Finds a multireddit by exact, case-sensitive name for the current user and returns the first
     * match or null.
     */
    public static DbReddit fetchDbMulti(String name) {
        SQLiteDatabase db = helper.getDatabase();
        String myUsername = SessionManager.getUsername();
        DbReddit dbReddit = null;
        Cursor c = null;
        try {
            String sql = "SELECT * FROM multireddits WHERE user = '" + myUsername + "' AND " + whereEq("name", name);
            c = db.rawQuery(sql, null);
            if (c == null) return null;

            if (c.moveToFirst()) {
                dbReddit = readDbMulti(c);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return dbReddit;
    }

    /**
     * A null subreddits column yields an empty list rather than null, so callers can iterate
     * without checking. A null name gets the "---" placeholder.
     */
    private static DbReddit readDbMulti(Cursor c) {
        DbReddit dbReddit = new DbReddit();
        dbReddit.id = c.getLong((c.getColumnIndex("_id")));
        dbReddit.multi = new DbReddit.DbMulti();
        dbReddit.multi.name = c.getString(c.getColumnIndex("name"));
        dbReddit.multi.created_utc = c.getLong(c.getColumnIndex("created_utc"));
        dbReddit.multi.is_private = c.getInt(c.getColumnIndex("is_private")) == 1;
        dbReddit.multi.starred = c.getInt(c.getColumnIndex("starred")) == 1;
        String dbSubreddits = c.getString(c.getColumnIndex("subreddits"));
        if (dbSubreddits != null) dbReddit.multi.subreddits = Utils.split(dbSubreddits, '+');
        else dbReddit.multi.subreddits = new ArrayList<String>();
        if (dbReddit.multi.name == null) {
            Log.w(TAG, "Data inconsistency: name can't be null");
            dbReddit.multi.name = "---";
        }
        return dbReddit;
    }

    /**
     * Only starring is supported for multireddits; other flags are ignored. The row is addressed
     * by reddit.id, so it must have been loaded from the database.
     */
    public static void updateDbMultiFlag(DbReddit reddit, int flag, boolean b) {
        SQLiteDatabase db = helper.getDatabase();
        if (flag == FLAG_STARRED) {
            ContentValues values = new ContentValues();
            values.put("starred", b);
            db.update("multireddits", values, "_id=?", arg(reddit.id));
        }
    }

    /**
     * isMulti picks the table. Deletion is by _id only, so the object must come from one of the
     * read methods.
     */
    public static void deleteDbReddit(DbReddit dbReddit) {
        SQLiteDatabase db = helper.getDatabase();
        if (dbReddit.isMulti()) {
            db.delete("multireddits", "_id=?", arg(dbReddit.id));
        } else {
            db.delete("subreddits", "_id=?", arg(dbReddit.id));
        }
    }

    /**
     * Returns null when the subreddit has no styles row, and a list otherwise. Each row's
     * comma-separated names are converted with Spoiler.valueOf. If a name fails to convert, the
     * exception is printed and the spoilers parsed so far are returned.
     */
    public static List<Spoiler> getSpoilers(String subreddit) {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        List<Spoiler> result = null;
        try {
            String sql = "SELECT spoilers FROM styles WHERE " + whereEq("subreddit", subreddit);
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                result = new ArrayList<Spoiler>();
                int index = c.getColumnIndex("spoilers");
                do {
                    String spoilers = c.getString(index);
                    for (String s : Utils.split(spoilers, ',')) result.add(Spoiler.valueOf(s));
                } while (c.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    /**
     * Stores the spoilers as one comma-joined string in the subreddit's styles row, so [A, B]
     * becomes "A,B". Order is kept, and getSpoilers reads them back in that order.
     */
    public static void putSpoilers(String subreddit, List<Spoiler> spoilers) {
        StringBuilder sb = new StringBuilder();
        for (Spoiler s : spoilers) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s.toString());
        }
        ContentValues values = new ContentValues();
        values.put("subreddit", subreddit);
        values.put("spoilers", sb.toString());
        String where = whereEq("subreddit", subreddit);
        SQLiteDatabase db = helper.getDatabase();
        upsert(db, "styles", where, values);
    }



    // linkset queries

    protected static Linkset getLinkset(LinksetKey key) {
        // Loads a cached linkset and its links in two steps. If the linkset query fails or finds
        // no match, the result is null. If the link query fails, the linkset is returned with
        // whatever links were read.
        if (DEBUG) Log.d(TAG, "getLinkset" + linksetStats());
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;

        // linkset

        Linkset linkset;
        try {
            // Every key field must match, so a different sort, time range, query or owner is a
            // separate cache entry.
            String sql = "SELECT * FROM linksets WHERE " + whereLinksetKey(key);
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) linkset = readLinkset(c);
            else linkset = null;
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        if (linkset == null) return null;

        // links

        String sql = "SELECT * FROM links WHERE linkset_id = " + linkset.rowId + " ORDER BY _id";
        try {
            // Ordering by _id returns links in insertion order, which keeps page order because
            // updateLinkset appends later pages with higher ids.
            c = db.rawQuery(sql, null);
            readLinks(linkset, c);
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return linkset;
    }

    /**
     * Inserts a new linkset and all its links in one transaction. rowId must be 0, meaning not yet
     * stored; afterwards it holds the row id returned by the insert, which updateLinkset and
     * getLinkset rely on.
     */
    protected static void insertLinkset(LinksetKey key, Linkset linkset, long created) {
        if (linkset.rowId != 0) throw new IllegalArgumentException("insertLinkset: rowId != 0");

        SQLiteDatabase db = helper.getDatabase();
        long rowId = 0;

        // linkset

        ContentValues linksetValue = new ContentValues();
        // redditId is stored as text and matched without regard to case by whereLinksetKey.
        linksetValue.put("reddit_id", key.redditId.toString());
        linksetValue.put("sort", key.sort);
        linksetValue.put("sort_time", key.sortTime);
        linksetValue.put("query", key.query);
        linksetValue.put("owner", key.owner);
        linksetValue.put("after", linkset.after);
        // deleteExpiredLinksets removes rows whose created is below System.currentTimeMillis(), so
        // this value is compared in epoch milliseconds.
        linksetValue.put("created", created);

        db.beginTransaction();
        try {
            rowId = db.insert("linksets", null, linksetValue);

            // links

            for (Link link : linkset.list) {
                ContentValues value = valueLink(rowId, link);
                db.insert("links", null, value);
            }
            db.setTransactionSuccessful();
        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            db.endTransaction();
        }

        linkset.rowId = rowId;
        if (DEBUG) Log.d(TAG, "insertLinkset" + linksetStats());
    }

    /**
     * Saves a new "after" cursor and writes links for an already stored linkset. When clear is
     * true, the old links are deleted first, which replaces the page. When false, links are
     * appended: a linkset with 25 links that receives 25 more ends up with 50.
     */
    protected static void updateLinkset(Linkset linkset, List<Link> links, boolean clear) {
        if (linkset.rowId == 0) throw new IllegalArgumentException("updateLinkset: rowId == 0");

        SQLiteDatabase db = helper.getDatabase();

        // linkset

        ContentValues linksetValue = new ContentValues();
        linksetValue.put("after", linkset.after);

        db.beginTransaction();
        try {
            db.update("linksets", linksetValue, "_id = " + linkset.rowId, null);

            // links

            if (clear) {
                // Deleting before inserting, in the same transaction, means a failure leaves the
                // old links in place.
                db.delete("links", "linkset_id = " + linkset.rowId, null);
            }
            for (Link link : links) {
                ContentValues value = valueLink(linkset.rowId, link);
                db.insert("links", null, value);
            }
            db.setTransactionSuccessful();
        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            db.endTransaction();
        }

        if (DEBUG) Log.d(TAG, "updateLinkset" + linksetStats());
    }

    /**
     * Deletes linksets whose created value is earlier than the current time in milliseconds, and
     * returns their ids.
     */
    protected static List<Long> deleteExpiredLinksets() {
        long now = System.currentTimeMillis();
        String sql = "created < " + now;
        return deleteLinksets(sql);
    }

    /**
     * Deletes linksets that have no owner, and returns their ids.
     */
    protected static List<Long> deleteSessionLinksets() {
        String sql = whereEq("owner", null);
        return deleteLinksets(sql);
    }

    /**
     * Collects the ids of matching linksets and deletes each one's links, then deletes the
     * linksets with the same clause, all in one transaction. The ids are returned to the caller
     * even if the transaction later rolls back.
     */
    private static List<Long> deleteLinksets(String whereClause) {
        SQLiteDatabase db = helper.getDatabase();

        List<Long> result = new ArrayList<Long>();
        String sql = "SELECT _id" + " FROM linksets WHERE " + whereClause;

        Cursor c = null;
        db.beginTransaction();
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    long linksetId = c.getLong(0);
                    result.add(linksetId);
                    db.delete("links", "linkset_id = " + linksetId, null);
                } while (c.moveToNext());
            }
            db.delete("linksets", whereClause, null);
            db.setTransactionSuccessful();
        } catch (Exception exc) {
            Utils.logError(TAG, exc, null);
        } finally {
            // The cursor is closed before endTransaction so the transaction does not end while the
            // query is still open.
            if (c != null && !c.isClosed()) c.close();
            db.endTransaction();
        }

        if (DEBUG) Log.d(TAG, "deleteLinksets" + linksetStats());
        return result;
    }

    /**
     * Updates every stored copy of this link across all linksets, matching by id. Passing linkset
     * id 0 leaves linkset_id out of the values, so each row stays in its own linkset. If no row
     * matched, a row with no linkset is inserted; a conflict is ignored.
     */
    protected static void updateLink(Link link) {
        SQLiteDatabase db = helper.getDatabase();
        final int cnt = db.update("links", valueLink(0, link), whereEq("id", link.id), null);
        if (cnt == 0) {
            db.insertWithOnConflict("links", null, valueLink(0, link), SQLiteDatabase.CONFLICT_IGNORE);
        }
        if (DEBUG) Log.d(TAG, "updateLink" + linksetStats());
    }

    /**
     * Matches the name column, not id, and returns the first matching row or null.
     */
    public static Link findLink(String id) {
        SQLiteDatabase db = helper.getDatabase();
        String sql = "SELECT * FROM links WHERE " + whereEq("name", id);
        Cursor c = db.rawQuery(sql, null);
        Link link = null;

        if (c.moveToFirst()) {
            link = getLink(c);
        }
        c.close();

        return link;
    }

    /**
     * Removes every row with this id, from all linksets.
     */
    protected static void deleteLink(String id) {
        SQLiteDatabase db = helper.getDatabase();
        db.delete("links", whereEq("id", id), null);
        if (DEBUG) Log.d(TAG, "deleteLink" + linksetStats());
    }

    /**
     * Builds a debug string like " linksets 3 links 75". A failed count is printed and left out of
     * the string.
     */
    private static String linksetStats() {
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        String s = "";

        String sql = "SELECT Count(*) FROM linksets";
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                s += " linksets " + c.getInt(0);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        sql = "SELECT Count(*) FROM links";
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                s += " links " + c.getInt(0);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }

        return s;
    }



    // read helpers

    private static String whereLinksetKey(LinksetKey key) {
        // Builds the linkset key clause. A null field matches IS NULL, so a key without a query
        // only finds linksets stored without one. reddit_id and owner are compared without regard
        // to case.
        return whereEq("reddit_id", key.redditId.toString()) + " COLLATE NOCASE"
                + " AND " + whereEq("sort", key.sort)
                + " AND " + whereEq("sort_time", key.sortTime)
                + " AND " + whereEq("query", key.query)
                + " AND " + whereEq("owner", key.owner) + " COLLATE NOCASE";
    }

    /**
     * Reads only the row id and the "after" cursor; the links are loaded separately by readLinks.
     */
    private static Linkset readLinkset(Cursor c) {
        Linkset linkset = new Linkset();
        linkset.rowId = c.getLong(c.getColumnIndex("_id"));
        linkset.after = c.getString(c.getColumnIndex("after"));
        return linkset;
    }

    /**
     * Column indexes are looked up by name, so the order of the table's columns does not matter.
     * Three-state fields go through toBoolean. gilded is stored as "silver;gold;platinum", so
     * "1;0;2" gives silver=1, gold=0, platinum=2. A null or short value throws and is printed, and
     * the counts parsed before the failure are kept.
     */
    private static Link getLink(Cursor c) {
        Link link;

        int iId = c.getColumnIndex("id");
        int iName = c.getColumnIndex("name");
        int iCreatedUtc = c.getColumnIndex("created_utc");

        int iUps = c.getColumnIndex("ups");
        int iLikes = c.getColumnIndex("likes");
        int iApprovedBy = c.getColumnIndex("approved_by");
        int iAuthor = c.getColumnIndex("author");
        int iAuthorFlairText = c.getColumnIndex("author_flair_text");
        int iDistinguished = c.getColumnIndex("distinguished");
        int iDomain = c.getColumnIndex("domain");
        int iEdited = c.getColumnIndex("edited");
        int iGilded = c.getColumnIndex("gilded");
        int iHidden = c.getColumnIndex("hidden");
        int iIsSelf = c.getColumnIndex("is_self");
        int iLinkFlairText = c.getColumnIndex("link_flair_text");
        int iNumComments = c.getColumnIndex("num_comments");
        int iNumReports = c.getColumnIndex("num_reports");
        int iOver18 = c.getColumnIndex("over_18");
        int iPermalink = c.getColumnIndex("permalink");
        int iSaved = c.getColumnIndex("saved");
        int iScore = c.getColumnIndex("score");
        int iSelftext = c.getColumnIndex("selftext");
        int iSelftextHtml = c.getColumnIndex("selftext_html");
        int iSubreddit = c.getColumnIndex("subreddit");
        int iSubredditId = c.getColumnIndex("subreddit_id");
        int iThumbnail = c.getColumnIndex("thumbnail");
        int iTitle = c.getColumnIndex("title");
        int iUpvoteRatio = c.getColumnIndex("upvote_ratio");
        int iUrl = c.getColumnIndex("url");
        int iVisited = c.getColumnIndex("visited");
        int iLocked = c.getColumnIndex("locked");
        int iArchived = c.getColumnIndex("archived");

        link = new Link();
        link.id = c.getString(iId);
        link.name = c.getString(iName);
        link.created_utc = c.getLong(iCreatedUtc);

        link.ups = c.getInt(iUps);
        link.likes = toBoolean(c.getInt(iLikes));
        link.approved_by = c.getString(iApprovedBy);
        link.author = c.getString(iAuthor);
        link.author_flair_text = c.getString(iAuthorFlairText);
        link.distinguished = c.getString(iDistinguished);
        link.domain = c.getString(iDomain);
        link.edited = c.getString(iEdited);
        link.hidden = toBoolean(c.getInt(iHidden));
        link.is_self = toBoolean(c.getInt(iIsSelf));
        link.link_flair_text = c.getString(iLinkFlairText);
        link.num_comments = c.getInt(iNumComments);
        link.num_reports = c.getInt(iNumReports);
        link.over_18 = toBoolean(c.getInt(iOver18));
        link.permalink = c.getString(iPermalink);
        link.saved = toBoolean(c.getInt(iSaved));
        link.score = c.getInt(iScore);
        link.selftext = c.getString(iSelftext);
        link.selftext_html = c.getString(iSelftextHtml);
        link.subreddit = c.getString(iSubreddit);
        link.subreddit_id = c.getString(iSubredditId);
        link.thumbnail = c.getString(iThumbnail);
        link.title = c.getString(iTitle);
        link.upvote_ratio = c.getString(iUpvoteRatio);
        link.url = c.getString(iUrl);
        link.visited = toBoolean(c.getInt(iVisited));
        link.locked = toBoolean(c.getInt(iLocked));
        link.archived = toBoolean(c.getInt(iArchived));
        try {
            String gilded = c.getString(iGilded);
            String[] gildings = gilded.split(";");
            link.redditGildings.silver = Integer.parseInt(gildings[0]);
            link.redditGildings.gold = Integer.parseInt(gildings[1]);
            link.redditGildings.platinum = Integer.parseInt(gildings[2]);
        } catch (Exception exc) { exc.printStackTrace(); }

        return link;
    }

    /**
     * Appends to linkset.list and does not clear it, so the list should be empty before this call.
     */
    private static void readLinks(Linkset linkset, Cursor c) {
        if (c.moveToFirst()) {
            do {
                Link link = getLink(c);
                linkset.list.add(link);
            } while (c.moveToNext());
        }
    }

    /**
     * linkset_id is written only for positive ids, which lets updateLink refresh a link's fields
     * without moving it to another linkset.
     */
    private static ContentValues valueLink(long linksetId, Link link) {
        ContentValues value = new ContentValues();
        if (linksetId > 0) value.put("linkset_id", linksetId);
        value.put("id", link.id);
        value.put("name", link.name);
        value.put("created_utc", link.created_utc);

        value.put("ups", link.ups);
        value.put("likes", fromBoolean(link.likes));
        value.put("approved_by", link.approved_by);
        value.put("author", link.author);
        value.put("author_flair_text", link.author_flair_text);
        value.put("distinguished", link.distinguished);
        value.put("domain", link.domain);
        value.put("edited", link.edited);
        value.put("hidden", fromBoolean(link.hidden));
        value.put("is_self", fromBoolean(link.is_self));
        value.put("link_flair_text", link.link_flair_text);
        value.put("num_comments", link.num_comments);
        value.put("num_reports", link.num_reports);
        value.put("over_18", fromBoolean(link.over_18));
        value.put("permalink", link.permalink);
        value.put("saved", fromBoolean(link.saved));
        value.put("score", link.score);
        value.put("selftext", link.selftext);
        value.put("selftext_html", link.selftext_html);
        value.put("subreddit", link.subreddit);
        value.put("subreddit_id", link.subreddit_id);
        value.put("thumbnail", link.thumbnail);
        value.put("title", link.title);
        value.put("upvote_ratio", link.upvote_ratio);
        value.put("url", link.url);
        value.put("visited", fromBoolean(link.visited));
        value.put("archived", fromBoolean(link.archived));
        value.put("locked", fromBoolean(link.locked));

        try {
            // Matches the "silver;gold;platinum" format that getLink splits on ';'. Any failure is
            // printed and leaves gilded out of the values.
            String gilded = link.redditGildings.silver + ";" + link.redditGildings.gold + ";" + link.redditGildings.platinum;
            value.put("gilded", gilded);
        } catch (Exception exc) { exc.printStackTrace(); }

        return value;
    }

    /**
     * Checking first keeps one row per post and user. A null username is replaced, so all
     * logged-out reads share one key.
     */
    public static void setPostRead(String name) {
        boolean alreadyMarked = isPostRead(name);
        if (alreadyMarked) return;

        String user = SessionManager.getUsername();
        if (user == null) user = "";

        SQLiteDatabase db = helper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("id", name);
        values.put("user", user);
        db.insert("read_posts", null, values);
    }

    /**
     * Uses the same username substitution as setPostRead so logged-out marks are found again.
     */
    public static boolean isPostRead(String name) {
        String user = SessionManager.getUsername();
        if (user == null) user = "";

        String where = whereEq("id", name) + " AND user = '" + user + "'";
        return rowExists(helper.getDatabase(), "read_posts", where);
    }

    /**
     * Returns null when no user is logged in, otherwise the stored friend ids, which may be empty.
     * A query error is printed and the ids read so far are returned.
     */
    public static Set<String> getFriends() {
        String user = SessionManager.getUsername();
        if (user == null) return null;
        SQLiteDatabase db = helper.getDatabase();
        Cursor c = null;
        Set<String> result = new HashSet<String>();
        try {
            String sql = "SELECT id FROM friends WHERE " + whereEq("user", user);
            c = db.rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    String id = c.getString(0);
                    result.add(id);
                } while (c.moveToNext());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return result;
    }

    /**
     * Replaces the user's whole friend set: old rows are deleted, then each id is inserted with
     * one compiled statement whose bindings are cleared after each use. There is no catch, so an
     * exception skips setTransactionSuccessful, the delete rolls back and the exception reaches
     * the caller. Nothing is written when no user is logged in.
     */
    public static void putFriends(Set<String> friends) {
        String user = SessionManager.getUsername();
        if (user == null) return;

        SQLiteDatabase db = helper.getDatabase();
        db.beginTransaction();
        try {
            db.delete("friends", whereEq("user", user), null);

            String sql = "INSERT INTO friends (id, user) VALUES (?, ?)";
            SQLiteStatement statement = db.compileStatement(sql);
            for (String id : friends) {
                statement.bindString(1, id);
                statement.bindString(2, user);
                statement.execute();
                statement.clearBindings();
            }
            statement.close();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
