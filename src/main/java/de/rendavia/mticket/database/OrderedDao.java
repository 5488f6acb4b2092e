/*
 * Extends AbstractDao so that new rows are appended at the end of a per-table order column. insert
 * reads the column's current maximum and stores the next value before the real insert.
 * AbstractDao.save calls insert, so every save that ends in an insert gets its order value this
 * way. Subclasses name the column and supply the row id used when order values are rewritten.
 */
package de.rendavia.mticket.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;

import java.util.List;

public abstract class OrderedDao<T> extends AbstractDao<T> {

	private static final String TAG = OrderedDao.class.getSimpleName();

	protected OrderedDao(final Context context, final DatabaseProvider databaseProvider) {
		super(context, databaseProvider);
	}

	/**
	 * Updates the order attribute of the entries
	 */
	private void reorder(final List<T> data) {
		LogCat.v(TAG, "Starting reorder");
		database.beginTransaction();
		try {
			// Writes each list position i into the order column through updateById, for the row
			// named by getRowId(). All updates share one transaction, and any exception is logged
			// and rolls all of them back.
			for (int i = 0; i < data.size(); i++) {
				data.get(i);
				final ContentValues values = new ContentValues();
				values.put(getOrderColumn(), i);
				updateById(values, getRowId());
			}
			database.setTransactionSuccessful();
		} catch (final Exception e) {
			LogCat.v(TAG, "Exception in reorder: " + e.getMessage());
		} finally {
			database.endTransaction();
		}
	}

	private int getMaxOrderValue() {
		int result = -1;

		String query = "SELECT MAX(" + getOrderColumn();
		query += ") AS max_order FROM " + getTableName();

		final Cursor cursor = database.rawQuery(query, null);

		while (cursor.moveToNext()) {
			final String columnString = "max_order";
			final int columnIndex = cursor.getColumnIndex(columnString);
			result = cursor.getInt(columnIndex);
		}

		cursor.close();

		LogCat.d(TAG, "getMaxOrderValue(): " + result);

		return result;
	}

	/**
	 * Final so that subclasses cannot skip ordering. Example: existing orders 0, 1 and 2 give
	 * max_order 2, so the new row is stored with 3. The order key is put into the passed values,
	 * so the caller's ContentValues gains it.
	 */
	@Override
	protected final void insert(final ContentValues values) {
		// new entries get the next order value
		final String orderColumn = getOrderColumn();
		int maxOrder = -1;

		String query = "SELECT MAX(" + getOrderColumn();
		query += ") AS max_order FROM " + getTableName();

		final Cursor cursor = database.rawQuery(query, null);

		while (cursor.moveToNext()) {
			maxOrder = cursor.getInt(cursor.getColumnIndex("max_order"));
		}

		cursor.close();

		LogCat.d(TAG, "getMaxOrderValue(): " + maxOrder);

		maxOrder++;
		values.put(orderColumn, maxOrder);

		super.insert(values);
	}

	/**
	 * @return identifier used in the update command
	 */
	protected abstract String getRowId();

	protected abstract String getOrderColumn();
}
