/*
 * Keeps a local SQLite table of saved users, each row holding an accountId, a picture URL and a
 * handle behind an autoincrement id. The file is named after the package with _userDB.db appended,
 * at schema version 1, and onCreate builds the table on first open. StartupActivity reads
 * getUserCount to pick its next screen, and the other methods list, look up, insert, update and
 * delete rows by accountId.
 */
package com.zentalin.singsmule.zvrag0iegluzq;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    public UserDatabaseHelper(Context context) {
        super(context, context.getApplicationContext().getPackageName() + "_userDB.db", null, 1);
    }

    /**
     * Rows come back in insertion order by id, each map holding the three columns as strings. An
     * empty table gives an empty list, not null.
     */
    public ArrayList<HashMap<String, String>> getAllUsers() {
        final SQLiteDatabase database = this.getReadableDatabase();
        ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM users ORDER BY id ASC", null);
            if (cursor != null && cursor.moveToFirst()) {
                while(!cursor.isAfterLast())
                {
                    HashMap<String, String> user = new HashMap<String, String>();
                    user.put("accountId", cursor.getString(cursor.getColumnIndex("accountId")));
                    user.put("picUrl", cursor.getString(cursor.getColumnIndex("picUrl")));
                    user.put("handle", cursor.getString(cursor.getColumnIndex("handle")));
                    users.add(user);
                    cursor.moveToNext();
                }
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return users;
    }

    /**
     * The int is embedded as a quoted literal, so it matches the TEXT column by its decimal form,
     * and every row with that accountId is deleted.
     */
    public void deleteUser(final int accountId) {
        final String query = "DELETE FROM users WHERE accountId = '" + accountId + "'";
        final SQLiteDatabase database = this.getWritableDatabase();
        database.execSQL(query);
    }

    /**
     * True when at least one row has this accountId. LIMIT 1 stops the query at the first match.
     */
    public boolean userExists(final String accountId) {
        final String query = "SELECT id FROM users WHERE accountId = ? LIMIT 1";
        final SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return false;
    }

    /**
     * SQLiteDatabase.insert reports a failed insert by returning -1 instead of throwing, so the
     * boolean reflects only exceptions. accountId has no unique constraint, so repeated calls add
     * duplicate rows.
     */
    public boolean insertUser(final String accountId, final String picUrl, final String handle) {
        try {
            final SQLiteDatabase database = this.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("accountId", accountId);
            values.put("picUrl", picUrl);
            values.put("handle", handle);
            database.insert("users", null, values);
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * queryNumEntries returns a long, and the cast keeps its value while the count stays below
     * 2^31.
     */
    public int getUserCount() {
        final SQLiteDatabase database = this.getReadableDatabase();
        return (int)DatabaseUtils.queryNumEntries(database, "users");
    }

    /**
     * Returns null both when no row matches and when the stored picUrl is null.
     */
    public String getPicUrl(String accountId) {
        final String query = "SELECT picUrl FROM users WHERE accountId = ? LIMIT 1";
        final SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(accountId)});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("picUrl"));
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Writes only when something differs. StringUtils.equals treats two nulls as equal, and the
     * count query checks whether a row already has this handle. For example, the same picUrl and
     * handle give a count of 1, so the UPDATE is skipped; a new handle gives 0, so it runs. For an
     * unknown accountId the count is 0, so the UPDATE runs but matches no rows.
     */
    public void updateUser(final String accountId, final String newPicUrl, final String handle) {
        String currentPicUrl = getPicUrl(accountId);
        if(!StringUtils.equals(currentPicUrl, newPicUrl) || DatabaseUtils.queryNumEntries(this.getReadableDatabase(),
                "users", "accountId = ? AND handle = ?", new String[]{String.valueOf(accountId), handle}) == 0) {
            final String query = "UPDATE users SET picUrl = ?, handle = ? WHERE accountId = ?";
            final SQLiteDatabase database = this.getWritableDatabase();
            database.execSQL(query, new Object[]{newPicUrl, handle, String.valueOf(accountId)});
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users(id INTEGER PRIMARY KEY AUTOINCREMENT,accountId TEXT,picUrl TEXT,handle TEXT)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS users");
    }
}
