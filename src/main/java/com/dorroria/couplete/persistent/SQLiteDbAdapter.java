/*
 * Single shared SQLiteOpenHelper for the COUPLETE database that creates no tables itself and gives
 * table adapters generic insert, update, delete, count and query helpers.
 * SQLiteDbAdapter.setContext must run before the first getInstance call, because the instance is
 * built from that stored context. Each helper opens the database, does one operation and closes it
 * in finally. Exceptions are swallowed, so a failure shows only as no change, 0, or an empty or
 * partial result. The instance methods are synchronized, so these operations on the shared
 * instance never overlap.
 */
package com.dorroria.couplete.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

public class SQLiteDbAdapter extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "COUPLETE";
	private static final int DATABASE_VERSION = 1;
	
	public interface CursorParser<E> {
		public E parseObject(Cursor cursor);
	}
	
	/**
	 * Read only when getInstance first builds the instance, so a later setContext does not change
	 * the existing adapter.
	 */
	private static Context context;
	private static SQLiteDbAdapter mInstance;
	
	private static final String TAG = "SQLiteOpenAdapter";
	
	public static void setContext(Context ctx) {
		context = ctx;
	}
	
	public static SQLiteDbAdapter getInstance() {
		if (mInstance == null) {
			mInstance = new SQLiteDbAdapter(context);
		}
		
		return mInstance;
	}
	
	private SQLiteDbAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// 테이블은 각 어댑터가 직접 생성함
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		
	}
	
	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate does nothing, so a version change keeps the existing tables exactly as they
		// are.
		onCreate(db);
	}
	
	// ========================================================================
	// SQLite Database 작업 함수
	// ========================================================================
	
	// 테이블 버리기
	public synchronized void dropTable(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		db.close();
	}
	
	// 레코드 하나 넣기
	public synchronized void insertRecord(String tableName, ContentValues contentValues) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			// replace works as INSERT OR REPLACE, so a row whose primary key is already present is
			// overwritten instead of being rejected.
			db.replace(tableName, null, contentValues);
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 레코드 여러개 넣기
	public synchronized void insertRecords(String tableName, Collection<ContentValues> contentValues) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			
			// There is no enclosing transaction, so each replace commits on its own.
			for (ContentValues contentValue : contentValues) {
				db.replace(tableName, null, contentValue);
			}
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 레코드 업데이트
	public synchronized void updateRecord(String tableName, String keyColumn, ContentValues contentValues) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			
			// The key value is read from contentValues itself, so contentValues must contain
			// keyColumn, which is also written back with the same value.
			db.update(tableName, contentValues, String.format("%s = ?", keyColumn), new String[] { contentValues.getAsString(keyColumn) });
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 레코드 삭제
	public synchronized void deleteRecords(String tableName, String keyColumn, String[] keyValues) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			
			// keyValues binds the single placeholder, so it must hold exactly one value.
			db.delete(tableName, String.format("%s = ?", keyColumn), keyValues);
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 레코드 전체삭제
	public synchronized void deleteAllRecords(String tableName) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			
			// A null where clause deletes every row but keeps the table.
			db.delete(tableName, null, null);
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 레코드 수 구하기
	public synchronized int getTableSize(String tableName, String condition) {
		SQLiteDatabase db = null;
		// Stays 0 if opening or querying fails.
		int result = 0;
		
		try {
			db = getReadableDatabase();
			// The condition is spliced in as raw SQL, so "FLAG = 1" gives "SELECT * FROM T WHERE
			// FLAG = 1", and the result is the cursor's row count.
			String query = "SELECT * FROM " + tableName + (condition != null ? " WHERE " + condition : "");
			Cursor cursor = db.rawQuery(query, null);
			result = cursor.getCount();
			cursor.close();
		}
		catch (Exception e) {
			// 오류 시 현재까지의 결과를 반환
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return result;
	}
	
	// 쿼리 실행 (리턴값 없음)
	public synchronized void executeQuery(String query) {
		SQLiteDatabase db = null;
		
		try {
			db = getWritableDatabase();
			
			db.execSQL(query);
		}
		catch (Exception e) {
			// 오류는 무시함
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	// 쿼리 실행 (여러 레코드 리턴)
	public synchronized Collection getRecords(String query, CursorParser cursorParser) {
		SQLiteDatabase db = null;
		Collection<Object> recordSet = new ArrayList<Object>();
		
		try {
			db = getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			
			// moveToFirst is false for an empty result, so no rows give an empty collection.
			if (cursor.moveToFirst()) {
				do {
					Object record = cursorParser.parseObject(cursor);
					recordSet.add(record);
				}
				while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		catch (Exception e) {
			// 오류 시 현재까지 읽은 레코드를 반환
		}
		finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		
		return recordSet;
	}
	
	// 쿼리 실행 (단일 레코드 리턴)
	public synchronized Object getRecord(String query, CursorParser cursorParser) {
		Collection recordSet = getRecords(query, cursorParser);
		// Runs the full query and returns only the first parsed row, or null when none match.
		return recordSet.isEmpty() ? null : recordSet.iterator().next();
	}
}
