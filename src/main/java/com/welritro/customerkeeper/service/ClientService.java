/*
 * Stores and queries clients, their records, categories and the settings row in SQLite, schedules
 * reminder alarms for them, and merges incoming server data. A single shared instance works on the
 * database handle inherited from BasisService. Client saves and updates end in setAllRemind, which
 * on a new thread cancels and re-adds alarms for future record bell times and client birthdays.
 * sync and synchronize match incoming rows to local ones by SyncID inside one transaction, and a
 * row replaces the local one only when its DateUpdate is strictly newer. The finder methods build
 * SQL whose name column and sort order follow Cfg, and they return cursors or lists; findUpcoming
 * and findPast also add date header entries and sort with the inner comparators.
 */
package com.welritro.customerkeeper.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.welritro.Debug;
import com.welritro.customerkeeper.Cfg;
import com.welritro.customerkeeper.ContactOrder;
import com.welritro.customerkeeper.DateHelper;
import com.welritro.customerkeeper.enter.Category;
import com.welritro.customerkeeper.enter.Client;
import com.welritro.customerkeeper.enter.Record;
import com.welritro.customerkeeper.enter.Remind;
import com.welritro.customerkeeper.enter.Search;
import com.welritro.customerkeeper.enter.Setting;
import com.welritro.customerkeeper.enter.Upcoming;
import com.welritro.customerkeeper.remind.RemindUtils;
import com.bj.db.BasisService;
import com.bj.db.DBUtils;
import com.bj.utls.CodeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-table service whose inherited members (database, context, clazz, save/update,
 * findBySyncId) come from BasisService; Client, Category and Record rows are all written through
 * it.
 */
public class ClientService extends BasisService {

    /**
     * Lazily created singleton; it keeps the Context from the first call to instance for the life
     * of the process.
     */
    private static ClientService clientService;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; later calls
     * ignore their Context argument and return the first instance.
     */
    public static synchronized ClientService instance(Context context){
        if(clientService == null){
            clientService = new ClientService(context);
        }
        return clientService;
    }

