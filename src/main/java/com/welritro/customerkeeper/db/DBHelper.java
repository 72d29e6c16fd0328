/*
 * Opens the app's SQLite database, customer.db, at schema version 1, and builds its tables from
 * entity classes with SQL produced by DBUtils. onCreate creates tables for Category, Client,
 * Record and Setting; onUpgrade drops all four and calls onCreate again, so any version change
 * discards stored data.
 */
package com.welritro.customerkeeper.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.bj.db.DBUtils;

public class DBHelper extends SQLiteOpenHelper {

    private static final String dbName = "customer.db";

    private Context context;

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which here
     * empties every table.
     */
    private static final int version = 1;

    public DBHelper(Context context) {
        super(context, dbName, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DBUtils.getCreateSqlByClass(Category.class));
        sqLiteDatabase.execSQL(DBUtils.getCreateSqlByClass(Client.class));
        sqLiteDatabase.execSQL(DBUtils.getCreateSqlByClass(Record.class));
        sqLiteDatabase.execSQL(DBUtils.getCreateSqlByClass(Setting.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL(DBUtils.getDropSqlByClass(Category.class));
        sqLiteDatabase.execSQL(DBUtils.getDropSqlByClass(Client.class));
        sqLiteDatabase.execSQL(DBUtils.getDropSqlByClass(Record.class));
        sqLiteDatabase.execSQL(DBUtils.getDropSqlByClass(Setting.class));
        onCreate(sqLiteDatabase);
    }
}
