/*
 * Maps TicketMeta objects to rows of the ticket_meta SQLite table and back, and runs the ticket
 * queries that other code relies on. buildContentValues and readTicket are the two halves of the
 * column mapping, and they plug into AbstractDao through toContentValues and fromCursor. The list
 * queries pass their cursor to fillList, which reads each row and then closes the cursor. Most
 * queries limit rows to the key of BackendManager's active backend, read at call time, while
 * getAllPurchaseIds and the two-argument getAllTickets take host and key from the caller.
 * Anonymous tickets survive both delete paths, and the time-based queries compare stored values
 * with ServiceUtils.getCurrentTimestamp.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.AbstractDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.TicketMeta;

import java.util.ArrayList;
import java.util.List;

public class TicketMetaPeer extends AbstractDao {

    /**
     * Returned by getTableName for AbstractDao, and used directly by every query and by deleteAll
     * in this class.
     */
    public static final String TABLE_NAME = "ticket_meta";
    /**
     * Former table name
     */
    @Deprecated
    public static final String LEGACY_TABLE_NAME = "ticket";
    /**
     * meta_id is the row key used by AbstractDao. Lookups by purchase id instead combine purchase_id
     * with backend_key.
     */
    public static final String ID_COLUMN = TicketColumn.META_ID.columnName;
    /**
     * Used only to log the built WHERE clause in getTicketsById.
     */
    private static final String TAG = TicketMetaPeer.class.getSimpleName();

    public TicketMetaPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Writes every mapped field under its TicketColumn name; AZTEC_CONTENT is neither written here
     * nor read in readTicket.
     */
    private static ContentValues buildContentValues(TicketMeta t) {
        final ContentValues contentVals = new ContentValues();
        contentVals.put(TicketColumn.META_ID.columnName, t.getMetaId());
        contentVals.put(TicketColumn.HOST.columnName, t.getHost());
        // The model's ticket id is stored as purchase_id, which is the column that getTicketById
        // and getTicketsById match against.
        contentVals.put(TicketColumn.PURCHASE_ID.columnName, t.getTicketId());
        contentVals.put(TicketColumn.BACKEND_KEY.columnName, t.getBackendKey());
        contentVals.put(TicketColumn.TITLE.columnName, t.getTitle());
        contentVals.put(TicketColumn.DESCRIPTION.columnName, t.getDescription());
        // Booleans are stored as 1 or 0, so deleteAll can select non-anonymous rows with "= 0" and
        // the anonymous queries can match the string "1".
        contentVals.put(TicketColumn.ANONYMOUS.columnName, t.isAnonymous() ? 1 : 0);
        contentVals.put(TicketColumn.CUSTOMER_CODE.columnName, t.getCustomerCode());
        contentVals.put(TicketColumn.VU_NAME.columnName, t.getVUName());
        contentVals.put(TicketColumn.VU_ROLE.columnName, t.getVURole());
        contentVals.put(TicketColumn.VALIDITY_BEGIN.columnName, t.getValidityBegin());
        contentVals.put(TicketColumn.VALIDITY_END.columnName, t.getValidityEnd());
        contentVals.put(TicketColumn.DISPLAY_VALID_END.columnName, t.getDisplayValidEnd());
        contentVals.put(TicketColumn.DISPLAY_TICKET_TEMPLATE_END.columnName, t.getDisplayTicketTemplateEnd());
        contentVals.put(TicketColumn.VALID_DATETIME_STRING.columnName, t.getValidDatetimeString());
        contentVals.put(TicketColumn.DISTRIBUTION_METHOD.columnName, t.getDistributionMethod());
        contentVals.put(TicketColumn.PURCHASE_DATETIME.columnName, t.getPurchaseDatetime());
        contentVals.put(TicketColumn.HAS_TEMPLATE.columnName, t.hasTemplate() ? 1 : 0);
        contentVals.put(TicketColumn.PARAMETERS.columnName, t.getParameters());

        return contentVals;
    }

    /**
     * Looks up each column by name, so the cursor must include every mapped column; the queries
     * that use this method pass null as the column list to get them all.
     */
    private static TicketMeta readTicket(Cursor cursor) {
        final TicketMeta t = new TicketMeta();
        t.setMetaId(cursor.getString(cursor.getColumnIndex(TicketColumn.META_ID.columnName)));
        t.setHost(cursor.getString(cursor.getColumnIndex(TicketColumn.HOST.columnName)));
        t.setTicketId(cursor.getString(cursor.getColumnIndex(TicketColumn.PURCHASE_ID.columnName)));
        t.setBackendKey(cursor.getString(cursor.getColumnIndex(TicketColumn.BACKEND_KEY.columnName)));
        t.setTitle(cursor.getString(cursor.getColumnIndex(TicketColumn.TITLE.columnName)));
        t.setDescription(cursor.getString(cursor.getColumnIndex(TicketColumn.DESCRIPTION.columnName)));
        // Only the value 1 becomes true; 0 or any other stored number reads back as false.
        t.setAnonymous(cursor.getInt(cursor.getColumnIndex(TicketColumn.ANONYMOUS.columnName)) == 1);
        t.setCustomerCode(cursor.getString(cursor.getColumnIndex(TicketColumn.CUSTOMER_CODE.columnName)));
        t.setVUName(cursor.getString(cursor.getColumnIndex(TicketColumn.VU_NAME.columnName)));
        t.setVURole(cursor.getString(cursor.getColumnIndex(TicketColumn.VU_ROLE.columnName)));
        t.setValidityBegin(cursor.getLong(cursor.getColumnIndex(TicketColumn.VALIDITY_BEGIN.columnName)));
        t.setValidityEnd(cursor.getLong(cursor.getColumnIndex(TicketColumn.VALIDITY_END.columnName)));
        t.setDisplayValidEnd(cursor.getLong(cursor.getColumnIndex(TicketColumn.DISPLAY_VALID_END.columnName)));
        t.setDisplayTicketTemplateEnd(cursor.getLong(cursor.getColumnIndex(TicketColumn.DISPLAY_TICKET_TEMPLATE_END.columnName)));
        t.setValidDatetimeString(cursor.getString(cursor.getColumnIndex(TicketColumn.VALID_DATETIME_STRING.columnName)));
        t.setDistributionMethod(cursor.getString(cursor.getColumnIndex(TicketColumn.DISTRIBUTION_METHOD.columnName)));
        t.setPurchaseDatetime(cursor.getLong(cursor.getColumnIndex(TicketColumn.PURCHASE_DATETIME.columnName)));
        t.setTemplate(cursor.getInt(cursor.getColumnIndex(TicketColumn.HAS_TEMPLATE.columnName)) == 1);
        t.setParameters(cursor.getString(cursor.getColumnIndex(TicketColumn.PARAMETERS.columnName)));
        return t;
    }

    /**
     * AbstractDao passes plain Objects, and this cast throws ClassCastException for anything that
     * is not a TicketMeta.
     */
    @Override
    protected final ContentValues toContentValues(Object o) {
        return buildContentValues((TicketMeta) o);
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return TicketMetaPeer.readTicket(cursor);
    }

    @Override
    protected final String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected final String getIdColumn() {
        return ID_COLUMN;
    }

    /**
     * Sends the generic AbstractDao delete to the typed overload, so the anonymous check applies
     * no matter which overload is called.
     */
    @Override
    public int delete(Object object) {
        return delete((TicketMeta) object);
    }

    /**
     * Deletes a ticket unless ticket is an anonymous ticket.
     *
     * @param ticket Ticket to delete
     * @return Number of deleted rows
     */
    public int delete(TicketMeta ticket) {
        // don't delete anonymous tickets
        if (ticket != null && ticket.isAnonymous()) {
            // Reports that no rows were removed; a null ticket skips this branch and goes on to
            // super.delete.
            return 0;
        }
        // delete regular ticket
        return super.delete(ticket);
    }

    /**
     * Deletes all tickets except anonymous tickets.
     *
     * @return Number of deleted rows
     */
    @Override
    public int deleteAll() {
        // Filters only on the anonymous flag and not on backend or host, so regular tickets of
        // every backend are removed.
        return database.delete(TABLE_NAME, TicketColumn.ANONYMOUS.columnName + " = 0" /* WHERE */, null /* args */);
    }

    /**
     * Selects only the purchase_id column for the given host and backend key; it returns an empty
     * list when nothing matches and closes the cursor after the loop.
     */
    public List<String> getAllPurchaseIds(String host, String backendKey) {
        final ArrayList<String> allIds = new ArrayList<String>();

        final String where = TicketColumn.HOST.columnName + " = ? AND "
                + TicketColumn.BACKEND_KEY.columnName + " = ?";
        final String[] args = new String[]{host, backendKey};
        final Cursor c = database.query(TABLE_NAME, new String[]{TicketColumn.PURCHASE_ID.columnName}, where, args, null, null, null);
        while (c.moveToNext()) {
            final String id = c.getString(c.getColumnIndex(TicketColumn.PURCHASE_ID.columnName));
            allIds.add(id);
        }
        c.close();
        return allIds;
    }

    /**
     * Get ticket by purchase id.
     *
     * @param purchase_id Purchase id
     * @return Ticket with that purchase id
     */
    public TicketMeta getTicketById(String purchase_id) {
        // Stays null when no row matches; if several rows match, the loop overwrites it each time,
        // so the last row the cursor returns wins.
        TicketMeta ticket = null;
        final String where = TicketColumn.PURCHASE_ID.columnName + " = ? AND "
                + TicketColumn.BACKEND_KEY.columnName + " = ?";
        // The backend key comes from the active backend, so the same purchase id under another
        // backend is not found.
        final String[] args = new String[]{purchase_id, BackendManager.getActiveBackend().getKey()};
        final Cursor c = database.query(TABLE_NAME, /* table */
                null, /* columns */
                where, /* WHERE */
                args, /* args */
                null, null, null);
        while (c.moveToNext()) {
            ticket = readTicket(c);
        }
        c.close();
        return ticket;
    }

    /**
     * Get tickets with the purchase ids passed in the list
     *
     * @param purchase_ids Purchase ids list
     * @return Tickets with those purchase ids
     */
    public List<TicketMeta> getTicketsById(final List<String> purchase_ids) {
        final List<TicketMeta> list = new ArrayList<TicketMeta>();
        // Without this early return, the trimming step below would cut into "IN (" itself and
        // leave a malformed clause.
        if (purchase_ids == null || purchase_ids.size() <= 0) {
            return list;
        }
        String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND "
                + TicketColumn.PURCHASE_ID.columnName + " IN (";
        // Slot 0 holds the backend key for the first placeholder, and slots 1 to n hold the ids in
        // list order to match the IN placeholders.
        final String[] args = new String[purchase_ids.size() + 1];
        // Init args array
        int argsIndex = 0;
        args[argsIndex] = BackendManager.getActiveBackend().getKey();
        argsIndex++;

        // Build where clause: "... IN (?, ?, ..., ?)"
        final StringBuilder sb = new StringBuilder(purchase_ids.size() * 3); // 3 = length of "?, "
        // Two ids trace as "backend_key = ? AND purchase_id IN (" plus "?, ?, ", which becomes
        // "... IN (?, ?" after dropping the last two characters and "... IN (?, ?)" once the
        // bracket is closed, with args {key, id1, id2}.
        for (final String id : purchase_ids) {
            sb.append("?, ");
            args[argsIndex] = id;
            argsIndex++;
        }
        where += sb.toString();
        // Remove the last ", "
        where = where.substring(0, where.length() - 2);
        // Close brackets
        where += ")";

        LogCat.d(TAG, "where= " + where);
        final Cursor c = database.query(TABLE_NAME, /* table */
                null, /* columns */
                where, /* WHERE */
                args, /* args */
                null, null, null);
        // No orderBy is given, so the result order is whatever SQLite returns, not the order of
        // purchase_ids; ids with no row are simply absent.
        TicketMetaPeer.fillList(c, list);
        return list;
    }

    /**
     * Get all tickets for current backend ordered by validity begin, then purchase datetime
     *
     * @return All tickets ordered
     */
    public List<TicketMeta> getAllTickets() {
        // Takes every ticket of the active backend, with no filter on host or time.
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();

        final String where = TicketColumn.BACKEND_KEY.columnName + " = ?";
        final String[] args = new String[]{BackendManager.getActiveBackend()
                .getKey()};
        // order by DESC (highest first)
        final String orderBy = TicketColumn.VALIDITY_BEGIN.columnName + " DESC, "
                + TicketColumn.PURCHASE_DATETIME + " DESC";
        final Cursor c = database.query(TABLE_NAME, null, where, args, null, null, orderBy);
        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    /**
     * Get all tickets for the given host and backend key ordered by validity begin, then purchase datetime
     *
     * @param host          The host of the backend
     * @param backendKey    The backend key
     * @return All tickets ordered by validity begin, then purchase datetime
     */
    public List<TicketMeta> getAllTickets(String host, String backendKey) {
        // Same ordering as the no-argument version, but host and backend key come from the caller
        // instead of the active backend.
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();

        final String where = TicketColumn.HOST.columnName + " = ? AND "
                + TicketColumn.BACKEND_KEY.columnName + " = ?";
        final String[] args = new String[]{host, backendKey};
        // order by DESC (highest first)
        final String orderBy = TicketColumn.VALIDITY_BEGIN.columnName + " DESC, "
                + TicketColumn.PURCHASE_DATETIME + " DESC";
        final Cursor c = database.query(TABLE_NAME, null, where, args, null, null, orderBy);
        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    /**
     * Reads from the cursor's current position to its end, appends to the caller's list and closes
     * the cursor, so callers must not use the cursor afterwards.
     */
    private static void fillList(Cursor c, List<TicketMeta> aList) {
        while (c.moveToNext()) {
            aList.add(readTicket(c));
        }
        c.close();
    }

    /**
     * A ticket is current once validity_begin <= now and it has not ended: a positive
     * display_valid_end takes precedence over validity_end. With now = 1000 and begin = 500,
     * display_valid_end 0 with validity_end 1200 is current, but display_valid_end 900 with
     * validity_end 1200 is not.
     */
    public List<TicketMeta> getCurrentTickets() {
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();

        // Selection
        final String currentDate = String.valueOf(ServiceUtils.getCurrentTimestamp(context));
        String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND ";
        where += TicketColumn.VALIDITY_BEGIN.columnName + " <= ? AND ";
        where += "((" + TicketColumn.DISPLAY_VALID_END.columnName + " IS NOT NULL AND ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " > 0 AND ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " > ? ) OR ";
        where += "((" + TicketColumn.DISPLAY_VALID_END.columnName + " IS NULL OR ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " <= 0) AND ";
        where += TicketColumn.VALIDITY_END.columnName + " > ?" + "))";
        // The order matches the four placeholders: backend key, then the same timestamp for
        // validity_begin, display_valid_end and validity_end.
        final String[] args = new String[]{BackendManager.getActiveBackend()
                .getKey(), currentDate, currentDate, currentDate};
        // order by DESC (highest first)
        final String orderBy = TicketColumn.VALIDITY_BEGIN.columnName + " DESC, "
                + TicketColumn.PURCHASE_DATETIME + " DESC";

        final Cursor c = database.query(TABLE_NAME, null, where, args, null, null, orderBy);
        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    /**
     * Mirrors the end test of getCurrentTickets with "<" instead of ">" and has no validity_begin
     * condition; an end exactly equal to now (for example display_valid_end = 1000 at now = 1000)
     * is neither current nor expired.
     */
    public List<TicketMeta> getExpiredTickets(){
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();
        final String currentDate = String.valueOf(ServiceUtils.getCurrentTimestamp(context));
        String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND ";
        where += "((" + TicketColumn.DISPLAY_VALID_END.columnName + " IS NOT NULL AND ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " > 0 AND ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " < ? ) OR ";
        where += "((" + TicketColumn.DISPLAY_VALID_END.columnName + " IS NULL OR ";
        where += TicketColumn.DISPLAY_VALID_END.columnName + " <= 0) AND ";
        where += TicketColumn.VALIDITY_END.columnName + " < ?))";

        // Three placeholders: the backend key, then the current timestamp for the
        // display_valid_end and validity_end comparisons.
        final String[] whereArgs = new String[]{BackendManager.getActiveBackend()
                .getKey(), currentDate, currentDate};

        // order by DESC (highest first)
        final String orderBy = TicketColumn.VALIDITY_BEGIN.columnName + " DESC, "
                + TicketColumn.PURCHASE_DATETIME + " DESC";

        final Cursor c = database.query(TABLE_NAME, null, where, whereArgs, null, null, orderBy);

        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    /**
     * Returns a list of tickets for which the begin of the validity is in the future
     */
    public List<TicketMeta> getFutureTickets() {
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();

        // Uses the same clock as getCurrentTickets, so "validity_begin > now" here is the exact
        // complement of its "validity_begin <= now" check.
        final String currentDate = String.valueOf(ServiceUtils.getCurrentTimestamp(context));

        final String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND "
                + TicketColumn.VALIDITY_BEGIN.columnName + " > ?";
        final String[] args = new String[]{BackendManager.getActiveBackend()
                .getKey(), currentDate};
        // order by ASC (oldest first)
        final String orderBy = TicketColumn.VALIDITY_BEGIN.columnName + " ASC, "
                + TicketColumn.PURCHASE_DATETIME + " ASC";

        final Cursor c = database.query(TABLE_NAME, null, where, args, null, null, orderBy);
        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    public List<TicketMeta> getAnonymousTickets() {
        final ArrayList<TicketMeta> allT = new ArrayList<TicketMeta>();

        final String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND "
                + TicketColumn.ANONYMOUS.columnName + " = ?";
        // "1" matches the value buildContentValues writes for anonymous tickets.
        final String[] args = new String[]{BackendManager.getActiveBackend()
                .getKey(), "1"};

        final Cursor c = database.query(TABLE_NAME, null, where, args, null, null, null);
        TicketMetaPeer.fillList(c, allT);
        return allT;
    }

    /**
     * Returns true if there are anonymous tickets in the database.
     *
     * @return True if there are anonymous tickets in the database
     */
    public boolean hasAnonymousTickets() {
        // Uses the same filter as getAnonymousTickets but fetches only the id column with LIMIT 1,
        // so at most one row is read.
        final String where = TicketColumn.BACKEND_KEY.columnName + " = ? AND "
                + TicketColumn.ANONYMOUS.columnName + " = ?";
        final String[] args = new String[]{BackendManager.getActiveBackend()
                .getKey(), "1"};

        // check if anonymous tickets exist
        final Cursor cursor = database.query(TABLE_NAME /* table */,
                new String[]{ID_COLUMN} /* columns */,
                where /* WHERE */,
                args /* params */,
                null,
                null,
                null,
                "1" /* LIMIT */);
        // moveToNext is true only if the limited query returned a row.
        final boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * Database column names
     */
    public enum TicketColumn {

        META_ID("meta_id"),
        HOST("host"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        TITLE("title"),
        DESCRIPTION("description"),
        ANONYMOUS("anonymous"), // boolean: 1=anonymous ticket
        CUSTOMER_CODE("customer_code"),
        VU_NAME("vu_name"),
        VU_ROLE("vu_role"),
        VALIDITY_BEGIN("validity_begin"),
        VALIDITY_END("validity_end"),
        DISPLAY_VALID_END("display_valid_end"),
        DISPLAY_TICKET_TEMPLATE_END("display_ticket_template_end"),
        VALID_DATETIME_STRING("valid_datetime_string"),
        HAS_TEMPLATE("has_template"), // boolean: 1=has ticket template
        PURCHASE_DATETIME("purchase_datetime"),
        DISTRIBUTION_METHOD("distribution_method"),
        /**
         * Kept as a column name, but no method in this class reads or writes it.
         */
        @Deprecated AZTEC_CONTENT("aztec_content"),
        PARAMETERS("parameters");

        /**
         * The string used as the ContentValues key, the cursor column name and the name in the
         * built WHERE clauses.
         */
        public String columnName;

        private TicketColumn(String name) {
            this.columnName = name;
        }
    }
}