    /**
     * Lists every live record with a bell time, past or future, and fills only id and bell time on
     * each; nothing is scheduled here. Rows whose BELL_TIME holds the zero-date text are left out.
     */
    public List<Record> getAllRemindRecord() {
        List<Record> records = new ArrayList<Record>();
        String sql = " SELECT ID,BELL_TIME FROM T_RECORD WHERE DELETE_STATE = 0 AND BELL_TIME IS NOT NULL AND BELL_TIME <> '0000-00-00 00:00:00' ";
        Cursor cursor = database.rawQuery(sql,null);
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            String bell_time = cursor.getString(1);
            Record record = new Record();
            record.setId(id);
            record.setBellTime(DateHelper.parseDate(bell_time));
            records.add(record);
        }
        cursor.close();
        return records;
    }

    /**
     * Rebuilds all reminder alarms on a new thread, so it returns at once and callers get no
     * signal when scheduling ends. Each run cancels the alarms of the rows it reads and then
     * re-adds at most 500, the earliest first.
     */
    public void setAllRemind() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                List<Remind> reminds = new ArrayList<Remind>();
                // The current instant is converted to UTC and formatted, so the text comparison
                // against BELL_TIME below treats stored bell times as UTC text.
                String nowText = DateHelper.formatDate(DateHelper.getUTCByLocal(new Date()));
                String sql = " SELECT ID,BELL_TIME FROM T_RECORD WHERE DELETE_STATE = 0 AND BELL_TIME IS NOT NULL AND BELL_TIME <> '0000-00-00 00:00:00' AND BELL_TIME > '" + nowText + "' ORDER BY BELL_TIME ASC";
                Cursor cursor = database.rawQuery(sql,null);
                while (cursor.moveToNext()){
                    Remind r = new Remind();
                    r.id = cursor.getLong(0);
                    // The record's existing alarm is cancelled before any validity check, so a row
                    // whose time then fails to parse ends up with no alarm rather than a stale
                    // one.
                    RemindUtils.removeRecordRemind(context,r.id);
                    r.uniqueId = Record._getUniqueId(r.id);
                    String timeText = cursor.getString(1);
                    if(timeText == null || timeText.equals("")){
                        continue;
                    }
                    r.time = DateHelper.parseDate(timeText);
                    if(r.time  == null){
                        continue;
                    }
                    // Stored times are UTC; the alarm is set on the local equivalent.
                    r.time = DateHelper.getLocalByUTC(r.time);
                    if(r.time == null){
                        continue;
                    }
                    // Type 2 marks a record reminder and type 1 (below) a birthday reminder in the
                    // shared list.
                    r.type = 2;
                    reminds.add(r);
                }
                cursor.close();

                // Lead time in milliseconds that moves birthday alarms earlier.
                // Cfg.birthdayRemindType "min" means minutes, anything else hours: a
                // birthdayRemindTime of 30 gives 30*60*1000 = 1,800,000 ms as minutes or
                // 30*60*60*1000 = 108,000,000 ms as hours.
                long leadTime = 0;
                if(Cfg.birthdayRemindType.equals("min")){
                    leadTime = Cfg.birthdayRemindTime * 60 * 1000;
                }else{
                    leadTime = Cfg.birthdayRemindTime * 60 * 60 * 1000;
                }

                // Birthdays are read with no date filter; every live client with a birthday gets
                // its next reminder time computed below.
                sql = " SELECT ID,BIRTHDAY FROM T_CLIENT WHERE DELETE_STATE = 0 AND BIRTHDAY IS NOT NULL ";
                cursor = database.rawQuery(sql,null);
                while (cursor.moveToNext()){
                    Remind r = new Remind();
                    r.id = cursor.getLong(0);
                    RemindUtils.removeClientRemind(context,r.id);
                    // as in RemindUtils.addClientRemind: the old alarm goes, a new one only while
                    // birthday reminders are on
                    if(!Cfg.birthdayRemind){
                        continue;
                    }
                    r.uniqueId = Client._getUniqueId(r.id);
                    String timeText = cursor.getString(1);
                    if(timeText == null || timeText.equals("")){
                        continue;
                    }
                    r.time = DateHelper.parseDate(timeText);
                    if(r.time  == null){
                        continue;
                    }
                    // RemindUtils turns the stored birthday into the reminder instant, and the
                    // lead time is then subtracted from it; with a 2-hour lead the alarm fires
                    // 7,200,000 ms before that instant.
                    r.time = RemindUtils.getBirthdayReminderTime(r.time);
                    r.time = new Date(r.time.getTime() - leadTime);
                    if(r.time == null){
                        continue;
                    }
                    r.type = 1;
                    reminds.add(r);
                }
                cursor.close();
                // Record and birthday reminders are merged and sorted ascending by time, so the
                // 500 cap below keeps the soonest ones. With 620 candidates, the 120 latest get no
                // alarm until a later run.
                Collections.sort(reminds,new RemindSort());

                int total = Math.min(reminds.size(),500);
                for(int i=0 ; i<total; i++){
                    Remind r = reminds.get(i);
                    RemindUtils.addRemind(context,r);
                }
            }
        };

        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Schedules an alarm for each live record whose bell time lies after the current time, working
     * on the calling thread and with no cap. Existing alarms are not cancelled first.
     */
    public void getRemindRecord() {
        String nowText = DateHelper.formatDate(DateHelper.getLocalByUTC(new Date()));
        String sql = " SELECT ID,BELL_TIME FROM T_RECORD WHERE DELETE_STATE = 0 AND BELL_TIME IS NOT NULL AND BELL_TIME <> '0000-00-00 00:00:00' AND BELL_TIME > '" + nowText + "' ORDER BY BELL_TIME ASC";
        Cursor cursor = database.rawQuery(sql,null);
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            Date bell_time = DateHelper.parseDate(cursor.getString(1));
            RemindUtils.addRecordRemind(context,id,bell_time,0);
        }
        cursor.close();
    }

    /**
     * Schedules a birthday alarm for every live client with a non-null birthday, on the calling
     * thread and with no cap; RemindUtils.addClientRemind decides what to do with each birthday.
     */
    public void getRemindClient() {
        String sql = " SELECT ID,BIRTHDAY FROM T_CLIENT WHERE DELETE_STATE = 0 AND BIRTHDAY IS NOT NULL ";
        Cursor cursor = database.rawQuery(sql,null);
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            Date birthday = DateHelper.parseDate(cursor.getString(1));
            RemindUtils.addClientRemind(context, id, birthday, 0);
        }
        cursor.close();
    }

    /**
     * Cancels the birthday alarm of every live client that has a birthday. The parse result is
     * discarded; only the id is used.
     */
    public void removeRemindClient(){
        String sql = " SELECT ID,BIRTHDAY FROM T_CLIENT WHERE DELETE_STATE = 0 AND BIRTHDAY IS NOT NULL ";
        Cursor cursor = database.rawQuery(sql,null);
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            DateHelper.parseDate(cursor.getString(1));
            RemindUtils.removeClientRemind(context,id);
        }
        cursor.close();
    }

    /**
     * Returns live clients that have a birthday, with only id and parsed birthday set on each
     * Client.
     */
    public List<Client> getAllRemindClient() {
        List<Client> clients = new ArrayList<Client>();
        String sql = " SELECT ID,BIRTHDAY FROM T_CLIENT WHERE DELETE_STATE = 0 AND BIRTHDAY IS NOT NULL ";
        Cursor cursor = database.rawQuery(sql,null);
        while (cursor.moveToNext()){
            long id = cursor.getLong(0);
            String birthday = cursor.getString(1);
            Client client = new Client();
            client.setId(id);
            client.setBirthday(DateHelper.parseDate(birthday));
            clients.add(client);
        }
        cursor.close();
        return clients;
    }

    /**
     * Orders reminders by ascending time in milliseconds and returns 0 for equal instants; a null
     * time on either side throws NullPointerException, and setAllRemind filters those out before
     * sorting.
     */
    public class RemindSort implements Comparator<Remind> {
        @Override
        public int compare(Remind u1, Remind u2) {

            // Plain comparisons are used instead of subtracting the two long values, so the sign
            // cannot overflow into an int.
            return u1.time.getTime() > u2.time.getTime() ? 1 : u1.time.getTime() == u2.time.getTime() ? 0 : -1;
        }
    }








    /**
     * Private so instance() is the only way to build it; clazz tells the inherited methods and
     * DBUtils.getTableName in the finders which entity this service handles.
     */
    private ClientService(Context context) {
        super(context);

        clazz = Client.class;
    }
    /**
     * After the inherited save, all alarms are rebuilt so a new or changed birthday is scheduled.
     */
    public void save(Client enter) {
        super.save(enter);
        ManagerService.instance(context).getClientService().setAllRemind();
    }

    /**
     * A soft-deleted client (deleteState 1) only has its own birthday alarm cancelled; any other
     * update rebuilds every alarm on a background thread.
     */
    public void update(Client enter) {

        super.update(enter);

        if(enter.deleteState == 1){
            RemindUtils.removeClientRemind(context,enter.getId());
        }else{
            ManagerService.instance(context).getClientService().setAllRemind();
        }
    }

    public void save(Client enter,boolean isSynchronize) {

        super.save(enter,isSynchronize);
        ManagerService.instance(context).getClientService().setAllRemind();
    }

    /**
     * Soft-deletes a client together with its records. Record alarms are cancelled first, while
     * the records are still live and findable by the client's SyncId, then every live record of
     * that client is marked deleted, and only then is the client row updated and its birthday
     * alarm cancelled.
     */
    public void delete(Client enter,boolean isSynchronize){

        //移除客户所有的提醒
        List<Record> records = ManagerService.instance(context).getRecordService().findAllRecordByClientId(enter.getSyncId());
        for(Record record : records){
            RemindUtils.removeRecordRemind(context,record.getId());
        }
        // DATE_UPDATE is stamped with UTC now so the deleted records carry a newer timestamp than
        // earlier copies during a later merge.
        String dateupdate = DateHelper.formatDate(DateHelper.getUTCByLocal(new Date()));
        String sql = "UPDATE T_RECORD SET DELETE_STATE=1,DATE_UPDATE=? WHERE DELETE_STATE = 0 AND CLIENT_ID = ?";
        // T_RECORD.CLIENT_ID holds the client's SyncId, not its local ID, so the client is matched
        // by getSyncId().
        database.execSQL(sql, new Object[]{dateupdate, String.valueOf(enter.getSyncId())});

        // The inherited update writes whatever deleteState the caller set on enter; this method
        // does not set it itself.
        super.update(enter,isSynchronize);
        RemindUtils.removeClientRemind(context,enter.getId());
    }

    public void update(Client enter,boolean isSynchronize){

        super.update(enter,isSynchronize);

        if(enter.deleteState == 1){
            RemindUtils.removeClientRemind(context, enter.getId());
        }else{
            ManagerService.instance(context).getClientService().setAllRemind();
        }
    }

    /**
     * Sorts the past list newest first: a later Date string comes first, and within one Date the
     * higher Type comes first, so the header (2) precedes birthdays (1) and records (0). Example:
     * equal Dates with Types 2 and 0 return -1, placing the header ahead.
     */
    public class PastSort implements Comparator<Upcoming> {
        @Override
        public int compare(Upcoming u1, Upcoming u2) {
            // The result starts at 1 and only becomes -1 or 0 when u1.Date is not smaller than
            // u2.Date; Date strings are compared as text.
            int i = 1;
            if (u1.Date.compareTo(u2.Date) >= 0) {
                if (u1.Date.compareTo(u2.Date) == 0) {
                    if (u1.Type > u2.Type) {
                        i = -1;
                    } else if (u1.Type == u2.Type) {
                        i = 0;
                    }
                } else {
                    i = -1;
                }
            }
            return i;
        }
    }

    /**
     * Sorts the upcoming list oldest first by the text of Date; within one Date the higher Type
     * comes first. Trace: equal Dates with u1.Type 0 and u2.Type 2 keep the starting -1? No: 0 <=
     * 2 gives 1, so the record goes after the header.
     */
    public class UpcomingSort implements Comparator<Upcoming> {
        @Override
        public int compare(Upcoming u1, Upcoming u2) {
            // The result starts at -1, which is kept when u1.Date is smaller, and also when Dates
            // are equal and u1.Type is larger.
            int i = -1;
            if (u1.Date.compareTo(u2.Date) >= 0) {
                if (u1.Date.compareTo(u2.Date) == 0) {
                    if (u1.Type <= u2.Type) {
                        i = u1.Type == u2.Type ? 0 : 1;
                    }
                } else {
                    i = 1;
                }
            }
            return i;
        }
    }

    private static String DATE_FORMAT_1 = "yyyy-MM-dd";
    private static String DATE_FORMAT_2 = "yyyy-MM-dd HH:mm:ss";
    private static String DATE_MATCHER_1 = "^\\d{4}(\\-)\\d{1,2}\\1\\d{1,2}$";//2016-10-01
    /**
     * Accepts the same yyyy-M-d form followed by one whitespace character and an HH:mm:ss time,
     * with hours limited to 00–23 and minutes and seconds to 00–59.
     */
    private static String DATE_MATCHER_2 = "^\\d{4}(\\-)\\d{1,2}\\1\\d{1,2}(\\s([0-1]\\d|[2][0-3])\\:[0-5]\\d\\:[0-5]\\d)$";

    /**
     * Binds a date parameter in the single stored layout yyyy-MM-dd HH:mm:ss and returns the
     * parsed Date, or null when SQL NULL was bound. Empty input, the zero-date texts and anything
     * matching neither pattern all bind NULL, so the index is always bound and a reused statement
     * never keeps a previous row's value.
     */
    public Date setDateString(SQLiteStatement statement,String dateString,int index) {

        if(CodeUtils.isEmpty(dateString)){
            statement.bindNull(index);
        }else{
            dateString = dateString.trim();

            if(dateString.equals("0000-00-00 00:00:00") || dateString.equals("0000-00-00")){
                statement.bindNull(index);
            }else{

                // The date-only pattern is tried first; its backreference \1 requires both
                // separators to be '-', so a value like yyyy-MM-dd gains " 00:00:00" and is stored
                // as midnight.
                Pattern pattern = Pattern.compile(DATE_MATCHER_1);
                Matcher m = pattern.matcher(dateString);
                if(m.find()){ //说明日期未带日期类型
                    dateString = dateString + " 00:00:00";
                    statement.bindString(index,dateString);
                    return DateHelper.parseDate(dateString);
                }

                pattern = Pattern.compile(DATE_MATCHER_2);
                m = pattern.matcher(dateString);
                if(m.find()){
                    statement.bindString(index,dateString);
                    return DateHelper.parseDate(dateString);
                }
                // Text matching neither pattern, such as one with slashes or an hour of 24, is
                // stored as NULL rather than left as malformed text.
                statement.bindNull(index);
            }
        }

        return null;
    }

    /**
     * Binds SQL NULL for values CodeUtils.isEmpty treats as empty and the raw string otherwise;
     * used for optional foreign keys such as CategoryID and ClientID so an empty value does not
     * match a real key.
     */
    public void setStringOrNull(SQLiteStatement statement,String dataString,int index) {
        if(CodeUtils.isEmpty(dataString)){
            statement.bindNull(index);
        }else{
            statement.bindString(index,dataString);
        }
    }

    /**
     * Merges server clients into T_CLIENT by SyncID: unknown SyncIDs are inserted, and known ones
     * are overwritten only when the incoming DateUpdate is strictly later than the stored one. Any
     * missing JSON key throws JSONException out of the loop, which makes sync roll the whole
     * transaction back.
     */
    public void syncClients(JSONArray newClients) throws JSONException{

        String sqlClientInsert = "INSERT INTO T_CLIENT (`FIRST_NAME`,`LAST_NAME`,`GENDER`,`BIRTHDAY`,`CREATE_DATE`,`MOBILE`,`WORK`,`HOME`,`FAX`,`EMAIL`,`ADDRESS`,`COMPANY`,`CATEGORY_ID`,`SYNC_ID`,`DATE_UPDATE`,`DELETE_STATE`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        String sqlClientUpdate = "UPDATE T_CLIENT set `FIRST_NAME` = ? , `LAST_NAME` = ? , `GENDER` = ? , `BIRTHDAY` = ? , `CREATE_DATE` = ? , `MOBILE` = ? , `WORK` = ? ,`HOME` = ? ,`FAX` = ? ,`EMAIL` = ? ,`ADDRESS` = ? ,`COMPANY` = ? ,`CATEGORY_ID` = ? ,`SYNC_ID` = ? ,`DATE_UPDATE` = ? ,`DELETE_STATE` = ? WHERE `ID`  = ? ";

        // Both statements are compiled once and reused for every element; this works because every
        // parameter index is rebound on each execution.
        SQLiteStatement clientInsertStmt = database.compileStatement(sqlClientInsert);
        SQLiteStatement clientUpdateStmt = database.compileStatement(sqlClientUpdate);

        for (int i=0;i<newClients.length();i++){

            JSONObject d = (JSONObject)(newClients.get(i));

            String sql = " select ID , SYNC_ID , DATE_UPDATE from T_CLIENT WHERE SYNC_ID = ? ";
            Cursor cursor = database.rawQuery(sql,new String[]{d.getString("SyncID")});

            if(cursor.moveToNext()) {
                // The local primary key found here is bound as the WHERE ID parameter of the
                // update, so a row keeps its local ID while all other columns take the server
                // values.
                long id = cursor.getInt(0);

                Date dDate = DateHelper.parseDate(d.getString("DateUpdate"));
                Date dbDate = DateHelper.parseDate(cursor.getString(2));

                // When either timestamp cannot be parsed the element is skipped, leaving the local
                // row unchanged, since neither side can be proven newer.
                if(dDate == null || dbDate == null){
                    cursor.close();
                    continue;
                }

                // Equal timestamps keep the local row; only a strictly newer server copy wins.
                if(dDate.getTime() > dbDate.getTime()){
                    clientUpdateStmt.bindString(1, d.getString("FirstName"));
                    clientUpdateStmt.bindString(2, d.getString("LastName"));
                    clientUpdateStmt.bindString(3, d.getString("Gender"));
                    setDateString(clientUpdateStmt,d.getString("Birthday"),4);

                    setDateString(clientUpdateStmt,d.getString("CreateDate"),5);

                    clientUpdateStmt.bindString(6, d.getString("Mobile"));
                    clientUpdateStmt.bindString(7, d.getString("Work"));
                    clientUpdateStmt.bindString(8, d.getString("Home"));
                    clientUpdateStmt.bindString(9, d.getString("Fax"));
                    clientUpdateStmt.bindString(10, d.getString("Email"));
                    clientUpdateStmt.bindString(11, d.getString("Address"));
                    clientUpdateStmt.bindString(12, d.getString("Company"));
                    setStringOrNull(clientUpdateStmt,d.getString("CategoryID"),13);
                    clientUpdateStmt.bindString(14, d.getString("SyncID"));

                    setDateString(clientUpdateStmt,d.getString("DateUpdate"),15);

                    // isDeleted is written straight into DELETE_STATE, so a row deleted on the
                    // server becomes a soft-deleted local row instead of being removed.
                    clientUpdateStmt.bindLong(16,d.getLong("isDeleted"));

                    clientUpdateStmt.bindLong(17, id);
                    clientUpdateStmt.execute();
                }
            }else{

                clientInsertStmt.bindString(1, d.getString("FirstName"));
                clientInsertStmt.bindString(2, d.getString("LastName"));
                clientInsertStmt.bindString(3, d.getString("Gender"));

                setDateString(clientInsertStmt,d.getString("Birthday"),4);

                setDateString(clientInsertStmt,d.getString("CreateDate"),5);

                clientInsertStmt.bindString(6, d.getString("Mobile"));
                clientInsertStmt.bindString(7, d.getString("Work"));
                clientInsertStmt.bindString(8, d.getString("Home"));
                clientInsertStmt.bindString(9, d.getString("Fax"));
                clientInsertStmt.bindString(10, d.getString("Email"));
                clientInsertStmt.bindString(11, d.getString("Address"));
                clientInsertStmt.bindString(12, d.getString("Company"));

                setStringOrNull(clientInsertStmt,d.getString("CategoryID"),13);

                clientInsertStmt.bindString(14, d.getString("SyncID"));


                setDateString(clientInsertStmt,d.getString("DateUpdate"),15);

                clientInsertStmt.bindLong(16,d.getLong("isDeleted"));

                clientInsertStmt.execute();
            }
            // The lookup cursor is closed for every element; the skipped branch above closes it
            // itself before continue.
            cursor.close();
        }
        clientUpdateStmt.close();
        clientInsertStmt.close();
    }

    /**
     * Merges server categories into T_CATEGORY with the same rules as syncClients: insert when
     * SyncID is unknown, overwrite only when the server DateUpdate is strictly newer, skip when
     * either date does not parse.
     */
    public void syncCategories(JSONArray newCategories) throws JSONException {

        String sqlCategoryInsert = "INSERT INTO T_CATEGORY (`NAME`,`SYNC_ID`,`DATE_UPDATE`,`DELETE_STATE`) VALUES (?,?,?,?);";
        String sqlCategoryUpdate = "UPDATE T_CATEGORY SET `NAME` = ? ,`SYNC_ID` = ? ,`DATE_UPDATE` = ? , `DELETE_STATE` = ? WHERE ID = ? ";

        SQLiteStatement categoryInsertStmt = database.compileStatement(sqlCategoryInsert);
        SQLiteStatement categoryUpdateStmt = database.compileStatement(sqlCategoryUpdate);

        for (int i=0;i<newCategories.length();i++){

            JSONObject d = (JSONObject)(newCategories.get(i));

            String sql = " SELECT ID , SYNC_ID , DATE_UPDATE FROM T_CATEGORY WHERE SYNC_ID = ? ";
            Cursor cursor = database.rawQuery(sql,new String[]{d.getString("SyncID")});

            if(cursor.moveToNext()){
                long updateid = cursor.getInt(0);

                Date newDateUpdate = DateHelper.parseDate(d.getString("DateUpdate"));
                Date dbDateUpdate = DateHelper.parseDate(cursor.getString(2));

                if(newDateUpdate == null || dbDateUpdate == null){
                    cursor.close();
                    continue;
                }

                if(newDateUpdate.getTime() > dbDateUpdate.getTime()){

                    categoryUpdateStmt.bindString(1, d.getString("Name"));
                    categoryUpdateStmt.bindString(2, d.getString("SyncID"));

                    setDateString(categoryUpdateStmt,d.getString("DateUpdate"),3);

                    categoryUpdateStmt.bindLong(4,d.getLong("isDeleted"));

                    categoryUpdateStmt.bindLong(5, updateid);

                    categoryUpdateStmt.execute();
                }
            }else{

                categoryInsertStmt.bindString(1, d.getString("Name"));
                categoryInsertStmt.bindString(2, d.getString("SyncID"));
                setDateString(categoryInsertStmt,d.getString("DateUpdate"),3);

                categoryInsertStmt.bindLong(4,d.getLong("isDeleted"));

                categoryInsertStmt.execute();
            }
            cursor.close();
        }

        categoryInsertStmt.close();
        categoryUpdateStmt.close();
    }

    /**
     * Applies server settings to the single settings row whose ID is 1, whatever SyncID each
     * element carries. Each element is compared with that row in turn, so after one update a later
     * element applies only if its DateUpdate is newer still; if no row 1 exists nothing is
     * written.
     */
    public void syncSets(JSONArray newSets) throws JSONException {

        String sqlUpdate = "UPDATE T_SETTING SET `S1` =  ? ,`S2` =  ? ,`S3` =  ? ,`S4` =  ? ,`S5` =  ? ,`S6` =  ? ," +
                "`S7`=  ?," +
                "`S8` =  ?,`S9` =  ?,`S10` =  ?,`SN1` =  ?,`SN2` =  ?,`SN3` =  ?,`SN4` =  ?,`SN5` =  ?,`SN6` =  ?,`SN7` =  ?,`SN8` =  ?,`SN9` =  ?,`SN10` =  ?,`SYNC_ID` =  ?," +
                "`DATE_UPDATE` =  ? ,`DELETE_STATE` =  ? WHERE ID = ? ";
        SQLiteStatement settingUpdateStmt = database.compileStatement(sqlUpdate);

        for (int i=0;i<newSets.length();i++){

            JSONObject d = (JSONObject)(newSets.get(i));

            // Reading row 1 again inside the loop makes each comparison see the DATE_UPDATE
            // written by the previous element.
            String sql = " SELECT ID , SYNC_ID , DATE_UPDATE  FROM  T_SETTING WHERE ID = 1 ";
            Cursor cursor = database.rawQuery(sql,null);

            if(cursor.moveToNext()){
                long updateid = cursor.getInt(0);

                Date newDateUpdate = DateHelper.parseDate(d.getString("DateUpdate"));
                Date dbDateUpdate = DateHelper.parseDate(cursor.getString(2));

                if(newDateUpdate == null || dbDateUpdate == null){
                    cursor.close();
                    continue;
                }

                if(newDateUpdate.getTime() > dbDateUpdate.getTime()){
                    settingUpdateStmt.bindString(1, d.getString("s1"));
                    settingUpdateStmt.bindString(2, d.getString("s2"));
                    settingUpdateStmt.bindString(3, d.getString("s3"));
                    settingUpdateStmt.bindString(4, d.getString("s4"));
                    settingUpdateStmt.bindString(5, d.getString("s5"));
                    settingUpdateStmt.bindString(6, d.getString("s6"));
                    settingUpdateStmt.bindString(7, d.getString("s7"));
                    settingUpdateStmt.bindString(8, d.getString("s8"));
                    settingUpdateStmt.bindString(9, d.getString("s9"));
                    settingUpdateStmt.bindString(10, d.getString("s10"));
                    settingUpdateStmt.bindString(11, d.getString("sn1"));
                    settingUpdateStmt.bindString(12, d.getString("sn2"));
                    settingUpdateStmt.bindString(13, d.getString("sn3"));
                    settingUpdateStmt.bindString(14, d.getString("sn4"));
                    settingUpdateStmt.bindString(15, d.getString("sn5"));
                    settingUpdateStmt.bindString(16, d.getString("sn6"));
                    settingUpdateStmt.bindString(17, d.getString("sn7"));
                    settingUpdateStmt.bindString(18, d.getString("sn8"));
                    settingUpdateStmt.bindString(19, d.getString("sn9"));
                    settingUpdateStmt.bindString(20, d.getString("sn10"));
                    settingUpdateStmt.bindString(21, d.getString("SyncID"));

                    setDateString(settingUpdateStmt,d.getString("DateUpdate"),22);

                    settingUpdateStmt.bindLong(23,d.getLong("isDeleted"));

                    settingUpdateStmt.bindLong(24, updateid);

                    settingUpdateStmt.execute();
                }
            }
            cursor.close();
        }

        settingUpdateStmt.close();
    }

    /**
     * Applies all four JSON groups inside one non-exclusive transaction, then reschedules
     * reminders on a background thread. If any group fails, nothing is kept and false is returned.
     */
    public boolean sync(JSONArray newClients, JSONArray newCategories, JSONArray newSets, JSONArray newRecords){

        // saved stays false unless every step below finishes, so a false return means the
        // transaction was rolled back.
        boolean saved = false;
        try {

            // Non-exclusive mode lets readers on other connections continue while the four merges
            // run as one unit.
            database.beginTransactionNonExclusive();

            // The order is clients, categories, settings, records; each group only looks up its
            // own table by SyncID, so none of them depends on rows written by another.
            syncClients(newClients);

            syncCategories(newCategories);

            syncSets(newSets);

            syncRecords(newRecords);

            // Called before the commit; it only starts a thread, so scheduling runs in the
            // background while this method goes on to finish the transaction.
            setAllRemind();

            database.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after both success and a caught exception; without setTransactionSuccessful this
        // ends in a rollback of every group.
        database.endTransaction();
        return saved;
    }

    /**
     * Merges server records into T_RECORD with the same SyncID and newer-DateUpdate rules as
     * syncClients; ClientID is stored as the client's SyncID text, or NULL when empty, and
     * Duration and isDeleted are bound as numbers.
     */
    private void syncRecords(JSONArray newRecords) throws JSONException {

        String sqlRecordInsert = "INSERT INTO T_RECORD (`CLIENT_ID`,`Description`,`date`,`S1`,`S2`,`S3`,`S4`,`S5`,`S6`,`S7`,`S8`,`S9`,`S10`,`BELL_TIME`,`SYNC_ID`,`DATE_UPDATE`,`DELETE_STATE`,`DURATION`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        String sqlRecordUpdate = "UPDATE T_RECORD SET `CLIENT_ID` = ?,`Description` = ?,`date` = ?,`S1` = ?,`S2` = ?,`S3` = ?,`S4` = ?,`S5` = ?,`S6` = ?,`S7` = ?,`S8` = ?,`S9` = ?,`S10` = ?,`BELL_TIME` = ?,`SYNC_ID` = ?,`DATE_UPDATE` = ?,`DELETE_STATE` = ?,`DURATION` = ? WHERE ID = ? ";

        SQLiteStatement recordInsertStmt = database.compileStatement(sqlRecordInsert);
        SQLiteStatement recordUpdateStmt = database.compileStatement(sqlRecordUpdate);

        for (int i=0;i<newRecords.length();i++){

            JSONObject d = (JSONObject)(newRecords.get(i));

            String sql = " SELECT ID , SYNC_ID , DATE_UPDATE  FROM T_RECORD WHERE SYNC_ID = ? ";
            Cursor cursor = database.rawQuery(sql,new String[]{d.getString("SyncID")});

            if(cursor.moveToNext()){
                long updateid = cursor.getInt(0);

                Date newDateUpdate = DateHelper.parseDate(d.getString("DateUpdate"));
                Date dbDateUpdate = DateHelper.parseDate(cursor.getString(2));

                if(newDateUpdate == null || dbDateUpdate == null){
                    cursor.close();
                    continue;
                }

                if(newDateUpdate.getTime() > dbDateUpdate.getTime()){

                    setStringOrNull(recordUpdateStmt, d.getString("ClientID"), 1);

                    recordUpdateStmt.bindString(2, d.getString("Description"));
                    setDateString(recordUpdateStmt,d.getString("Date"),3);
                    recordUpdateStmt.bindString(4, d.getString("s1"));
                    recordUpdateStmt.bindString(5, d.getString("s2"));
                    recordUpdateStmt.bindString(6, d.getString("s3"));
                    recordUpdateStmt.bindString(7, d.getString("s4"));
                    recordUpdateStmt.bindString(8, d.getString("s5"));
                    recordUpdateStmt.bindString(9, d.getString("s6"));
                    recordUpdateStmt.bindString(10, d.getString("s7"));
                    recordUpdateStmt.bindString(11, d.getString("s8"));
                    recordUpdateStmt.bindString(12, d.getString("s9"));
                    recordUpdateStmt.bindString(13, d.getString("s10"));
                    // The bell time passes through setDateString, so an empty or zero-date bell
                    // time is stored as NULL and the reminder queries skip that record.
                    setDateString(recordUpdateStmt,d.getString("BellTime"),14);
                    recordUpdateStmt.bindString(15,d.getString("SyncID"));

                    setDateString(recordUpdateStmt,d.getString("DateUpdate"),16);

                    recordUpdateStmt.bindLong(17,d.getLong("isDeleted"));

                    recordUpdateStmt.bindLong(18,d.getLong("Duration"));

                    recordUpdateStmt.bindLong(19,updateid);

                    recordUpdateStmt.execute();
                }
            }else{

                setStringOrNull(recordInsertStmt, d.getString("ClientID"), 1);

                recordInsertStmt.bindString(2, d.getString("Description"));
                setDateString(recordInsertStmt, d.getString("Date"), 3);
                recordInsertStmt.bindString(4, d.getString("s1"));
                recordInsertStmt.bindString(5, d.getString("s2"));
                recordInsertStmt.bindString(6, d.getString("s3"));
                recordInsertStmt.bindString(7, d.getString("s4"));
                recordInsertStmt.bindString(8, d.getString("s5"));
                recordInsertStmt.bindString(9, d.getString("s6"));
                recordInsertStmt.bindString(10, d.getString("s7"));
                recordInsertStmt.bindString(11, d.getString("s8"));
                recordInsertStmt.bindString(12, d.getString("s9"));
                recordInsertStmt.bindString(13, d.getString("s10"));
                setDateString(recordInsertStmt, d.getString("BellTime"), 14);
                recordInsertStmt.bindString(15, d.getString("SyncID"));


                setDateString(recordInsertStmt,d.getString("DateUpdate"),16);

                recordInsertStmt.bindLong(17, d.getLong("isDeleted"));

                recordInsertStmt.bindLong(18,d.getLong("Duration"));

                recordInsertStmt.execute();
            }
            cursor.close();
        }

        recordInsertStmt.close();
        recordUpdateStmt.close();
    }

    /**
     * Merges entity lists, as opposed to JSON, inside one transaction, in the order clients,
     * categories, records, then settings. New SyncIDs are saved and known ones are updated when
     * the incoming DateUpdate is strictly newer; any exception is printed and rolls back
     * everything.
     */
    public void synchronize(List<Client> newClients
            , List<Category> newCategories
            , List<Setting> newSets
            , List<Record> newRecords ){

        Debug.Log(this.getClass().toString(), "同步数据库开始..");

        long startTime = System.currentTimeMillis();

        try {
            database.beginTransaction();

            if (CodeUtils.isNotEmpty(newClients)) {
                for (int i = 0; i < newClients.size(); i++) {
                    Client client = newClients.get(i);
                    Client dbClient = this.findBySyncId(client.getSyncId(), Client.class);
                    if (dbClient == null) {
                        // For a Client this resolves to the save override above, so every inserted
                        // or updated client starts another background rebuild of the alarms.
                        this.save(client);
                    } else {

                        if(client.getDateUpdate() == null || dbClient.getDateUpdate() ==null){
                            continue;
                        }

                        //数据源的数据更新，替换本地数据
                        if(client.getDateUpdate().getTime() > dbClient.getDateUpdate().getTime()){
                            // The incoming object takes the local primary key so that update
                            // rewrites the existing row instead of adding one.
                            client.setId(dbClient.getId());
                            this.update(client);
                        }
                    }
                }
            }

            if (CodeUtils.isNotEmpty(newCategories)) {
                for (int i = 0; i < newCategories.size(); i++) {
                    Category category = newCategories.get(i);
                    Category dbCategory = this.findBySyncId(category.getSyncId(), Category.class);
                    if (dbCategory == null) {
                        // No Category overload exists in this class, so the inherited save and
                        // update write the category rows.
                        this.save(category);
                    } else {

                        if(category.getDateUpdate() == null || dbCategory.getDateUpdate() ==null){
                            continue;
                        }

                        if (category.getDateUpdate().getTime() > dbCategory.getDateUpdate().getTime()) {
                            category.setId(dbCategory.getId());
                            this.update(category);
                        }
                    }
                }
            }

            if (CodeUtils.isNotEmpty(newRecords)) {
                for (int i = 0; i < newRecords.size(); i++) {
                    Record record = newRecords.get(i);
                    Record dbRecord = this.findBySyncId(record.getSyncId(), Record.class);
                    if (dbRecord == null) {
                        this.save(record);
                    } else {

                        if(record.getDateUpdate() == null || dbRecord.getDateUpdate() ==null){
                            continue;
                        }

                        if (record.getDateUpdate().getTime() > dbRecord.getDateUpdate().getTime()) {
                            record.setId(dbRecord.getId());
                            this.update(record);
                        }
                    }
                }
            }

            if (CodeUtils.isNotEmpty(newSets) ) {
                // Only the first Setting is used; any others in the list are ignored.
                Setting setting = newSets.get(0);
                // SetService is given this service's helper and database handle, so its update
                // runs inside the transaction opened above.
                SetService setService = new SetService(context,sqlHelper,database);
                Setting dbSetting = setService.getAppSetting();

                // The settings row is replaced only when both timestamps exist and the incoming
                // one is strictly newer, the same rule the other groups follow.
                if (setting.getDateUpdate() != null && dbSetting.getDateUpdate() != null
                        && setting.getDateUpdate().getTime() > dbSetting.getDateUpdate().getTime()) {
                    setting.setId(dbSetting.getId());
                    setService.update(setting);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally block ends the transaction on every path; it is committed only if
            // setTransactionSuccessful was reached.
            database.endTransaction();
        }
        Debug.Log(this.getClass().toString(), "同步消耗时间.." + (System.currentTimeMillis() - startTime));
    }

    /**
     * Builds the upcoming agenda: records not yet over, plus birthdays up to a cutoff, plus one
     * Type 2 header entry per distinct Date, all sorted by UpcomingSort. Records are Type 0 and
     * birthdays Type 1.
     */
    public List<Upcoming> findUpcoming() {

        List<Upcoming> upcoming = new ArrayList<Upcoming>();
        Date now = new Date(System.currentTimeMillis());
        // UTC now as text; only its first four characters, the current year, are used below, to
        // project birthdays into this year and the next.
        String date = DateHelper.formatDate(DateHelper.getUTCByLocal(now));

        // A record stays upcoming until its date plus DURATION minutes has passed, with a NULL
        // duration taken as 0. Example: a meeting that started 20 minutes ago with DURATION 30 is
        // still listed.
        Cursor cursor = database.rawQuery("SELECT r.ID,r.date,r.Description, c.FIRST_NAME, c.LAST_NAME FROM T_RECORD r LEFT JOIN T_CLIENT c on r.CLIENT_ID = c.SYNC_ID WHERE r.date != '' and r.date is not null and datetime(r.Date , '+'|| ifnull(r.DURATION,0) ||' minutes')>= datetime(current_timestamp) AND r.DELETE_STATE = 0 AND c.DELETE_STATE = 0 ORDER BY r.date ASC", null);
        while (cursor.moveToNext()) {
            Upcoming up = new Upcoming();
            up.Type = 0;
            up.Description = cursor.getString(cursor.getColumnIndex("Description"));
            up.FullDate = cursor.getString(cursor.getColumnIndex("date"));
            up.FullDate = DateHelper.formatDateUTC2Local(DateHelper.parseDate(up.FullDate));
            // substring(11, 16) takes the HH:mm span of a yyyy-MM-dd HH:mm:ss string.
            up.Time = up.FullDate.substring(11, 16);
            up.Date = DateHelper.formatDateUTC2LocalWeek(DateHelper.parseDate(cursor.getString(cursor.getColumnIndex("date"))));
            up.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            up.Title = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
            upcoming.add(up);
        }
        cursor.close();

        // Birthday cutoff: one month from now, or the date of the last upcoming record if that is
        // later, so birthdays cover at least the same range as the records.
        String datetime;
        if (upcoming.size() > 0) {
            datetime = upcoming.get(upcoming.size() - 1).FullDate;
            Calendar calendar = Calendar.getInstance();
            // Adding one to MONTH lets Calendar roll over the year, so in December the cutoff
            // falls in January of the next year.
            calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+1);
            if (DateHelper.parseDate(datetime).compareTo(DateHelper.getUTCByLocal(calendar.getTime())) > 0) {
                datetime = upcoming.get(upcoming.size() - 1).FullDate;
            } else {
                datetime = DateHelper.formatDate(DateHelper.getUTCByLocal(calendar.getTime()));
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+1);
            datetime = DateHelper.formatDate(DateHelper.getUTCByLocal(calendar.getTime()));
        }
        // Each birthday is rewritten into the current year Y and into Y+1 and the two sets are
        // joined. Copies in Y from yesterday on and copies in Y+1 within a year are kept, so a
        // birthday already past this year still shows next year, and only copies before the cutoff
        // text remain.
        String sql = "Select * From (" +
                " SELECT Client.id AS 'ID', Client.FIRST_NAME AS FIRST_NAME, Client.Last_Name AS LAST_NAME, Client.Birthday AS BIRTHDAY,strftime('"
                + date.substring(0, 4)
                + "-%m-%d  00:00:00', Client.Birthday) AS 'Date', '1' AS 'Type' FROM T_CLIENT Client WHERE Client.DELETE_STATE =0 AND Birthday!='0000-00-00' And Birthday!='' And Date IS NOT NULL AND Date >= datetime(CURRENT_TIMESTAMP,'-1 day') UNION " +
                " SELECT Client.id AS 'ID', Client.FIRST_NAME AS FIRST_NAME, Client.Last_Name AS LAST_NAME,Client.Birthday AS BIRTHDAY ,strftime('"
                + (Integer.parseInt(date.substring(0,4))+ 1)
                + "-%m-%d 00:00:00', Client.Birthday) AS 'Date', '1' AS 'Type' FROM T_CLIENT Client WHERE Client.DELETE_STATE =0 AND Birthday!='0000-00-00' And Birthday!='' AND  Date IS NOT NULL AND Date < datetime(CURRENT_TIMESTAMP,'+1 year')) where Date < '" + datetime + "' ORDER BY Date ASC";
        cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Upcoming up = new Upcoming();
            up.Type = 1;
            // The first ten characters of the stored birthday, the date part, become the
            // description shown for a birthday entry.
            up.Description = cursor.getString(cursor.getColumnIndex("BIRTHDAY")).substring(0, 10);
            up.Date = DateHelper.formatDate(DateHelper.parseDate(cursor.getString(cursor.getColumnIndex("Date"))), DateHelper.DATE_FORMAT_WEEK);
            up.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            up.Title = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
            upcoming.add(up);
        }
        cursor.close();


        // Adds one header entry (Type 2, only Date set) per distinct Date string. The loop bound
        // is taken before appending, so new headers are not themselves visited.
        HashMap<String, String> dateSet = new HashMap<String, String>();
        int total = upcoming.size();
        for (int i = 0; i < total; i++) {
            if (dateSet.containsKey(upcoming.get(i).Date) == false) {
                dateSet.put(upcoming.get(i).Date, "");
                Upcoming up = new Upcoming();
                up.Date = upcoming.get(i).Date;
                up.Type = 2;
                upcoming.add(up);
            }
        }

        Collections.sort(upcoming, new UpcomingSort());

        return upcoming;
    }

    /**
     * Builds the past agenda: records whose date is before UTC now, birthdays already passed
     * within about the last year, and one Type 2 header per distinct Date, sorted newest first by
     * PastSort.
     */
    public List<Upcoming> findPast() {

        List<Upcoming> upcoming = new ArrayList<Upcoming>();
        Date now = new Date(System.currentTimeMillis());

        String date = DateHelper.formatDate(DateHelper.getUTCByLocal(now));

        // Unlike findUpcoming, duration is ignored here: a record counts as past as soon as its
        // start text is earlier than now.
        Cursor cursor = database.rawQuery("SELECT r.ID,r.date,r.Description, c.FIRST_NAME, c.LAST_NAME FROM T_RECORD r LEFT JOIN T_CLIENT c on r.CLIENT_ID = c.SYNC_ID WHERE r.date != '' and r.date is not null and r.date  < '" + date + "' AND r.DELETE_STATE = 0 AND c.DELETE_STATE = 0 ORDER BY r.date ASC", null);
        while (cursor.moveToNext()) {
            Upcoming up = new Upcoming();
            up.Type = 0;
            up.Description = cursor.getString(cursor.getColumnIndex("Description"));
            up.FullDate = cursor.getString(cursor.getColumnIndex("date"));
            up.FullDate = DateHelper.formatDateUTC2Local(DateHelper.parseDate(up.FullDate));
            up.Time = up.FullDate.substring(11, 16);
            up.Date = DateHelper.formatDateUTC2LocalWeek(DateHelper.parseDate(cursor.getString(cursor.getColumnIndex("date"))));
            up.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            up.Title = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
            upcoming.add(up);
        }
        cursor.close();

        // Birthdays are projected into the current year, keeping those before yesterday, and into
        // the previous year, keeping those from one year before yesterday on, so each passed
        // birthday of the last year appears.
        String sql = "Select * From ("
                + " SELECT Client.id AS 'ID', Client.FIRST_NAME AS FIRST_NAME, Client.Last_Name AS LAST_NAME, Client.Birthday AS BIRTHDAY,strftime('"
                + date.substring(0, 4)
                + "-%m-%d  00:00:00', Client.Birthday) AS 'Date', '1' AS 'Type' FROM T_CLIENT Client WHERE Client.DELETE_STATE =0 AND Birthday!='0000-00-00' And Birthday!='' And Date IS NOT NULL AND Date < datetime(CURRENT_TIMESTAMP,'-1 day') UNION " +
                " SELECT Client.id AS 'ID', Client.FIRST_NAME AS FIRST_NAME, Client.Last_Name AS LAST_NAME,Client.Birthday AS BIRTHDAY ,strftime('"
                + (Integer.parseInt(date.substring(0, 4)) - 1)
                + "-%m-%d 00:00:00', Client.Birthday) AS 'Date', '1' AS 'Type' FROM T_CLIENT Client WHERE Client.DELETE_STATE =0 AND Birthday!='0000-00-00' And Birthday!='' AND  Date IS NOT NULL AND Date >= datetime(datetime(CURRENT_TIMESTAMP,'-1 day'),'-1 year')) ORDER BY Date ASC";
        cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            Upcoming up = new Upcoming();
            up.Type = 1;
            up.Description = cursor.getString(cursor.getColumnIndex("BIRTHDAY")).substring(0, 10);
            up.Date = DateHelper.formatDate(DateHelper.parseDate(cursor.getString(cursor.getColumnIndex("Date"))), DateHelper.DATE_FORMAT_WEEK);
            up.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            up.Title = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
            upcoming.add(up);
        }
        cursor.close();

        HashMap<String, String> dateSet = new HashMap<String, String>();
        int total = upcoming.size();
        for (int i = 0; i < total; i++) {
            if (dateSet.containsKey(upcoming.get(i).Date) == false) {
                dateSet.put(upcoming.get(i).Date, "");
                Upcoming up = new Upcoming();
                up.Date = upcoming.get(i).Date;
                up.Type = 2;
                upcoming.add(up);
            }
        }

        Collections.sort(upcoming, new PastSort());

        return upcoming;
    }

    /**
     * Returns a cursor mixing future records (TYPE '0') and today's or later birthdays this year
     * (TYPE '1'), ordered by month-day-time while ignoring the year. The caller owns and must
     * close the cursor.
     */
    public Cursor findRecordAndBirthday(){
        // _id is ID joined with TYPE, so a record and a client with the same ID get different _id
        // values; a record with ID 12 gives "120" and a client with ID 12 gives "121".
        String sql = "SELECT  ID || TYPE as _id , * FROM (\n" +
                "SELECT \n" +
                "A.ID AS ID , '0' AS TYPE , STRFTIME('%m-%d %H:%M:%S',A.DATE) as ORDER_DATE , A.SYNC_ID AS SYNC_ID \n" +
                ", A.BELL_TIME as RECORD_BELL_TIME , A.DATE AS RECORD_DATE , A.DESCRIPTION AS RECORD_DESCRIPTION\n" +
                ",\tB.FIRST_NAME AS CLIENT_FIRST_NAME , B.LAST_NAME AS CLIENT_LAST_NAME , NULL AS CLIENT_BIRTHDAY \n" +
                "FROM T_RECORD A LEFT JOIN T_CLIENT B ON A.CLIENT_ID = B.SYNC_ID \n" +
                "WHERE A.DATE  > DATETIME(CURRENT_TIMESTAMP,'LOCALTIME') AND A.DELETE_STATE = 0 AND A.DATE IS NOT NULL AND B.DELETE_STATE = 0  \n" +
                "UNION\n" +
                "SELECT \n" +
                "ID AS ID , '1' AS TYPE , STRFTIME('%m-%d %H:%M:%S',BIRTHDAY ) AS ORDER_DATE , SYNC_ID AS SYNC_ID \n" +
                ", NULL AS RECORD_BELL_TIME , NULL AS RECORD_DATE , NULL AS RECORD_DESCRIPTION \n" +
                ", FIRST_NAME AS CLIENT_FIRST_NAME , LAST_NAME AS CLIENT_LAST_NAME , BIRTHDAY AS CLIENT_BIRTHDAY\n" +
                "FROM T_CLIENT\n" +
                "WHERE BIRTHDAY IS NOT NULL AND STRFTIME('%m-%d',BIRTHDAY) >= STRFTIME('%m-%d','NOW','LOCALTIME') AND DELETE_STATE = 0\n) ORDER BY ORDER_DATE " ;
        return database.rawQuery(sql,null);
    }

     /**
      * Returns a cursor of live clients with _id, a display NAME and both name parts, filtered by
      * key when one is given. The caller must close it.
      */
     public Cursor findCursorByKey(String key) {

        String tableName = DBUtils.getTableName(clazz);

        // every ?1 placeholder binds the same search pattern
        String keyPattern = "?1";
        String[] params = null;

        // The NAME column follows Cfg.sortBy: "LastFirst" puts the last name first, and every
        // other value gives first name then last name.
        String name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        if(Cfg.sortBy.equals("LastFirst")){
            name = "ifnull(LAST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("FirstLast")){
            name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        }

        String sql = "SELECT ID as _id,"+name+" FIRST_NAME as FirstName,LAST_NAME as LastName FROM " + tableName + " WHERE DELETE_STATE = 0 ";
        if(CodeUtils.isNotEmpty(key)) {
            // The key is matched against single fields and against both names joined in either
            // order with no separator, a space or a comma and space, so "Lee Ann" finds a client
            // with first name Ann and last name Lee.
            sql = sql + "and ((FirstName LIKE "
                    + keyPattern
                    + " OR LastName LIKE "
                    + keyPattern
                    + " OR Birthday LIKE "
                    + keyPattern
                    + " OR Email LIKE "
                    + keyPattern
                    + " OR Address LIKE "
                    + keyPattern
                    + " OR Mobile LIKE "
                    + keyPattern
                    + " OR Work LIKE "
                    + keyPattern
                    + " OR Home LIKE "
                    + keyPattern
                    + " OR Fax LIKE " +keyPattern
                    + ") OR ( (LastName || FirstName) LIKE "
                    + keyPattern
                    + " OR (LastName || ' ' || FirstName) LIKE "
                    + keyPattern
                    + " OR (LastName || ', ' || FirstName) LIKE "
                    + keyPattern
                    + " OR (FirstName || LastName) LIKE "
                    + keyPattern
                    + " OR (FirstName || ' ' || LastName) LIKE "
                    + keyPattern
                    + " OR (FirstName || ', ' || LastName) LIKE "
                    + keyPattern+ "))";
            // A single value is passed because ?1 is a numbered parameter; every occurrence takes
            // this same %key% pattern.
            params = new String[]{"%" + key + "%"};
        }
        // Cfg.sortOrder is appended verbatim after ORDER BY, so it must hold a valid SQL order
        // keyword.
        sql = sql + " ORDER BY LOWER(NAME) " + Cfg.sortOrder;

        return database.rawQuery(sql,params);
    }

    /**
     * Returns a cursor of live clients, optionally limited to one category and to a key;
     * Cfg.sortBy may also choose "Company", which makes NAME the company alone.
     */
    public Cursor findCursorByCategoryIdAndKey(String categoryId, String key) {

        String tableName = DBUtils.getTableName(clazz);
        String[] params =null;

        String name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        if(Cfg.sortBy.equals("LastFirst")){
            name = "ifnull(LAST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("FirstLast")){
            name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("Company")){
            name = "ifnull(COMPANY,'') AS NAME,";
        }

        // Parameters are collected in the same order their placeholders are appended, so either
        // filter can be left out without shifting the other.
        List<String> args = new ArrayList<String>();
        String sql = "SELECT ID as _id,"+name+" FIRST_NAME,LAST_NAME,COMPANY FROM " + tableName + " WHERE DELETE_STATE = 0 ";
        if(CodeUtils.isNotEmpty(categoryId)) {
            sql = sql + " and CATEGORY_ID = ?";
            args.add(categoryId);
        }
        if(CodeUtils.isNotEmpty(key)) {
            // One concatenation of names in several orders plus the company lets a single LIKE
            // test match first-last, last-first and run-together forms; for Ann Lee the text
            // contains "Ann Lee", "AnnLee" and "LeeAnn".
            sql = sql + " and ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') || ifnull(FIRST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') || ifnull(LAST_NAME,'') || ifnull(LAST_NAME,'') || ifnull(FIRST_NAME,'') || ifnull(COMPANY,'')   like ?  ";
            args.add("%" + key + "%");
        }
        if(!args.isEmpty()) {
            params = args.toArray(new String[args.size()]);
        }
        sql = sql + " ORDER BY LOWER(NAME) " + Cfg.sortOrder;

        return database.rawQuery(sql, params);
    }

    /**
     * Returns a cursor of live clients outside the given category, optionally filtered by key, for
     * listing clients that could be added to it.
     */
    public Cursor findCursorByNotCategoryId(String categoryId, String key) {

        String tableName = DBUtils.getTableName(clazz);
        String[] params =null;

        String name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        if(Cfg.sortBy.equals("LastFirst")){
            name = "ifnull(LAST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("FirstLast")){
            name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("Company")){
            name = "ifnull(COMPANY,'') AS NAME,";
        }

        // CATEGORY_ID != ? is never true for a NULL column in SQL, so the explicit IS NULL keeps
        // clients that have no category.
        String sql = "SELECT ID as _id,"+name+" FIRST_NAME,LAST_NAME,COMPANY FROM " + tableName + " WHERE DELETE_STATE = 0  and (CATEGORY_ID != ? or CATEGORY_ID is null)";
        params = new String[]{String.valueOf(categoryId)};
        if(CodeUtils.isNotEmpty(key)) {
            sql = sql + " and ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') || ifnull(FIRST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') || ifnull(LAST_NAME,'') || ifnull(LAST_NAME,'') || ifnull(FIRST_NAME,'') || ifnull(COMPANY,'')   like ?  ";
            params = new String[]{String.valueOf(categoryId), "%" + key + "%"};
        }
        sql = sql + " ORDER BY LOWER(NAME) " + Cfg.sortOrder;

        return database.rawQuery(sql, params);
    }

    /**
     * Same filters as findCursorByCategoryIdAndKey, but the key only matches first or last name
     * separately, and the rows are loaded into Client objects sorted by first name without case.
     */
    public List<Client> findAllByCategoryIdAndKey(String categoryId, String key) {

        List<Client> list  = new ArrayList<Client>();

        String tableName = DBUtils.getTableName(clazz);
        String[] params = null;

        List<String> args = new ArrayList<String>();
        String sql = "SELECT * FROM " + tableName + " WHERE DELETE_STATE = 0 ";
        if (CodeUtils.isNotEmpty(categoryId)) {
            sql = sql + " and CATEGORY_ID = ?";
            args.add(categoryId);
        }
        if (CodeUtils.isNotEmpty(key)) {
            sql = sql + " and ( FIRST_NAME like ? or LAST_NAME like ? ) ";
            args.add("%" + key + "%");
            args.add("%" + key + "%");
        }
        if (!args.isEmpty()) {
            params = args.toArray(new String[args.size()]);
        }
        sql = sql + " ORDER BY LOWER(FIRST_NAME) ";

        Cursor cursor = database.rawQuery(sql,params);

        while (cursor.moveToNext()){
            Client client = new Client();

            // DBUtils fills the Client's fields from the cursor columns; SELECT * supplies every
            // column it may need.
            DBUtils.setObjectPropertyByCursor(client,cursor);
            list.add(client);
        }
        cursor.close();

        return list;
    }

    /**
     * Finds the live client whose SyncId equals a record's CLIENT_ID value. The first match is
     * returned, and a SyncId with no live client makes list.get(0) throw
     * IndexOutOfBoundsException, so callers must pass an existing one.
     */
    public Client findClientByRecordClientID(String ClientID){

        List<Client> list  = new ArrayList<Client>();

        String tableName = DBUtils.getTableName(clazz);

        String sql = "select * from " + tableName + " where DELETE_STATE = 0 and SYNC_ID = ? ORDER BY LOWER(FIRST_NAME) ";

        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(ClientID)});

        while (cursor.moveToNext()){
            Client client = new Client();

            DBUtils.setObjectPropertyByCursor(client,cursor);

            list.add(client);
        }
        cursor.close();

        return list.get(0);
    }

    /**
     * Full-text search returning matching clients (Type 0) and matching records joined to their
     * clients (Type 1), ordered by client SyncID so each client's rows are adjacent.
     */
    public List<Search> findSearchListByKey(String key) {

        List<Search> list  = new ArrayList<Search>();

        // every ?1 placeholder binds the same search pattern
        String keyPattern = "?1";

        // Client rows fill the record columns with '' so both halves of the UNION have the same
        // eleven columns; only clients and records with a non-empty Sync_ID take part.
        String sql = "SELECT * FROM(SELECT '0' AS 'Type', Client.ID AS 'ClientID', Client.First_Name AS 'FirstName',Client.Last_Name AS 'LastName',Client.Company AS 'Company',"
                + "Client.Email AS 'Email',Client.Sync_ID AS 'ClientSyncID','' AS 'RecordID','' AS 'RecordDescription',"
                + "'' AS 'RecordDate','' AS 'RecordSyncID' FROM T_Client Client WHERE Client.DELETE_STATE = 0 "
                + "AND Client.Sync_ID is not null AND Client.Sync_ID != '' AND (("
                + "FirstName LIKE " + keyPattern + " OR LastName LIKE " + keyPattern + " OR Company LIKE " + keyPattern + " OR "
                + "Birthday LIKE " + keyPattern + " OR Email LIKE " + keyPattern + " OR Address LIKE " + keyPattern + " OR "
                + "Mobile LIKE " + keyPattern + " OR Work LIKE " + keyPattern + " OR Home LIKE " + keyPattern + " OR "
                + "Fax LIKE " + keyPattern + ") OR ( "
                + "(LastName || FirstName) LIKE " + keyPattern + " OR "
                + "(LastName || ' ' || FirstName) LIKE " + keyPattern + " OR "
                + "(LastName || ', ' || FirstName) LIKE " + keyPattern + " OR "
                + "(FirstName || LastName) LIKE " + keyPattern + " OR "
                + "(FirstName || ' ' || LastName) LIKE " + keyPattern + " OR "
                + "(FirstName || ', ' || LastName) LIKE " + keyPattern + " "
                + ") ) "
                + "UNION "
                + "SELECT '1' AS 'Type',Client.ID AS 'ClientID',Client.First_Name AS 'FirstName',Client.Last_Name AS 'LastName',Client.Company AS 'Company',"
                + "Client.Email AS 'Email',Client.Sync_ID AS 'ClientSyncID',Record.ID AS 'RecordID',Record.Description AS 'RecordDescription',"
                + "Record.Date AS 'RecordDate',Record.Sync_ID AS 'RecordSyncID' "
                + "FROM T_Client Client,T_Record Record "
                + "WHERE Record.DELETE_STATE = 0 AND Client.DELETE_STATE = 0 AND "
                + "Client.Sync_ID is not null AND Client.Sync_ID != '' AND "
                + "Record.Sync_ID is not null AND Record.Sync_ID != '' "
                + "AND Record.Date IS NOT NULL AND Record.Date != '0000-00-00 00:00:00'"
                + "AND Record.Client_ID = Client.Sync_ID "
                + "AND ("
                + "Record.Description LIKE " + keyPattern + " OR " + "Record.s1 LIKE " + keyPattern + " OR Record.s2 LIKE " + keyPattern + " OR " + "Record.s3 LIKE " + keyPattern + " OR " + "Record.s4 LIKE " + keyPattern + " OR "
                + "Record.s5 LIKE " + keyPattern + " OR Record.s6 LIKE " + keyPattern + " OR " + "Record.s7 LIKE " + keyPattern + " OR " + "Record.s8 LIKE " + keyPattern + " OR " + "Record.s9 LIKE " + keyPattern + " OR "
                + "Record.s10 LIKE " + keyPattern + " ) "+") ORDER BY ClientSyncID ASC";

        // One bind value covers every ?1 occurrence in both halves of the union.
        Cursor cursor = database.rawQuery(sql,new String[]{"%" + key + "%"});
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                Search search = new Search();
                search.Type = cursor.getInt(cursor.getColumnIndex("Type"));
                search.Client_ID = cursor.getInt(cursor.getColumnIndex("ClientID"));

                search.Client_SyncID = cursor.getString(cursor.getColumnIndex("ClientSyncID"));
                search.ClientName = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FirstName")), cursor.getString(cursor.getColumnIndex("LastName")));
                search.CompanyName = cursor.getString(cursor.getColumnIndex("Company"));
                search.Record_ID = cursor.getInt(cursor.getColumnIndex("RecordID"));
                search.Description = cursor.getString(cursor.getColumnIndex("RecordDescription"));
                search.DateTime = cursor.getString(cursor.getColumnIndex("RecordDate"));
                list.add(search);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Searches clients and records in two queries and merges them into one list ordered by client
     * SyncID; with an empty key it returns every live client and every record of a live client.
     */
    public List<Search> findListByKey(String key) {

        List<Search> list  = new ArrayList<Search>();

        String[] params =null;

        String name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        if(Cfg.sortBy.equals("LastFirst")){
            name = "ifnull(LAST_NAME,'') || ' ' || ifnull(FIRST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("FirstLast")){
            name = "ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') AS NAME,";
        }else if(Cfg.sortBy.equals("Company")){
            name = "ifnull(COMPANY,'') AS NAME,";
        }

        String sql = "SELECT ID as _id,"+name+" FIRST_NAME,LAST_NAME,COMPANY,SYNC_ID FROM T_CLIENT WHERE DELETE_STATE = 0 ";
        if(CodeUtils.isNotEmpty(key)) {
            // The client key test spans names, company, birthday, e-mail, phone fields and address
            // in one concatenated string, so one LIKE covers all of them.
            sql = sql + " and ifnull(FIRST_NAME,'') || ' ' || ifnull(LAST_NAME,'') || ifnull(FIRST_NAME,'') || ' ' || ifnull(COMPANY,'') || ' ' || ifnull(BIRTHDAY,'') || ' ' || ifnull(EMAIL,'') || ' ' || ifnull(MOBILE,'') || ' ' || ifnull(WORK,'') || ' ' || ifnull(HOME,'') || ' ' || ifnull(FAX,'') || ' ' || ifnull(ADDRESS,'')  like ?  ";
            params = new String[]{"%" + key + "%"};
        }
        sql = sql + " ORDER BY LOWER(NAME) " + Cfg.sortOrder;

        Cursor cursor = database.rawQuery(sql, params);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                Search search = new Search();
                search.Type = 0;
                search.Client_ID = cursor.getInt(cursor.getColumnIndex("_id"));
                search.Client_SyncID = cursor.getString(cursor.getColumnIndex("SYNC_ID"));
                search.ClientName = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
                search.CompanyName = cursor.getString(cursor.getColumnIndex("COMPANY"));
                search.Description = "";
                list.add(search);
            }
        }
        cursor.close();


        String sql2 = "SELECT r.ID as recordID,c.ID as clientID,c.SYNC_ID,r.date,r.Description, c.FIRST_NAME, c.LAST_NAME FROM T_RECORD r LEFT JOIN T_CLIENT c on r.CLIENT_ID = c.SYNC_ID WHERE r.DELETE_STATE = 0 AND c.DELETE_STATE = 0 ";
        if(CodeUtils.isNotEmpty(key)) {
            // params is replaced here, so the record query gets its own %key% value; with no key
            // it still holds the client query's null.
            sql2 = sql2 + " and ifnull(Description,'') || ' ' || ifnull(S1,'') || ifnull(S2,'') || ' ' || ifnull(S3,'') || ' ' || ifnull(S4,'') || ' ' || ifnull(S5,'') || ' ' || ifnull(S6,'') || ' ' || ifnull(S7,'') || ' ' || ifnull(S8,'') || ' ' || ifnull(S9,'') || ' ' || ifnull(S10,'')  like ?  ";
            params = new String[]{"%" + key + "%"};
        }
        sql2 = sql2 + "ORDER BY r.date ASC";

        cursor = database.rawQuery(sql2, params);
        if(cursor.getCount()>0) {
            while (cursor.moveToNext()) {
                Search search = new Search();
                search.Type = 1;
                search.Client_ID = cursor.getInt(cursor.getColumnIndex("clientID"));
                search.Record_ID = cursor.getInt(cursor.getColumnIndex("recordID"));

                search.Client_SyncID = cursor.getString(cursor.getColumnIndex("SYNC_ID"));
                search.ClientName = ContactOrder.SortBy(cursor.getString(cursor.getColumnIndex("FIRST_NAME")), cursor.getString(cursor.getColumnIndex("LAST_NAME")));
                search.CompanyName = "";
                search.Description = cursor.getString(cursor.getColumnIndex("Description"));
                search.DateTime = cursor.getString(cursor.getColumnIndex("date"));
                list.add(search);
            }
        }
        cursor.close();

        // Collections.sort is stable, so within one client the client entry, added first, stays
        // before its records, and the records keep their ascending date order.
        Collections.sort(list, new Comparator<Search>() {
            @Override
            public int compare(Search search, Search search1) {
                return search.Client_SyncID.compareTo(search1.Client_SyncID);
            }
        });

        return list;
    }
}
