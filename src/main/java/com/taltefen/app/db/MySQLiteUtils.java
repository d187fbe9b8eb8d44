/*
 * Wraps a writable handle on the keyList table with raw insert, delete, update and query helpers
 * keyed by mac. Higher-level methods read rows into KeyListModel.DataBean through queryKeyList,
 * which by default hides short-term keys outside their time window. They then write changes back
 * by rebuilding the whole row in getContentValues and updating by mac. The isRefreshTime flag "1"
 * makes each such write stamp lastRequestTime with the current time in milliseconds. setTimeFalse
 * stamps the flagged keys and then resets every visible flag to "0".
 */
package com.taltefen.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltefen.app.TaltefenConfigs;
import com.taltefen.app.entity.KeyListModel;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MySQLiteUtils {
    private SQLiteDatabase db;
    private String TABLE_KEY_LIST = "keyList";

    public MySQLiteUtils(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        // Opening here runs MySQLiteOpenHelper.onCreate on first use, so the table exists before
        // any method below touches db.
        db = helper.getWritableDatabase();
    }

    /**
     * 添加钥匙
     *
     * @param value
     */
    public void addKey(ContentValues value) {
        // lock_id is the primary key, so inserting a second row with the same lock_id fails;
        // SQLiteDatabase.insert then returns -1 instead of throwing.
        db.insert(TABLE_KEY_LIST, null, value);
    }

    /**
     * 删除所有钥匙
     */
    public void deleteKeys() {
        db.delete(TABLE_KEY_LIST, null, null);
    }

    /**
     * 删除某一条
     *
     * @param lockMac
     */
    public void deleteOneKey(String lockMac) {
        // Matches on mac rather than the primary key, removing every row with that mac; no match
        // is a no-op.
        db.delete(TABLE_KEY_LIST, "mac=?", new String[]{lockMac});
    }

    /**
     * 更新某一条
     *
     * @param lockMac
     */
    public void updateOneKey(String lockMac, ContentValues value) {
        db.update(TABLE_KEY_LIST, value, "mac=?", new String[]{lockMac});
    }

    /**
     * 查询所有钥匙
     *
     * @return
     */
    public Cursor queryKeys() {
        // The caller owns the returned cursor and must close it.
        return db.query(TABLE_KEY_LIST, null, null, null, null, null, null);
    }


    /**
     * 查询所有钥匙，按最近使用时间倒序
     *
     * @return
     */
    public Cursor queryKeysDESC() {
        // lastRequestTime is stored as text, so this orders by string comparison, which agrees
        // with numeric order only while the millisecond strings have the same length.
        return db.query(TABLE_KEY_LIST, null, null, null, null, null, "lastRequestTime DESC");
    }

    /**
     * 查询钥匙列表，短期钥匙只返回在有效期内的
     */
    public List<KeyListModel.DataBean> queryKeyList() {
        return queryKeyList(false);
    }

    /**
     * 查询钥匙列表；all 为 true 时也返回有效期外的短期钥匙
     */
    private List<KeyListModel.DataBean> queryKeyList(boolean all) {
        List<KeyListModel.DataBean> list = new ArrayList<>();
        Cursor cursor = queryKeys();
        list.clear();
        while (cursor.moveToNext()) {
            KeyListModel.DataBean baseModel = new KeyListModel.DataBean();
            baseModel.setAccess_id(cursor.getString(cursor.getColumnIndex("access_id")));
            baseModel.setLock_id(cursor.getString(cursor.getColumnIndex("lock_id")));
            baseModel.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));

            baseModel.setDirection(cursor.getString(cursor.getColumnIndex("direction")));
            baseModel.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            baseModel.setLockName(cursor.getString(cursor.getColumnIndex("lockName")));
            baseModel.setLockColor(cursor.getString(cursor.getColumnIndex("lockColor")));
            baseModel.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
            baseModel.setStart_at(cursor.getString(cursor.getColumnIndex("start_at")));
            baseModel.setEnd_at(cursor.getString(cursor.getColumnIndex("end_at")));
            baseModel.setMD5Mac(cursor.getString(cursor.getColumnIndex("MD5Mac")));
            baseModel.setTempKeepTime(cursor.getString(cursor.getColumnIndex("tempKeepTime")));
            baseModel.setForeverKeepTime(cursor.getString(cursor.getColumnIndex("foreverKeepTime")));
            baseModel.setLastRequestTime(cursor.getString(cursor.getColumnIndex("lastRequestTime")));
            baseModel.setIsRefreshTime(cursor.getString(cursor.getColumnIndex("isRefreshTime")));
            baseModel.setLock_Key(cursor.getString(cursor.getColumnIndex("lockKey")));
            String rType = cursor.getString(cursor.getColumnIndex("Rtype"));
            baseModel.setRtype(rType);
            // Unless all is set, short-term keys are kept only while the current time lies
            // between start_at and end_at; every other type is always returned.
            if (!all && rType.equals(TaltefenConfigs.PER_SHORT)) {
                String start_at = cursor.getString(cursor.getColumnIndex("start_at"));
                String end_at = cursor.getString(cursor.getColumnIndex("end_at"));
                // A value not in this pattern leaves the matching date null, and that null is what
                // reaches DateUtil.isTimeAccess.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date startDate = null, endDate = null;
                try {
                    startDate = sdf.parse(start_at);
                    endDate = sdf.parse(end_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (DateUtil.isTimeAccess(startDate, DateUtil.getCurDate())
                        && DateUtil.isTimeAccess(DateUtil.getCurDate(), endDate)) {
                    list.add(baseModel);
                }
            } else {
                list.add(baseModel);
            }
        }
        // The list is freshly built on each call, so callers may change it without touching the
        // table.
        cursor.close();
        return list;
    }

    /**
     * 从本地数据库删除该mac对应的钥匙
     *
     * @param mac
     */
    public void deleteKeyFromDB(String mac) {
        // Uses the filtered list, so a short-term key outside its window is not found and stays in
        // the table; repeated matches only repeat an already completed delete by mac.
        List<KeyListModel.DataBean> databeans = queryKeyList();
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                if (databeans.get(i).getMac().equals(mac)) {
                    this.deleteOneKey(mac);
                }
            }
        }
    }

    /**
     * 更改钥匙的名字，钥匙的颜色
     *
     * @param mac
     * @param keyName
     * @param keyColor
     */
    public void updateKeyNameFromDB(String mac, String keyName, String keyColor) {
        List<KeyListModel.DataBean> databeans = queryKeyList();
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                if (databeans.get(i).getMac().equals(mac)) {
                    // Passing "1" stamps lastRequestTime with the current time, so a rename also
                    // moves the key to the front of queryKeysDESC; an empty name or color keeps
                    // the stored one.
                    this.updateOneKey(mac, getContentValues(databeans.get(i), keyName, keyColor, null, "1", null));
                }
            }
        }
    }

    /**
     * 更改钥匙的lockKey
     *
     * @param mac
     * @param lockkey
     */
    public void updateLockKey(String mac, String lockkey) {
        // Every row, as in the existence check of addKeyRecordToDB, so a short-term key outside
        // its window gets the new lockKey too.
        List<KeyListModel.DataBean> databeans = queryKeyList(true);
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                if (databeans.get(i).getMac().equals(mac)) {
                    // An empty lockkey keeps the stored value, and the row is flagged "1" and
                    // re-stamped like the other updates.
                    this.updateOneKey(mac, getContentValues(databeans.get(i), null, null, null, "1", lockkey));
                }
            }
        }
    }

    /**
     * 更新开关方向
     *
     * @param mac
     * @param direction
     */
    public void updateKeyDirectcionFromDB(String mac, String direction) {
        List<KeyListModel.DataBean> databeans = queryKeyList();
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                if (databeans.get(i).getMac().equals(mac)) {
                    // An empty direction keeps the stored one; mac selects every row sharing it.
                    this.updateOneKey(mac, getContentValues(databeans.get(i), null, null, direction, "1", null));
                }
            }
        }
    }

    /**
     * 更新标志位为"1"的有效钥匙的使用时间
     */
    public void updateTimeFromDB() {
        List<KeyListModel.DataBean> databeans = queryKeyList();
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                // Only flagged rows get a fresh lastRequestTime, and their flag stays "1".
                if (databeans.get(i).getIsRefreshTime().equals("1")) {
                    this.updateOneKey(databeans.get(i).getMac(), getContentValues(databeans.get(i), null, null, null, "1", null));
                }
            }
        }
    }

    /**
     * 先更新使用时间，再将所有有效钥匙的时间更新标志位设为"0"
     */
    public void setTimeFalse() {
        // The stamp must come first: once the flags below are set to "0", updateTimeFromDB would
        // find no flagged rows to stamp.
        updateTimeFromDB();
        // Re-read after the stamp, so passing "0" below copies the timestamp just written instead
        // of an older one.
        List<KeyListModel.DataBean> databeans = queryKeyList();
        if (databeans != null && databeans.size() > 0) {
            for (int i = 0; i < databeans.size(); i++) {
                // Every visible key is cleared, flagged or not; short-term keys outside their
                // window keep their flag.
                this.updateOneKey(databeans.get(i).getMac(), getContentValues(databeans.get(i), null, null, null, "0", null));
            }
        }
    }

    /**
     * 将钥匙添加到数据库中 (首次添加，已存在则更新lockkey)
     *
     * @param model
     */
    public void addKeyRecordToDB(KeyListModel.DataBean model) {
        // Scans every row, with no time filter, so an expired short-term key with the same mac
        // counts as existing.
        Cursor cursor = queryKeys();
        try {
            boolean flag = true;
            if (cursor.getCount() != 0) {
                flag = true;
                while (cursor.moveToNext()) {
                    String mac = cursor.getString(cursor.getColumnIndex("mac"));
                    if (mac.equals(model.getMac())) {
                        flag = false;
                        break;
                    } else {
                        flag = true;
                    }
                }
            } else {
                flag = true;
            }
            if (flag) {
                // A new key is inserted flagged "1" with lastRequestTime set to now.
                addKey(getContentValues(model, null, null, null, "1", null));
            } else {
                // For an existing mac only lockKey changes; every other field in model is ignored.
                this.updateLockKey(model.getMac(), model.getLock_Key());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Builds a full row from model; keyName, keyColor, direction and lockKey override the model's
     * value only when CommonUtils.isEmpty says they are not empty. isRefresh must not be null: "1"
     * stamps the current time, and any other value keeps the model's lastRequestTime.
     */
    public ContentValues getContentValues(KeyListModel.DataBean model, String keyName,
                                          String keyColor, String direction, String isRefresh, String lockKey) {
        ContentValues value = new ContentValues();
        value.put("lock_id", model.getLock_id());
        value.put("access_id", model.getAccess_id());
        value.put("user_id", model.getUser_id());
        if (!CommonUtils.isEmpty(keyName)) {
            value.put("lockName", keyName);
        } else {
            value.put("lockName", model.getLockName());
        }
        if (!CommonUtils.isEmpty(keyColor)) {
            value.put("lockColor", keyColor);
        } else {
            value.put("lockColor", model.getLockColor());
        }
        if (!CommonUtils.isEmpty(lockKey)) {
            value.put("lockKey", lockKey);
        } else {
            value.put("lockKey", model.getLock_Key());
        }
        value.put("Rtype", model.getRtype());
        value.put("start_at", model.getStart_at());
        value.put("end_at", model.getEnd_at());
        value.put("mac", model.getMac());
        if (!CommonUtils.isEmpty(direction)) {
            value.put("direction", direction);
        } else {
            value.put("direction", model.getDirection());
        }
        value.put("MD5Mac", model.getMD5Mac());
        value.put("tempKeepTime", model.getTempKeepTime());
        value.put("foreverKeepTime", model.getForeverKeepTime());
        if (isRefresh.equals("1")) {
            value.put("lastRequestTime", System.currentTimeMillis() + "");
        } else {
            value.put("lastRequestTime", model.getLastRequestTime() + "");
        }
        value.put("isRefreshTime", isRefresh);

        return value;
    }

}
