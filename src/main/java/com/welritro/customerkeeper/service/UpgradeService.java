/*
 * Gives direct access to the database and creates empty temporary copies of the category, client,
 * record and setting tables. It is a BasisService bound to Setting, made either as a lazy
 * singleton or over a supplied helper and database.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Setting;
import com.bj.db.BasisService;
import com.bj.db.DBUtils;

public class UpgradeService extends BasisService {

    private  static UpgradeService service;


    public static synchronized UpgradeService instance(Context context) {
        if (service == null) {
            service = new UpgradeService(context);
        }
        return service;
    }

    /**
     * Binds to the given helper and database instead of the ones the private constructor sets up;
     * the instance it makes is not the shared singleton.
     */
    public UpgradeService(Context context, SQLiteOpenHelper sqlHelper, SQLiteDatabase database) {
        super(context,sqlHelper,database, Setting.class);
    }

    /**
     * The four CREATE statements are built from each entity class's schema under a _tmp_ name and
     * run in order. If one throws, the ones after it are not run.
     */
    public void NewTables(){
        //建立一个tmp_category－表并且确保空表也建立
        database.execSQL(DBUtils.getCreateSqlByClass(Category.class,"_tmp_category"));
        //建立一个tmp_client表并且确保空表也建立
        database.execSQL(DBUtils.getCreateSqlByClass(Client.class,"_tmp_client"));
        //建立一个tmp_record表并且确保空表也建立
        database.execSQL(DBUtils.getCreateSqlByClass(Record.class,"_tmp_record"));
        //建立一个tmp_setting表并且确保空表也建立
        database.execSQL(DBUtils.getCreateSqlByClass(Setting.class,"_tmp_setting"));
    }

    /**
     * Exposes the bound SQLiteDatabase so callers can run their own SQL on the same connection
     * this service uses.
     */
    public SQLiteDatabase DB(){
        return  this.database;
    }

    private UpgradeService(Context context) {
        super(context);
        this.clazz = com.welritro.customerkeeper.enter.Setting.class;
    }

}
