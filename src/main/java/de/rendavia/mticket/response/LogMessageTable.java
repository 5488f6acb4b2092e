package de.rendavia.mticket.response;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.database.AbstractDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.KeyValueParam;
import de.rendavia.mticket.model.log.LogMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Table DAO for the table of log-messages.
 */
public final class LogMessageTable extends AbstractDao {

	public static final String TABLE_NAME = "log_messages";

	/**
	 * Key for the column "message-id".
	 */
	public static final String MESSAGE_ID_COLUMN = Column.MESSAGE_ID.name;

	/**
	 * The anonymous TypeToken subclass keeps the element type, so Gson writes and restores the
	 * params as KeyValueParam rather than raw maps.
	 */
	private static final Type PARAMS_TYPE = new TypeToken<List<KeyValueParam>>() {
	}.getType();

	public LogMessageTable(Context context, DatabaseProvider databaseProvider) {
		super(context, databaseProvider);
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	@Override
	protected String getIdColumn() {
		return MESSAGE_ID_COLUMN;
	}

	@Override
	protected ContentValues toContentValues(Object object) {
		return toContentValues((LogMessage) object);
	}

	@Override
	protected Object fromCursor(Cursor cursor) {
		return logMessageFromCursor(cursor);
	}

	private static ContentValues toContentValues(LogMessage logMessage) {
		ContentValues values = new ContentValues();
		// The id column is written only when the message already has an id. Otherwise it is left
		// out of the values.
		if (logMessage.hasMessageId()) {
			values.put(Column.MESSAGE_ID.name, logMessage.getMessageId());
		}
		values.put(Column.HOST.name, logMessage.getHost());
		values.put(Column.BACKEND_KEY.name, logMessage.getBackendKey());
		values.put(Column.MESSAGE_CODE.name, logMessage.getMessageCode());
		values.put(Column.MESSAGE.name, logMessage.getMessage());
		values.put(Column.DATE.name, logMessage.getDate());
		// All params are stored as one JSON text column and parsed back with the same type in
		// logMessageFromCursor.
		String params = GsonUtils.getGson().toJson(logMessage.getParams(), PARAMS_TYPE);
		values.put(Column.PARAMS.name, params);
		values.put(Column.ERRORCOUNT.name, logMessage.getErrorcount());
		values.put(Column.RETRYDATE.name, logMessage.getRetrydate());
		return values;
	}

	private static LogMessage logMessageFromCursor(Cursor cursor) {
		LogMessage logMessage = new LogMessage();
		logMessage.setMessageId(cursor.getInt(cursor.getColumnIndex(Column.MESSAGE_ID.name)));
		logMessage.setHost(cursor.getString(cursor.getColumnIndex(Column.HOST.name)));
		logMessage.setBackendKey(cursor.getString(cursor.getColumnIndex(Column.BACKEND_KEY.name)));
		logMessage.setMessageCode(cursor.getString(cursor.getColumnIndex(Column.MESSAGE_CODE.name)));
		logMessage.setMessage(cursor.getString(cursor.getColumnIndex(Column.MESSAGE.name)));
		logMessage.setDate(cursor.getString(cursor.getColumnIndex(Column.DATE.name)));
		String params = cursor.getString(cursor.getColumnIndex(Column.PARAMS.name));
		List<KeyValueParam> parmaList = GsonUtils.getGson().fromJson(params, PARAMS_TYPE);
		logMessage.addParmas(parmaList);
		logMessage.setErrorcount(cursor.getInt(cursor.getColumnIndex(Column.ERRORCOUNT.name)));
		logMessage.setRetrydate(cursor.getLong(cursor.getColumnIndex(Column.RETRYDATE.name)));
		return logMessage;
	}

	/**
	 * Retrieves a list of log messages from the database.
	 * <p>This method returns messages that never have been sent.
	 * @return Returns a list of log messages.
	 */
	public List<LogMessage> getUnsentMessages() {
		final List<LogMessage> messages = new ArrayList<LogMessage>();
		// An error count of 0 marks messages that have never failed. Only messages of the active
		// backend are returned. Arguments are bound as parameters.
		final String selection = Column.BACKEND_KEY.name + " = ? AND " + Column.ERRORCOUNT.name + " = ?";
		final String[] selectionArgs = { BackendManager.getActiveBackend().getKey(), "0" };
		final Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			messages.add(logMessageFromCursor(cursor));
		}
		cursor.close();
		return messages;
	}

	/**
	 * Retrieves a list of log messages from the database.
	 * <p>This method returns messages that should be sent again.
	 * @return Returns a list of log messages.
	 */
	public List<LogMessage> getRetryableMessages() {
		final List<LogMessage> messages = new ArrayList<LogMessage>();
		// Selects messages that failed at least once and whose retry time has passed in epoch
		// milliseconds. For example, retrydate 1000 qualifies once currentTimeMillis exceeds 1000.
		String selection = Column.BACKEND_KEY.name + " = ? AND " + Column.ERRORCOUNT.name + " > ? AND "
				+ Column.RETRYDATE.name + " < ?";
		String[] selectionArgs = { BackendManager.getActiveBackend().getKey(), "0", String.valueOf(System.currentTimeMillis()) };
		Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
		while (cursor.moveToNext()) {
			messages.add(logMessageFromCursor(cursor));
		}
		cursor.close();
		return messages;
	}

	/**
	 * Deletes any message of the active backend that failed more than three times.
	 * 
	 * @return The number of deleted messages.
	 */
	public int deleteFailedMessages() {
		// The comparison is strictly greater, so a message is kept at error count 3 and deleted
		// from 4 on.
		final int failedThreshold = 3;
		final String where = Column.BACKEND_KEY.name + " = ? AND " + Column.ERRORCOUNT.name + " > ?";
		final String[] whereArgs = { BackendManager.getActiveBackend().getKey(), String.valueOf(failedThreshold) };
		return database.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * A list containing all columns in the database.
	 */
	public static enum Column {

		/**
		 * Each string is the actual database column name. Changing one changes which column every
		 * read and write uses.
		 */
		MESSAGE_ID("message_id"),
		HOST("host"),
		BACKEND_KEY("backend_key"),
		MESSAGE_CODE("message_code"),
		MESSAGE("message"),
		DATE("date"),
		PARAMS("params"),
		ERRORCOUNT("errorcount"),
		RETRYDATE("retrydate");

		/**
		 * The name of this column in the database.
		 */
		public String name;

		Column(String name) {
			this.name = name;
		}
	}

}
