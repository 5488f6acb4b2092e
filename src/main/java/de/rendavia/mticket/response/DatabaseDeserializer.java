package de.rendavia.mticket.response;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.AbstractDao;
import de.rendavia.mticket.database.DatabaseProvider;

import java.lang.reflect.Type;

/**
 * This abstract implementation of a {@link JsonDeserializer} uses
 * {@link AbstractDao} to save objects to the database during the process
 * of deserialization. <br>
 * To use this class, the method {@link #create()} needs to be implemented.
 * 
 * @param <T> The type of object this deserializer represents.
 */
public abstract class DatabaseDeserializer<T> extends AbstractDao<T> implements JsonDeserializer<T> {

	private static final String TAG = DatabaseDeserializer.class.getSimpleName();
	private long startTime;

	protected DatabaseDeserializer(Context context, DatabaseProvider databaseProvider) {
		super(context, databaseProvider);
	}

	/**
	 * Implementation of the deserializer used to save objects to the database.
	 */
	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		T item;
		startTime = System.currentTimeMillis();
		// Create and save share one transaction. If either throws, it is never marked successful,
		// and the finally block ends it so the write is not committed.
		database.beginTransaction();
		try {
			item = create();
			save(item);
			database.setTransactionSuccessful();
			// Runs only after a successful save, so failed attempts are never timed or logged.
			logDuration(item);
		} finally {
			database.endTransaction();
		}
		return item;
	}

	/**
	 * Creates the object to be saved.
	 * 
	 * @return Returns the base object.
	 */
	protected abstract T create();

	private void logDuration(T item) {
		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		LogCat.v(TAG, "onDeserializationSuccessful: " + item.getClass().getSimpleName() + " duration: " + duration + "ms");
	}

}
