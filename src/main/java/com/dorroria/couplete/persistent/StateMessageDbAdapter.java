/*
 * Keeps StateMessage objects in the MESSAGES table through the shared SQLiteDbAdapter. Building
 * the single instance creates the table, so SQLiteDbAdapter.setContext must have been called
 * first. The FLAG column packs three values: bit 0 is who, bit 1 is read and bit 2 is removed.
 * getContentValues encodes them for writes, and the cursor parser decodes them on every query. Ids
 * are embedded in SQL literals after their quotes are doubled.
 */
package com.dorroria.couplete.persistent;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.util.AppCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;

public class StateMessageDbAdapter {
	
	private static final String TABLE_NAME = "MESSAGES";
	private static final String KEY_ID = "ID";
	private static final String KEY_SENDER_ID = "SENDER_ID";
	private static final String KEY_TYPE = "TYPE";
	private static final String KEY_MSG = "MSG";
	private static final String KEY_EXTRA = "EXTRA";
	private static final String KEY_TIMESTAMP = "TIMESTAMP";
	private static final String KEY_FLAG = "FLAG";
	
	static StateMessageDbAdapter instance;
	private SQLiteDbAdapter dbAdapter;
	
	public static StateMessageDbAdapter getInstance() {
		if (instance == null) {
			instance = new StateMessageDbAdapter();
		}
		
		return instance;
	}
	
	private StateMessageDbAdapter() {
		dbAdapter = SQLiteDbAdapter.getInstance();
		createTable();
	}
	
	/**
	 * IF NOT EXISTS makes repeat calls harmless, and the column order here is the order the parser
	 * reads by index.
	 */
	public void createTable() {
		String query = String.format("CREATE TABLE IF NOT EXISTS %s(" +
			"%s TEXT PRIMARY KEY NOT NULL," +
			"%s TEXT," +
			"%s INTEGER," +
			"%s TEXT," +
			"%s TEXT," +
			"%s INTEGER," +
			"%s INTEGER" +
			")",
			new Object[] { TABLE_NAME, KEY_ID, KEY_SENDER_ID, KEY_TYPE, KEY_MSG, KEY_EXTRA, KEY_TIMESTAMP, KEY_FLAG });
		dbAdapter.executeQuery(query);
	}
	
	public void clearTable() {
		deleteAllRecords();
	}
	
	private SQLiteDbAdapter.CursorParser<StateMessage> stateMessageCursorParser = new SQLiteDbAdapter.CursorParser<StateMessage>() {
		@Override
		public StateMessage parseObject(Cursor cursor) {
			StateMessage message = new StateMessage();
			// Columns are read by position, so this depends on SELECT * returning them in the
			// order createTable defines.
			message.id = cursor.getString(0);
			message.senderId = cursor.getString(1);
			message.type = cursor.getInt(2);
			message.msg = cursor.getString(3);
			message.extra = cursor.getString(4);
			message.dateTime = new DateTime(cursor.getLong(5));
			// For example, flag 6 (binary 110) gives who 0, isRead true and isRemoved true.
			int flag = cursor.getInt(6);
			message.who = flag % 2;
			message.isRead = (flag >> 1) % 2 == 1;
			message.isRemoved = (flag >> 2) % 2 == 1;
			
			// Rows from another sender are shown as PARTNER whatever the stored who bit says. The
			// check is skipped when the current user id is null.
			if (AppCache.getInstance().getUser().id != null && !AppCache.getInstance().getUser().id.equals(message.senderId)) {
				message.who = StateMessage.PARTNER; // 현재 사용자가 보내지 않은 메시지는 상대방 메시지로 표시
			}
			
			return message;
		}
	};
	
