/*
 * Owns the one SQLite helper for the app. getInstance lazily builds a single instance on the
 * application context, and the framework calls onConfigure or onOpen to switch on foreign keys.
 * onCreate builds the ticket, ticket_meta and log_messages tables, and any version change drops
 * every table and rebuilds them empty. DAOs such as AbstractDao take the writable database from
 * this instance and keep it; close() does nothing, so that shared connection is not shut under
 * them. A static flag records whether a rebuild happened in this process.
 */
package de.rendavia.mticket.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.response.LogMessageTable;

import java.util.ArrayList;
import java.util.List;

public class DatabaseProvider extends SQLiteOpenHelper {

	public static final String TAG = DatabaseProvider.class.getSimpleName();

	// Database
	private static final String DATABASE_NAME = "TicketManager.db";
	/**
	 * Any difference between this number and the one stored in the database file makes the helper
	 * call onUpgrade or onDowngrade. Both drop all tables, so every saved ticket and log message
	 * is lost.
	 */
	private static final int DATABASE_VERSION = 100;
	// app context
	private static Context appContext = null;
	// Singleton
	private static DatabaseProvider instance = null;

	/**
	 * Set by onUpgrade and onDowngrade and never reset here, so once a rebuild has run it stays
	 * true for the rest of the process; read through hasDatabaseStructureChanged.
	 */
	private static boolean databaseStructureChanged = false;

