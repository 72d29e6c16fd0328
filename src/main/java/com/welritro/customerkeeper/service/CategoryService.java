/*
 * Reads categories from the category table through BasisService. It looks one up by sync id, lists
 * the rows that are not deleted, and builds a per-category count of live clients. Rows are mapped
 * either by DBUtils reflection or by reading named columns. One instance is shared and made
 * lazily.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;
import android.database.Cursor;

import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.CategoryAndCount;
import com.bj.db.BasisService;
import com.bj.db.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryService extends BasisService {

    private static CategoryService service;

    /**
     * Synchronized, so two threads cannot both see null and build two instances; any later context
     * argument is ignored.
     */
    public static synchronized CategoryService instance(Context context) {
        if (service == null) {
            service = new CategoryService(context);
        }
        return service;
    }


    private CategoryService(Context context) {
        super(context);
        // Tells the BasisService and DBUtils helpers which entity class, and so which table, this
        // service maps.
        this.clazz = Category.class;
    }

    /**
     * Returns the first row whose SYNC_ID matches, or null when none does; rows marked deleted are
     * not filtered out here.
     */
    public Category findAllBySyncId(String SyncID){
        String tableName = DBUtils.getTableName(this.clazz);
        Cursor query = this.database.rawQuery(
                "SELECT * FROM " + tableName+ " WHERE SYNC_ID = ?" , new String[]{String.valueOf(SyncID)});

        Category category =null;

        if (query.moveToNext()) {

            category = new Category();
            DBUtils.setObjectPropertyByCursor(category, query);
        }

        query.close();
        return category;
    }


    /**
     * Only rows with DELETE_STATE 0 are returned, highest ID first; an empty table gives an empty
     * list, not null.
     */
    public List<Category> findAllByNoDelete() {
        List<Category> categories = new ArrayList<>();
        String tableName = DBUtils.getTableName(this.clazz);
        Cursor query = this.database.rawQuery(
                "SELECT * FROM " + tableName+ " WHERE DELETE_STATE = 0 ORDER BY ID DESC" , null);
        while (query.moveToNext()) {

            Category category = new Category();
            DBUtils.setObjectPropertyByCursor(category, query);
            categories.add(category);
        }

        query.close();
        return categories;
    }


    public List<CategoryAndCount> findListCategory(){

        List<CategoryAndCount> listResult = new ArrayList<CategoryAndCount>();

        // The LEFT JOIN keeps categories that have no clients, so their Count is NULL rather than
        // the row being dropped. Only clients with DELETE_STATE 0 and a non-empty CATEGORY_ID are
        // counted, and only categories with a non-empty SYNC_ID are listed. Example: a category
        // with SYNC_ID "a" and two live clients gives Count 2, while a client marked deleted adds
        // nothing.
        String sql = "Select Category.ID AS ID,Category.Name AS NAME,Category.SYNC_ID AS SYNCID,Count From T_CATEGORY Category  LEFT JOIN (SELECT CATEGORY_ID,count(*) As `Count` FROM T_CLIENT Client Where Client.CATEGORY_ID!='' And Client.CATEGORY_ID IS not NULL And Client.DELETE_STATE = 0 GROUP BY CATEGORY_ID) As ClientAndCount ON Category.SYNC_ID=ClientAndCount.CATEGORY_ID WHERE Category.DELETE_STATE=0 and Category.SYNC_ID is NOT NULL and Category.SYNC_ID != '' ";
        Cursor cursor = database.rawQuery(sql, null);

        while (cursor.moveToNext()){

            CategoryAndCount categoryAndCount = new CategoryAndCount();

            // These column names must match the aliases in the SQL above; getColumnIndex returns
            // -1 for a name that is not there.
            categoryAndCount.setId(cursor.getLong(cursor.getColumnIndex("ID")));
            categoryAndCount.setName(cursor.getString(cursor.getColumnIndex("NAME")));
            categoryAndCount.setCount(cursor.getInt(cursor.getColumnIndex("Count")));
            categoryAndCount.setSyncID(cursor.getString(cursor.getColumnIndex("SYNCID")));

            listResult.add(categoryAndCount);
        }

        cursor.close();
        return listResult;
    }




}
