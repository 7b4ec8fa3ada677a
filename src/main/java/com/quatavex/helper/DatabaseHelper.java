/*
 * Stores person records in one SQLite table whose columns are named by the Persone constants, and
 * reads them back as Persone objects. SQLiteOpenHelper calls onCreate to build the table the first
 * time the database is opened. insertOrUpdate writes one record, and getValueByConditions runs a
 * select built from SQL fragments supplied by the caller, turning each row into a Persone through
 * createObject. The table definition, the write map and the row mapping must all list the same
 * columns.
 */
package com.quatavex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quatavex.model.Persone;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "SettingsProvider";

    /**
     * This file name, not Constant.DB_NAME, is the one the helper opens.
     */
    public static final String DATABASE_NAME = "sampark.db";

    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 1;

    private Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * IF NOT EXISTS makes a repeat call do nothing. pid being the text primary key is what lets
     * insertOrUpdate detect an existing record through a conflict.
     */
    private void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Persone.TBL_NAME + " (" +
                "" + Persone.P_ID + " TEXT PRIMARY KEY," +
                "" + Persone.F_NAME + " TEXT," +
                "" + Persone.M_NAME + " TEXT," +
                "" + Persone.L_NAME + " TEXT," +
                "" + Persone.FULL_NAME + " TEXT," +
                "" + Persone.UPSC + " TEXT," +
                "" + Persone.RANK + " TEXT," +
                "" + Persone.BIRTHDATE + " TEXT," +
                "" + Persone.BIRTHDAY + " TEXT," +
                "" + Persone.OFFICE + " TEXT," +
                "" + Persone.APPOINTMENT + " TEXT," +
                "" + Persone.OFFICE_NO + " TEXT," +
                "" + Persone.MOBILE_NO + " TEXT," +
                "" + Persone.EMAIL_ID + " TEXT," +
                "" + Persone.CITY + " TEXT," +
                "" + Persone.RETIRING + " TEXT," +
                "" + Persone.PHOTO + " TEXT" +
                ");");
    }

    /**
     * Tries an insert that SQLite skips when the pid already exists, then falls back to updating
     * every column for that pid. For example, writing id "7" twice leaves one row that holds the
     * second call's values.
     */
    public void insertOrUpdate(Persone p) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Persone.P_ID, p.id);
        contentValues.put(Persone.F_NAME, p.firstname);
        contentValues.put(Persone.M_NAME, p.middlename);
        contentValues.put(Persone.L_NAME, p.lastname);
        contentValues.put(Persone.FULL_NAME, p.fullname);
        contentValues.put(Persone.UPSC, p.upsc);
        contentValues.put(Persone.RANK, p.rank);
        contentValues.put(Persone.BIRTHDATE, p.birthdate);
        contentValues.put(Persone.BIRTHDAY, p.birthDay);
        contentValues.put(Persone.OFFICE, p.office);
        contentValues.put(Persone.APPOINTMENT, p.appointment);
        contentValues.put(Persone.OFFICE_NO, p.officeno);
        contentValues.put(Persone.MOBILE_NO, p.mobileno);
        contentValues.put(Persone.EMAIL_ID, p.emailid);
        contentValues.put(Persone.CITY, p.city);
        contentValues.put(Persone.RETIRING, p.retiring);
        contentValues.put(Persone.PHOTO, p.photo);
        // Insert, or ignore when a record with the same id already exists
        long id = getWritableDatabase().insertWithOnConflict(Persone.TBL_NAME, null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);
        // -1 is returned both for an ignored conflict and for an insert error, so either case
        // leads to this update.
        if (id == -1) {
            // Record already exists, so update it instead
            String where = Persone.P_ID + "=?";
            getWritableDatabase().update(Persone.TBL_NAME, contentValues, where, new String[]{p.id});
        }
    }

    /**
     * where and orderBy are placed into the SQL text exactly as given, so they must be valid SQL
     * fragments. Passing null leaves that clause out, and null for both returns every row with no
     * ordering.
     */
    public ArrayList<Persone> getValueByConditions(String where, String orderBy) {
        String selectQuery = "select * from " + Persone.TBL_NAME;
        if (where != null)
            selectQuery = "select * from " + Persone.TBL_NAME + " where " + where;
        if (orderBy != null)
            selectQuery = selectQuery + " order by " + orderBy;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<Persone> itemList = new ArrayList<>();

        // On an empty result, isAfterLast is already true, so the loop is skipped and an empty
        // list is returned.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            itemList.add(createObject(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return itemList;
    }

    /**
     * Looks up each column by name, so it relies on the query returning every column, which the
     * select * above does.
     */
    private Persone createObject(Cursor cursor) {
        Persone s = new Persone();
        s.id = cursor.getString(cursor.getColumnIndex(Persone.P_ID));
        s.firstname = cursor.getString(cursor.getColumnIndex(Persone.F_NAME));
        s.middlename = cursor.getString(cursor.getColumnIndex(Persone.M_NAME));
        s.lastname = cursor.getString(cursor.getColumnIndex(Persone.L_NAME));
        s.fullname = cursor.getString(cursor.getColumnIndex(Persone.FULL_NAME));
        s.upsc = cursor.getString(cursor.getColumnIndex(Persone.UPSC));
        s.rank = cursor.getString(cursor.getColumnIndex(Persone.RANK));
        s.birthdate = cursor.getString(cursor.getColumnIndex(Persone.BIRTHDATE));
        s.birthDay = cursor.getString(cursor.getColumnIndex(Persone.BIRTHDAY));
        s.office = cursor.getString(cursor.getColumnIndex(Persone.OFFICE));
        s.appointment = cursor.getString(cursor.getColumnIndex(Persone.APPOINTMENT));
        s.officeno = cursor.getString(cursor.getColumnIndex(Persone.OFFICE_NO));
        s.mobileno = cursor.getString(cursor.getColumnIndex(Persone.MOBILE_NO));
        s.emailid = cursor.getString(cursor.getColumnIndex(Persone.EMAIL_ID));
        s.city = cursor.getString(cursor.getColumnIndex(Persone.CITY));
        s.retiring = cursor.getString(cursor.getColumnIndex(Persone.RETIRING));
        s.photo = cursor.getString(cursor.getColumnIndex(Persone.PHOTO));
        return s;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Only logs the change and leaves the schema as it is. With DATABASE_VERSION at 1, this runs
     * only once that number is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // handle database upgrades here
        Log.w(TAG, "Upgrading settings database from version " +
                oldVersion + " to " + newVersion);
    }
}
