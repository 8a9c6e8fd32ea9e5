/*
 * Runs JSON-described SQL requests against a local SQLite cache and reports the outcomes through
 * an Android Handler. Writes go through updateOrInsert, which wraps one or many query descriptions
 * in a single transaction and turns each data item into a parameterized "replace into" statement.
 * Reads go through selectSQL, which turns each cursor row into a JSON array of column strings.
 * Both post a message whose what is a callback type and whose obj holds the callback name, an
 * errorCode of 0 or 1, and an optional result.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseAPI {
	private static final String DATABASE_NAME = "allatraCache.db";
	private static final int DATABASE_VERSION = 1;
	private Context mContext;
	private Handler mBridgeHandler;
	private DatabaseHelper mOpenHelper;

	public DatabaseAPI(Context context, Handler bridgeHandler) {
		mContext = context;
		mBridgeHandler = bridgeHandler;
		mOpenHelper = new DatabaseHelper(mContext);
		// Opening the writable database here makes the helper create the cache file at
		// construction instead of on the first request.
		mOpenHelper.getWritableDatabase();
	}

	/**
	 * Statements run in array order and the first failing one throws, leaving earlier ones applied
	 * unless a caller's transaction is open, as it is when updateOrInsertSingleItem calls this.
	 */
	public void execMultipleSQL(JSONArray sqls) throws JSONException {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		for (int i = 0; i < sqls.length(); i++) {
			String sql = sqls.getString(i);
			db.execSQL(sql);
		}
	}

	public void execSQL(String sql) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Nothing is posted when the callback name is empty (optString gives "" when it is absent) or
	 * there is no handler, and any exception here is swallowed, so the caller then never hears
	 * back.
	 */
	private void sendResult(int callbackType, int errorCode, String resultCallback, JSONObject result) {
		try {
			if (resultCallback.length() > 0 && mBridgeHandler != null) {
				JSONObject returnJson = new JSONObject();
				returnJson.put("callback", resultCallback);
				returnJson.put("errorCode", errorCode);
				if (result != null) {
					returnJson.put("result", result);
				}
				mBridgeHandler.sendMessage(mBridgeHandler.obtainMessage(callbackType, returnJson));
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Every item shares one transaction, which is committed only if all of them succeed. For
	 * example, with queries {a, b} where b lacks "table", b reports an error, the loop stops, a's
	 * rows are rolled back too, and errorCode 1 is sent.
	 */
	public void updateOrInsert(JSONObject json) {
		boolean bError = false;
		String resultCallback = "";
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			resultCallback = json.optString("resultCallback");
			if (json.has("queries") == true) { // data contains multiple query
				JSONObject queries = json.optJSONObject("queries");
				if (queries != null) {
					Iterator<?> keys = queries.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						JSONObject query = queries.getJSONObject(key);
						bError = updateOrInsertSingleItem(query, db);
						if (bError) {
							break;
						}
					}
				} else {
					// A "queries" value that is not an object counts as an error before anything
					// is written.
					bError = true;
				}
			} else {
				// insert single item
				bError = updateOrInsertSingleItem(json, db);
			}
			if (!bError) {
				db.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			bError = true;
		} finally {
			db.endTransaction();
		}
		// Posted after endTransaction, so the reported code matches what was actually committed or
		// rolled back.
		sendResult(JavaBridge.DATABASE_UPDATE_OR_INSERT_CALLBACK, bError ? 1 : 0, resultCallback, null);
	}

	/**
	 * Returns true on error. The "executeSQLs" statements run before any rows, so they can create
	 * or alter the target table. "insertMap" selects whether "data" is an array of items or an
	 * object keyed by row key.
	 */
	public boolean updateOrInsertSingleItem(JSONObject json, SQLiteDatabase db) {
		boolean bError;
		try {
			bError = false;
			if (json.has("table") && json.has("dbFields") && json.has("data")) {
				boolean insertMap = json.optBoolean("insertMap", false);
				String table = json.getString("table");
				JSONObject dbFields = json.getJSONObject("dbFields");
				JSONArray data = null;
				JSONObject mapData = null;
				if (insertMap) {
					mapData = json.getJSONObject("data");
				} else {
					data = json.getJSONArray("data");
				}
				if (json.has("executeSQLs")) {
					JSONArray executeSQLs = json.getJSONArray("executeSQLs");
					execMultipleSQL(executeSQLs);
				}
				if (insertMap) {
					Iterator<?> dataIterator = mapData.keys();
					while (dataIterator.hasNext()) {
						String dataKey = (String) dataIterator.next();
						JSONObject item = mapData.getJSONObject(dataKey);
						updateOrInsertItem(dbFields, item, table, db, insertMap, dataKey);
					}
				} else {
					for (int i = 0; i < data.length(); i++) {
						JSONObject item = data.getJSONObject(i);
						updateOrInsertItem(dbFields, item, table, db, insertMap, null);
					}
				}
			} else {
				bError = true;
			}
		} catch (Exception ex) {
			bError = true;
		}
		return bError;
	}

	/**
	 * Columns and bind arguments are built in the same loop, so their positions always match. For
	 * dbFields {id:"json.id", body:"json", kind:"news"} and item {id:5}, this runs "replace into
	 * t( id,body,kind ) values ( ?,?,? )" with arguments [5, "{\"id\":5}", "news"]. A field
	 * missing from the item throws, and the caller reports the whole item set as failed.
	 */
	private void updateOrInsertItem(JSONObject dbFields, JSONObject item, String table, SQLiteDatabase db, boolean insertMap, String keyValue) throws JSONException {
		String into = "";
		String questions = "";
		ArrayList<Object> params = new ArrayList<Object>();
		Iterator<?> iter = dbFields.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = dbFields.getString(key);
			into += (into.length() == 0) ? "" : ",";
			into += key;
			questions += (questions.length() == 0) ? "?" : ",?";
			if (value.startsWith("json.")) {
				// replace strips every occurrence of the prefix, not only the leading one.
				String jsonFieldName = value.replace("json.", "");
				Object valueToSave = item.get(jsonFieldName);
				params.add(valueToSave);
			} else if (value.equals("json")) {
				String valueToSave = item.toString();
				params.add(valueToSave);
			} else if(insertMap && value.equals("#key")) {
				params.add(keyValue);
			} else {
				params.add(value);
			}
		}
		String sql = "replace into " + table + "( " + into + " ) values ( " + questions + " )";
		Object[] bindArgs = params.toArray(new Object[params.size()]);
		db.execSQL(sql, bindArgs);
	}

	/**
	 * In multi-query mode each key gets its own errorCode entry, and the top-level code stays 0
	 * even if some queries fail.
	 */
	public void selectSQL(JSONObject json) {
		boolean bError = false;
		String resultCallback = "";
		JSONObject result = null;

		try {
			resultCallback = json.optString("resultCallback");
			if (json.has("queries") == true) {
				JSONObject queries = json.optJSONObject("queries");
				if (queries != null) {
					result = new JSONObject();
					Iterator<?> keys = queries.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						JSONObject query = queries.getJSONObject(key);
						JSONObject queryResult = selectSingleSQL(query);
						JSONObject resultEntry = new JSONObject();
						resultEntry.put("errorCode", queryResult == null ? 1 : 0);
						if (queryResult != null) {
							resultEntry.put("result", queryResult);
						}
						result.put(key, resultEntry);
					}
				} else {
					bError = true;
				}
			} else if (json.has("sql") == false) { // bad parameters
				sendResult(JavaBridge.DATABASE_SELECT_SQL_CALLBACK, 1, resultCallback, null);
				return;
			} else {
				// An empty result set also comes back as null here, so a query matching no rows is
				// reported with errorCode 1.
				result = selectSingleSQL(json);
				if (result == null) {
					bError = true;
				}
			}
		} catch (Exception ex) {
			bError = true;
		}
		sendResult(JavaBridge.DATABASE_SELECT_SQL_CALLBACK, bError ? 1 : 0, resultCallback, result);
	}

	/**
	 * Returns null on any exception and also when the query yields no rows. Every column is read
	 * with getString. With mapKeyField set, that column is left out of the row and used as its
	 * key. Rows (id=1, name=a) with mapKeyField "id" give {"values":{"1":["a"]}}, and a repeated
	 * key overwrites the earlier row.
	 */
	public JSONObject selectSingleSQL(JSONObject json) {
		boolean bError = false;
		JSONObject result = null;
		try {
			String mapKeyField = json.optString("mapKeyField", null);
			String sql = json.getString("sql");
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery(sql, null);
				cursor.moveToFirst();
				if (cursor != null && cursor.getCount() > 0) {
					result = new JSONObject();
					JSONArray resultArray = null;
					JSONObject resultObject = null;
					if(mapKeyField != null) {
						resultObject = new JSONObject();
					} else {
						resultArray = new JSONArray();
					}
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						JSONArray row = new JSONArray();
						String rowKey = null;
						for (int j = 0; j < cursor.getColumnCount(); j++) {
							String value = cursor.getString(j);
							if(mapKeyField != null && cursor.getColumnName(j).equals(mapKeyField)) {
								rowKey = value;
							} else {
								row.put(value);
							}
						}
						if(mapKeyField != null) {
							resultObject.put(rowKey, row);
						} else {
							resultArray.put(row);
						}
					}
					if(mapKeyField != null) {
						result.put("values", resultObject);
					} else {
						result.put("values", resultArray);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} else {
				Log.e("selectSQL exception", "Query:" + (sql != null? sql : ""));
			}
		} catch (Exception ex) {
			bError = true;
		}
		if (bError) {
			result = null;
		}
		return result;
	}

	/**
	 * Drops every table except android_metadata and sqlite_sequence. The first failure ends the
	 * loop silently, leaving the remaining tables in place.
	 */
	public void clearDB() {
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			if (c.moveToFirst()) {
				while (!c.isAfterLast()) {
					String table = c.getString(0);
					if (!table.equals("android_metadata") && !table.equals("sqlite_sequence")) {
						String sql = "DROP TABLE " + table;
						db.execSQL(sql);
					}
					c.moveToNext();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * onCreate makes no tables, so the schema comes entirely from executeSQLs or execSQL requests.
	 * onUpgrade only calls onCreate, so a version bump leaves existing tables untouched.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

}
