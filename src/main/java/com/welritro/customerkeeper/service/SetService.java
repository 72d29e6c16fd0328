/*
 * Gives access to the app settings record through BasisService. getAppSetting looks up id 1 and
 * creates a default Setting when nothing usable is found.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welritro.customerkeeper.enter.Setting;
import com.bj.db.BasisService;

public class SetService extends BasisService {

    private  static  SetService service;

    public static synchronized SetService instance(Context context) {
        if (service == null) {
            service = new SetService(context);
        }

        return service;
    }

    /**
     * Binds to a supplied helper and database; an instance made here is separate from the shared
     * singleton that instance() returns.
     */
    public SetService(Context context, SQLiteOpenHelper sqlHelper, SQLiteDatabase database) {
        super(context,sqlHelper,database,Setting.class);
    }

    private SetService(Context context) {
        super(context);
        this.clazz = com.welritro.customerkeeper.enter.Setting.class;
    }

    /**
     * If no row with id 1 exists, or the row has no id, a default Setting is saved and returned.
     * The next call looks up id 1 again rather than reusing this object.
     */
    public Setting getAppSetting(){
        Setting set = findById(1L);
        if ( set == null || set.getId() == null  )
        {
            set = new Setting();
            save(set);
        }

        return set;
    }
}
