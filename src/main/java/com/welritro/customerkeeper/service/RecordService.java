/*
 * Stores records through BasisService and keeps reminders in step with them. Each save, and each
 * update that is not a soft delete, rebuilds all reminds through ClientService. A soft delete
 * (deleteState 1) removes only that record's remind. Queries return live rows (DELETE_STATE 0) for
 * a client, or the records that overlap a time window.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;
import android.database.Cursor;

import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.remind.RemindUtils;
import com.bj.db.BasisService;
import com.bj.db.DBUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordService extends BasisService {

    private static RecordService service;

    public static synchronized RecordService instance(Context context) {
        if (service == null) {
            service = new RecordService(context);
        }
        return service;
    }

    /**
     * super.save runs first so that the remind rebuild sees the new row.
     */
    public void save(Record record) {

        super.save(record);
        ManagerService.instance(context).getClientService().setAllRemind();
    }

    public void update(Record record) {

        super.update(record);

        // deleteState 1 marks a soft delete, so only this record's remind is removed instead of
        // every remind being rebuilt.
        if(record.deleteState == 1){
            RemindUtils.removeRecordRemind(context, record.id);
        }else{
            ManagerService.instance(context).getClientService().setAllRemind();
        }
    }

    /**
     * isSynchronize is passed to BasisService unchanged; reminders are handled as in the
     * one-argument form.
     */
    public void save(Record record, boolean isSynchronize) {

        super.save(record, isSynchronize);
        ManagerService.instance(context).getClientService().setAllRemind();
    }

    public void update(Record record, boolean isSynchronize) {

        super.update(record, isSynchronize);

        if(record.deleteState == 1){
            RemindUtils.removeRecordRemind(context, record.id);
        }else{
            ManagerService.instance(context).getClientService().setAllRemind();
        }
    }

    /**
     * Private, so instances come only from instance(); clazz binds BasisService to the record
     * table.
     */
    private RecordService(Context context) {
        super(context);
        this.clazz = Record.class;
    }

    /**
     * Returns the open cursor, which the caller must close. The id is aliased as _id because
     * Android's CursorAdapter requires a column with that name.
     */
    public Cursor findAllByClientId(String ClientID) {
        String tableName = DBUtils.getTableName(this.clazz);
        return this.database.rawQuery(
                "SELECT id as _id,* FROM " + tableName+ " WHERE DELETE_STATE = 0 AND CLIENT_ID = ? ORDER BY `Date` DESC " , new String[]{String.valueOf(ClientID)});
    }

    /**
     * Runs the same query as findAllByClientId, but copies the rows into Record objects and closes
     * the cursor itself.
     */
    public List<Record> findAllRecordByClientId(String ClientID) {
        List<Record> records = new ArrayList<>();
        String tableName = DBUtils.getTableName(this.clazz);
        Cursor query = this.database.rawQuery(
                "SELECT id as _id,* FROM " + tableName+ " WHERE DELETE_STATE = 0 AND CLIENT_ID = ? ORDER BY `Date` DESC " , new String[]{String.valueOf(ClientID)});
        while (query.moveToNext()) {

            Record record = new Record();
            DBUtils.setObjectPropertyByCursor(record, query);
            records.add(record);
        }

        query.close();
        return records;
    }

    /**
     * Finds other live records, whose client is also live, that touch the window from begintime to
     * endtime. A zero-duration record matches when its DATE lies inside the window. A timed record
     * matches when it starts at or before endtime and ends (Date plus DURATION minutes) at or
     * after begintime. Example: a record at 10:00 with DURATION 30 ends at 10:30, so it matches a
     * window from 10:15 to 11:00. recordId leaves the record being checked out of the results.
     */
    public List<Record> selectRecordLine(Long recordId,String begintime,String endtime) {
        List<Record> records = new ArrayList<>();
        DBUtils.getTableName(this.clazz);
        // Records with no matching client drop out, because c.DELETE_STATE is NULL for them and
        // NULL = 0 is not true. SQLite's datetime() gives 'YYYY-MM-DD HH:MM:SS' text, so the
        // bounds must be in a format that compares in order with it.
        Cursor query = this.database.rawQuery(
                "SELECT r.* FROM "
                        + "T_RECORD r left join T_CLIENT c on r.CLIENT_ID = c.SYNC_ID "
                        + "WHERE r.id != ? AND r.DELETE_STATE = 0 AND c.DELETE_STATE = 0 "
                        + "AND ((r.DURATION = 0 AND r.DATE >= ? AND r.DATE <= ?) OR (r.Date <= ? AND datetime(r.Date, '+'||r.DURATION||' minutes') >= ?)) "
                        + "ORDER BY r.Date DESC " , new String[]{String.valueOf(recordId), String.valueOf(begintime), String.valueOf(endtime), String.valueOf(endtime), String.valueOf(begintime)});
        while (query.moveToNext()) {

            Record record = new Record();
            DBUtils.setObjectPropertyByCursor(record, query);
            records.add(record);
        }

        query.close();
        return records;
    }

    /**
     * Uses the same overlap test as selectRecordLine, but leaves out a record by SYNC_ID rather
     * than by id.
     */
    public List<Record> selectRecordOnTimeLine(String begintime,String endtime,String SyncID) {

        // Both bounds are parsed and formatted again through DateHelper before binding, so what
        // the caller passes is not compared as given.
        Date begindate = DateHelper.String2UTCDate(begintime);
        String begin = DateHelper.formatDate(begindate);

        Date enddate = DateHelper.String2UTCDate(endtime);
        String end = DateHelper.formatDate(enddate);

        List<Record> records = new ArrayList<>();
        DBUtils.getTableName(this.clazz);
        Cursor query = this.database.rawQuery(
                "SELECT r.* FROM "
                        + "T_RECORD r left join T_CLIENT c on r.CLIENT_ID = c.SYNC_ID "
                        + "WHERE r.SYNC_ID != ? AND r.DELETE_STATE = 0 AND c.DELETE_STATE = 0 "
                        + "AND ((r.DURATION = 0 AND r.DATE >= ? AND r.DATE <= ?) OR (r.Date <= ? AND datetime(r.Date, '+'||r.DURATION||' minutes') >= ?)) "
                        + "ORDER BY r.Date DESC " , new String[]{String.valueOf(SyncID), String.valueOf(begin), String.valueOf(end), String.valueOf(end), String.valueOf(begin)});
        while (query.moveToNext()) {

            Record record = new Record();
            DBUtils.setObjectPropertyByCursor(record, query);
            records.add(record);
        }

        query.close();
        return records;
    }

    /**
     * Returns every live record, highest ID first.
     */
    public List<Record> findAllByNoDelete() {
        List<Record> records = new ArrayList<>();
        String tableName = DBUtils.getTableName(this.clazz);
        Cursor query = this.database.rawQuery(
                "SELECT * FROM " + tableName+ " WHERE DELETE_STATE = 0 ORDER BY ID DESC" , null);
        while (query.moveToNext()) {

            Record record = new Record();
            DBUtils.setObjectPropertyByCursor(record, query);
            records.add(record);
        }

        query.close();
        return records;
    }
}