	// SQL 문자열 리터럴 안의 작은따옴표를 이스케이프
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil, so the value can sit inside a single-quoted
		// literal. A null stays null, and String.format then writes it as the text null.
		return value != null ? value.replace("'", "''") : null;
	}
	
	public void insertRecord(StateMessage message) {
		ContentValues values = getContentValues(message);
		// The shared insert uses replace, so a message with an existing id overwrites the stored
		// row.
		dbAdapter.insertRecord(TABLE_NAME, values);
	}
	
	public void insertRecords(Collection<StateMessage> messages) {
		for (StateMessage message : messages) {
			insertRecord(message);
		}
	}
	
	public StateMessage getMessage(String id) {
		String query = String.format("SELECT * FROM %s WHERE (%s = '%s')", TABLE_NAME, KEY_ID, escapeSql(id));
		// Null when no row has this id.
		StateMessage message = (StateMessage) dbAdapter.getRecord(query, stateMessageCursorParser);
		
		return message;
	}
	
	public List<StateMessage> getMessages() {
		List<StateMessage> messageList = new ArrayList<StateMessage>();
		String query = String.format("SELECT * FROM %s ORDER BY %s ASC", TABLE_NAME, KEY_TIMESTAMP);
		messageList = (List<StateMessage>) dbAdapter.getRecords(query, stateMessageCursorParser);
		
		return messageList;
	}
	
	/**
	 * id 메시지보다 이전 메시지들을 최신순으로 가져옴 (limit이 0 이하면 전부)
	 */
	public List<StateMessage> getMessages(String id, int limit) {
		List<StateMessage> messageList = new ArrayList<StateMessage>();
		
		Long baseTimestamp = 0L;
		if (id != null) {
			// Reads the base message's timestamp, and if the id is not found the base stays 0 and
			// no timestamp filter is applied.
			String query = String.format("SELECT %s FROM %s WHERE (%s = '%s')", KEY_TIMESTAMP, TABLE_NAME, KEY_ID, escapeSql(id));
			Cursor cursor = dbAdapter.getReadableDatabase().rawQuery(query, null);
			if (cursor.moveToFirst()) {
				baseTimestamp = cursor.getLong(0);
			}
			cursor.close();
		}
		
		String query = String.format("SELECT * FROM %s", TABLE_NAME);
		
		// For example, base 1000 and limit 20 give SELECT * FROM MESSAGES WHERE (TIMESTAMP < 1000)
		// ORDER BY TIMESTAMP DESC LIMIT 20.
		if (baseTimestamp != 0) {
			query += " WHERE (" + KEY_TIMESTAMP + " < " + baseTimestamp + ")";
		}
		
		query += " ORDER BY " + KEY_TIMESTAMP + " DESC";
		
		if (limit > 0) {
			query += " LIMIT " + limit;
		}
		
		messageList = (List<StateMessage>) dbAdapter.getRecords(query, stateMessageCursorParser);
		
		return messageList;
	}
	
	public List<StateMessage> getMessagesByUser(String userId) {
		List<StateMessage> messageList = new ArrayList<StateMessage>();
		String query = String.format("SELECT * FROM %s WHERE (%s = '%s') ORDER BY %s ASC", TABLE_NAME, KEY_SENDER_ID, escapeSql(userId), KEY_TIMESTAMP);
		messageList = (List<StateMessage>) dbAdapter.getRecords(query, stateMessageCursorParser);
		
		return messageList;
	}
	
	public List<StateMessage> getPhotoMessages() {
		// Selects type 1 rows whose FLAG is below 4, meaning the removed bit is clear, oldest
		// first.
		String query = String.format("SELECT * FROM %s WHERE (%s = '%d') AND (%s < 4) ORDER BY %s ASC", TABLE_NAME, KEY_TYPE, 1, KEY_FLAG, KEY_TIMESTAMP);
		return (List<StateMessage>) dbAdapter.getRecords(query, stateMessageCursorParser);
	}
	
	public void updateRecords(Collection<StateMessage> stateMessages) {
		for (StateMessage message : stateMessages) {
			updateRecord(message);
		}
	}
	
	public void updateRecord(StateMessage message) {
		ContentValues values = getContentValues(message);
		dbAdapter.updateRecord(TABLE_NAME, KEY_ID, values);
	}
	
	public void setRecordRemoved(StateMessage message) {
		message.isRemoved = true;
		// The new flag value reaches the database only through the update keyed on the message id.
		updateRecord(message);
	}
	
	public void setAllRecordsRemoved() {
		// Adds 4 only to rows without the removed bit, so 3 becomes 7 while the who and read bits
		// stay as they were.
		String query = String.format("UPDATE %s SET %s = %s + 4 WHERE %s < 4", TABLE_NAME, KEY_FLAG, KEY_FLAG, KEY_FLAG);
		dbAdapter.executeQuery(query);
	}
	
	public void deleteAllRecords() {
		dbAdapter.deleteAllRecords(TABLE_NAME);
	}
	
	public int getUnreadMessageCount() {
		// Flag exactly 1 means who bit 1, unread and not removed.
		return dbAdapter.getTableSize(TABLE_NAME, String.format("%s = 1", KEY_FLAG));
	}
	
	public void removeUnreadFlags(int who) {
		if (who == StateMessage.ME) {
			// Rows with flag 0 become 2, so they are marked read, and removed rows are left alone.
			String query = String.format("UPDATE %s SET %s = 2 WHERE %s = 0", TABLE_NAME, KEY_FLAG, KEY_FLAG);
			dbAdapter.executeQuery(query);
		}
		else {
			// Rows with flag 1 become 3, so they are marked read.
			String query = String.format("UPDATE %s SET %s = 3 WHERE %s = 1", TABLE_NAME, KEY_FLAG, KEY_FLAG);
			dbAdapter.executeQuery(query);
		}
	}
	
	private ContentValues getContentValues(StateMessage message) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, message.id);
		values.put(KEY_SENDER_ID, message.senderId);
		values.put(KEY_TYPE, message.type);
		values.put(KEY_MSG, message.msg);
		values.put(KEY_EXTRA, message.extra);
		// dateTime must be non-null, and it is stored as epoch milliseconds.
		values.put(KEY_TIMESTAMP, message.dateTime.toDate().getTime());
		// For example, who 1, read and not removed gives 1 + 2 + 0 = 3. The decoding assumes who
		// is 0 or 1.
		values.put(KEY_FLAG, message.who + (message.isRead ? 2 : 0) + (message.isRemoved ? 4 : 0));
		
		return values;
	}
}
