package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.rendavia.mticket.common.LogCat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base DAO over one table keyed by getIdColumn(). Subclasses map T to and from ContentValues and
 * Cursor rows. The writable database is fetched once, when the DAO is constructed.
 */
public abstract class AbstractDao<T> {

	private static final String TAG = AbstractDao.class.getSimpleName();

	protected DatabaseProvider databaseProvider;
	protected SQLiteDatabase database;
	protected Context context;

	public AbstractDao(final Context context, final DatabaseProvider databaseProvider) {
		this.databaseProvider = databaseProvider;
		this.database = databaseProvider.getWritableDatabase();
		this.context = context;
	}

	/**
	 * Upsert: updates when the id column is present and a row with that id exists, and inserts
	 * otherwise. Returns the updated row's id, or after an insert the connection's
	 * last_insert_rowid() as text.
	 */
	public String save(final T data) {

		final ContentValues values = toContentValues(data);

		if (values.containsKey(getIdColumn())) {
			final String idValue = values.getAsString(getIdColumn());

			if (idExists(idValue)) {
				updateById(values, idValue);
				return idValue;
			} else {
				insert(values);
			}
		} else {
			insert(values);
		}

		return getLastInsertedId();
	}

	/**
	 * All saves run in one transaction. Any exception rolls back the whole batch and is logged,
	 * and an empty list is returned, as nothing was saved. A null or empty list returns an empty
	 * list without opening a transaction.
	 */
	public List<String> save(final List<T> data) {

		final List<String> result = new ArrayList<>();
		if (data == null || data.size() <= 0) {
			return result;
		}

		database.beginTransaction();
		try {
			for (final T object : data) {
				final String insertedId = save(object);

				// build result list of ids
				result.add(insertedId);
			}
			database.setTransactionSuccessful();
		} catch (final Exception e) {
			LogCat.e(TAG, e.getClass().getSimpleName() + " in save(List<T>): " + e.getMessage());
			result.clear();
		} finally {
			database.endTransaction();
		}

		return result;
	}

	protected void insert(final ContentValues values) {

		database.insertOrThrow(getTableName(), null, values);
	}

	/**
	 * Modifies the caller's values by removing the id column from them.
	 */
	protected final void updateById(final ContentValues values, final String idValue) {
		// do not overwrite the id column
		values.remove(getIdColumn());
		database.update(getTableName(), values, getIdColumn() + "=?", new String[]{
				idValue
		});
	}


	public void update(final T data) {
		final ContentValues values = toContentValues(data);
		final String idValue = values.getAsString(getIdColumn());

		if (idValue != null) {
			updateById(values, idValue);
		}
	}

	/**
	 * @return number of deleted elements
	 */
	public int delete(final T object) {
		final int result;
		final ContentValues values = toContentValues(object);
		final String idValue = values.getAsString(getIdColumn());

		result = database.delete(getTableName(),
				getIdColumn() + " = ?", new String[]{
						String.valueOf(idValue)
				});

		return result;
	}

	/**
	 * @return number of deleted elements
	 */
	public int delete(final List<T> data) {
		int result = 0;
		if (data == null || data.size() <= 0) {
			return result;
		}

		// An exception rolls back every delete in the batch, so 0 is returned.
		database.beginTransaction();
		try {
			for (final T object : data) {
				final int singleResult = delete(object);

				// add single result to result count
				result += singleResult;
			}
			database.setTransactionSuccessful();
		} catch (final Exception e) {
			LogCat.e(TAG, e.getClass().getSimpleName() + " in delete(List<T>): " + e.getMessage());
			result = 0;
		} finally {
			database.endTransaction();
		}

		return result;
	}

	/**
	 * @return number of deleted elements
	 */
	public int deleteAll() {
		// The "1" where clause makes SQLite report the number of deleted rows.
		return database.delete(getTableName(),
				"1", null);
	}

	public boolean idExists(final String idValue) {

		final String whereClause = getIdColumn() + "=?";
		final String[] whereArgs = new String[]{
				String.valueOf(idValue)
		};

		final Cursor cursor = database.query(getTableName(),
				null, whereClause, whereArgs, null,
				null, null);

		final int numberOfResults = cursor.getCount();

		cursor.close();

		// return true if there was at least 1 occurrence, else false
		return numberOfResults > 0;
	}

	/**
	 * last_insert_rowid() belongs to the connection, not to the table. The table only supplies a
	 * FROM clause, every row yields the same value, and the first row is read, so the table must
	 * not be empty.
	 */
	public String getLastInsertedId() {
		final String[] columns = new String[]{
				"last_insert_rowid() AS lid"
		};
		final Cursor cursor = database.query(getTableName(), columns, null,
				null, null, null, null);

		cursor.moveToNext();
		final String result = cursor.getString(cursor.getColumnIndex("lid"));

		cursor.close();

		return result;
	}

	protected abstract ContentValues toContentValues(final T data);

	protected abstract T fromCursor(final Cursor cursor);

	protected abstract String getTableName();

	protected abstract String getIdColumn();

}