	/**
	 * Private so that instances come only from getInstance; the null factory gives the default
	 * cursors.
	 */
	private DatabaseProvider(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized on the class so that two threads racing on the first call cannot build two
	 * helpers. Later calls return the same instance and ignore their context argument. The
	 * application context is used so the singleton holds no Activity.
	 */
	public synchronized static DatabaseProvider getInstance(final Context context) {
		if (instance == null) {
			// always use the application context so that only one
			// database provider instance exists
			appContext = context.getApplicationContext();
			instance = new DatabaseProvider(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * Enables foreign keys on api levels < 16
	 */
	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);

		// Important for API levels < 16
		if (!db.isReadOnly()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}
	}

	/**
	 * Only called on api levels >= 16
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onConfigure(final SQLiteDatabase db) {
		super.onConfigure(db);

		// The framework calls onConfigure before onCreate, onUpgrade and onOpen. Constraints are
		// therefore on before tables are built and before any DAO writes, which makes the
		// ticket_meta cascades take effect.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		{
			// ticket_id is the primary key, and the triple of host, purchase_id and backend_key
			// must also be unique. SQLite requires a parent key to be a primary key or unique, and
			// this UNIQUE constraint is what lets ticket_meta reference the triple.
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE ticket( ");
			stringBuilder.append(TicketPeer.TicketColumn.TICKET_ID.columnName + " TEXT PRIMARY KEY, ");
			stringBuilder.append(TicketPeer.TicketColumn.HOST.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.META.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.META_SIGNATURE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.TEMPLATE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.TEMPLATE_SIGNATURE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.CERTIFICATE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.AZTEC_CONTENT.columnName + " TEXT, ");
			stringBuilder.append("UNIQUE (" + TicketPeer.TicketColumn.HOST.columnName + ", " + TicketPeer.TicketColumn.PURCHASE_ID.columnName + ", " + TicketPeer.TicketColumn.BACKEND_KEY.columnName + "))");

			LogCat.v(TAG, "execSQL: " + stringBuilder.toString());
			db.execSQL(stringBuilder.toString());
		}
		{
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE ticket_meta( ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.META_ID.columnName + " TEXT PRIMARY KEY,");
			stringBuilder.append(TicketMetaPeer.TicketColumn.HOST.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.TITLE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DESCRIPTION.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.ANONYMOUS.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.CUSTOMER_CODE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VU_NAME.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VU_ROLE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALIDITY_BEGIN.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALIDITY_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISPLAY_VALID_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALID_DATETIME_STRING.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.HAS_TEMPLATE.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PURCHASE_DATETIME.columnName + " INTEGER,");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISTRIBUTION_METHOD.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PARAMETERS.columnName + " TEXT, ");
			// Each meta row points at a ticket by the same triple. Deleting a ticket deletes its
			// meta rows, and changing a ticket's triple rewrites them, as long as foreign keys are
			// on for the connection. Inserting a meta row whose triple matches no ticket fails.
			stringBuilder.append("FOREIGN KEY (" + TicketMetaPeer.TicketColumn.HOST.columnName + ", " + TicketMetaPeer.TicketColumn.PURCHASE_ID.columnName + ", ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.BACKEND_KEY.columnName + ") REFERENCES ");
			stringBuilder.append("ticket(" + TicketPeer.TicketColumn.HOST.columnName + ", " + TicketPeer.TicketColumn.PURCHASE_ID.columnName + ", ");
			stringBuilder.append(TicketPeer.TicketColumn.BACKEND_KEY.columnName + ") ON UPDATE CASCADE ON DELETE CASCADE");
			stringBuilder.append(");");

			LogCat.v(TAG, "execSQL: " + stringBuilder.toString());
			db.execSQL(stringBuilder.toString());
		}
		{
			// The id column is INTEGER PRIMARY KEY, so it aliases the rowid and SQLite assigns it
			// when an insert leaves it out. That is the value AbstractDao.getLastInsertedId reads
			// back through last_insert_rowid().
			final String CREATE_TABLE_LOG_MESSAGES = "CREATE TABLE log_messages( "
					+ LogMessageTable.MESSAGE_ID_COLUMN + " INTEGER PRIMARY KEY, "
					+ LogMessageTable.Column.HOST.name + " TEXT, "
					+ LogMessageTable.Column.BACKEND_KEY.name + " TEXT, "
					+ LogMessageTable.Column.MESSAGE_CODE.name + " TEXT, "
					+ LogMessageTable.Column.MESSAGE.name + " TEXT, "
					+ LogMessageTable.Column.DATE.name + " TEXT, "
					+ LogMessageTable.Column.PARAMS.name + " TEXT, "
					+ LogMessageTable.Column.ERRORCOUNT.name + " INTEGER, "
					+ LogMessageTable.Column.RETRYDATE.name + " INTEGER "
					+ ");";
			db.execSQL(CREATE_TABLE_LOG_MESSAGES);
		}
	}

	/**
	 * Synchronized on this helper so that concurrent first opens cannot race; once opened, the
	 * superclass hands back its cached database object.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Does nothing, so the cached database stays open for the singleton's lifetime and the
	 * SQLiteDatabase each DAO holds stays usable.
	 */
	@Override
	public synchronized void close() {
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// No migration takes place: the flag is set, every table is dropped and the schema is
		// recreated empty, so no rows from the old version survive.
		databaseStructureChanged = true;

		LogCat.v(TAG, "onUpgrade old " + oldVersion + " new " + newVersion);

		// A higher old version is routed to onDowngrade, which does the same drop and rebuild.
		if (oldVersion > newVersion) {
			onDowngrade(db, oldVersion, newVersion);
			return;
		}

		// Tables are found from sqlite_master rather than from a fixed list, so tables left by any
		// older schema are dropped too.
		dropAllTables(db);
		onCreate(db);
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		databaseStructureChanged = true;

		LogCat.v(TAG, "onDowngrade old " + oldVersion + " new " + newVersion);
		dropAllTables(db);
		onCreate(db);
	}

	/**
	 * True once onUpgrade or onDowngrade has run in this process, telling callers that all stored
	 * data was wiped.
	 */
	public static boolean hasDatabaseStructureChanged() {
		return databaseStructureChanged;
	}

	public static List<String> getTableNames(final SQLiteDatabase db) {
		final List<String> result = new ArrayList<>();
		// Lists every table in sqlite_master and logs each name, then strips android_metadata and
		// sqlite_sequence so that dropAllTables leaves those internal tables alone. With only the
		// app's tables present, the result is ticket, ticket_meta and log_messages in
		// sqlite_master order.
		final Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

		while (c.moveToNext()) {
			final String tablename = c.getString(c.getColumnIndex("name"));
			result.add(tablename);
			LogCat.v(TAG, "getTableNames(): " + tablename);
		}
		c.close();

		// Remove system tables
		result.remove("android_metadata");
		result.remove("sqlite_sequence");

		return result;
	}

	public static List<String> getTableColumns(final SQLiteDatabase db, final String tablename) {
		final List<String> result = new ArrayList<>();

		final String query = "PRAGMA table_info(" + tablename + ")";
		final Cursor c = db.rawQuery(query, null);

		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();

		return result;
	}

	/**
	 * Drops the tables in the order getTableNames returns them; IF EXISTS keeps a repeated run
	 * from failing.
	 */
	private static void dropAllTables(final SQLiteDatabase db) {
		// drop all tables
		for (final String tablename : getTableNames(db)) {

			final String dropTable = "DROP TABLE IF EXISTS " + tablename;
			LogCat.v(TAG, "dropTables(): " + dropTable);
			db.execSQL(dropTable);
		}
	}

	/**
	 * Drops only the named tables, each with IF EXISTS, so a name that is absent is passed over
	 * without error.
	 */
	private static void dropTables(final SQLiteDatabase db, final List<String> tablenames) {
		for (final String tablename : tablenames) {
			final String string = "DROP TABLE IF EXISTS " + tablename;
			LogCat.v(TAG, "dropTables(): " + string);
			db.execSQL(string);
		}
	}

	/**
	 * Holds the same ticket_meta definition as onCreate, cascading foreign key onto ticket
	 * included. The two copies must be kept in step, or a table built here would differ from a
	 * freshly created one.
	 */
	private static void createTicketMetaTable(final SQLiteDatabase db) {
		{
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE ticket_meta( ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.META_ID.columnName + " TEXT PRIMARY KEY,");
			stringBuilder.append(TicketMetaPeer.TicketColumn.HOST.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.TITLE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DESCRIPTION.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.ANONYMOUS.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.CUSTOMER_CODE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VU_NAME.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VU_ROLE.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALIDITY_BEGIN.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALIDITY_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISPLAY_VALID_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.VALID_DATETIME_STRING.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.HAS_TEMPLATE.columnName + " INTEGER, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PURCHASE_DATETIME.columnName + " INTEGER,");
			stringBuilder.append(TicketMetaPeer.TicketColumn.DISTRIBUTION_METHOD.columnName + " TEXT, ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.PARAMETERS.columnName + " TEXT, ");
			stringBuilder.append("FOREIGN KEY (" + TicketMetaPeer.TicketColumn.HOST.columnName + ", " + TicketMetaPeer.TicketColumn.PURCHASE_ID.columnName + ", ");
			stringBuilder.append(TicketMetaPeer.TicketColumn.BACKEND_KEY.columnName + ") REFERENCES ");
			stringBuilder.append("ticket(" + TicketPeer.TicketColumn.HOST.columnName + ", " + TicketPeer.TicketColumn.PURCHASE_ID.columnName + ", ");
			stringBuilder.append(TicketPeer.TicketColumn.BACKEND_KEY.columnName + ") ON UPDATE CASCADE ON DELETE CASCADE");
			stringBuilder.append(");");

			LogCat.v(TAG, "execSQL: " + stringBuilder.toString());
			db.execSQL(stringBuilder.toString());
		}
	}

	/**
	 * Same log_messages definition as in onCreate; both copies must be kept in step.
	 */
	private static void createLogMessagesTable(final SQLiteDatabase db) {
		final String CREATE_TABLE_LOG_MESSAGES = "CREATE TABLE log_messages( "
				+ LogMessageTable.MESSAGE_ID_COLUMN + " INTEGER PRIMARY KEY, "
				+ LogMessageTable.Column.HOST.name + " TEXT, "
				+ LogMessageTable.Column.BACKEND_KEY.name + " TEXT, "
				+ LogMessageTable.Column.MESSAGE_CODE.name + " TEXT, "
				+ LogMessageTable.Column.MESSAGE.name + " TEXT, "
				+ LogMessageTable.Column.DATE.name + " TEXT, "
				+ LogMessageTable.Column.PARAMS.name + " TEXT, "
				+ LogMessageTable.Column.ERRORCOUNT.name + " INTEGER, "
				+ LogMessageTable.Column.RETRYDATE.name + " INTEGER "
				+ ");";
		db.execSQL(CREATE_TABLE_LOG_MESSAGES);
	}

	/**
	 * Same ticket definition as in onCreate, including the unique triple that ticket_meta's
	 * foreign key depends on; both copies must be kept in step.
	 */
	private static void createTicketTable(final SQLiteDatabase db) {
		{
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("CREATE TABLE ticket( ");
			stringBuilder.append(TicketPeer.TicketColumn.TICKET_ID.columnName + " TEXT PRIMARY KEY, ");
			stringBuilder.append(TicketPeer.TicketColumn.HOST.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.PURCHASE_ID.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.BACKEND_KEY.columnName + " TEXT NOT NULL, ");
			stringBuilder.append(TicketPeer.TicketColumn.META.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.META_SIGNATURE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.TEMPLATE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.TEMPLATE_SIGNATURE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.CERTIFICATE.columnName + " TEXT, ");
			stringBuilder.append(TicketPeer.TicketColumn.AZTEC_CONTENT.columnName + " TEXT, ");
			stringBuilder.append("UNIQUE (" + TicketPeer.TicketColumn.HOST.columnName + ", " + TicketPeer.TicketColumn.PURCHASE_ID.columnName + ", " + TicketPeer.TicketColumn.BACKEND_KEY.columnName + "))");

			LogCat.v(TAG, "execSQL: " + stringBuilder.toString());
			db.execSQL(stringBuilder.toString());
		}
	}
}
