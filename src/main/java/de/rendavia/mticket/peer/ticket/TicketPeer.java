/*
 * Maps Ticket objects to rows of the "ticket" table and back, and runs the queries and targeted
 * deletes and updates on that table. The TicketColumn enum supplies every column name, so
 * toContentValues and ticketFromCursor stay in step with each other and with the WHERE clauses.
 * Rows are matched by host, purchase id and backend key together, and most methods take those
 * three values. The overridden hooks (table name, id column, entity conversion) are what the
 * AbstractDao base class calls for its generic operations.
 */
package de.rendavia.mticket.peer.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.AbstractDao;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketMeta;

import java.util.ArrayList;
import java.util.List;

public class TicketPeer extends AbstractDao {

    /**
     * Each constant holds the SQL column name it stands for, and all queries in this class use
     * these names rather than string literals.
     */
    public enum TicketColumn {
        TICKET_ID("ticket_id"),
        HOST("host"),
        PURCHASE_ID("purchase_id"),
        BACKEND_KEY("backend_key"),
        META("meta"),
        META_SIGNATURE("meta_signature"),
        TEMPLATE("template"),
        TEMPLATE_SIGNATURE("template_signature"),
        CERTIFICATE("certificate"),
        AZTEC_CONTENT("aztec_content");

        public String columnName;

        TicketColumn(String key) {
            this.columnName = key;
        }
    }

    protected static final String TAG = TicketPeer.class.getSimpleName();

    public static final String TABLE_NAME = "ticket";

    /**
     * The base class's id column is ticket_id, while the lookups below match on host, purchase id
     * and backend key instead.
     */
    public static final String ID_COLUMN = TicketColumn.TICKET_ID.columnName;

    public TicketPeer(Context context, DatabaseProvider databaseProvider) {
        super(context, databaseProvider);
    }

    /**
     * Writes every column, including nulls, so saving a ticket with an unset template stores NULL
     * in that column.
     */
    private static ContentValues toContentValues(Ticket ticket) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(TicketColumn.TICKET_ID.columnName, ticket.getTicketId());
        contentValues.put(TicketColumn.HOST.columnName, ticket.getHost());
        contentValues.put(TicketColumn.PURCHASE_ID.columnName, ticket.getPurchaseId());
        contentValues.put(TicketColumn.BACKEND_KEY.columnName, ticket.getBackendKey());
        contentValues.put(TicketColumn.META.columnName, ticket.getMeta());
        contentValues.put(TicketColumn.META_SIGNATURE.columnName, ticket.getMetaSignature());
        contentValues.put(TicketColumn.TEMPLATE.columnName, ticket.getTemplate());
        contentValues.put(TicketColumn.TEMPLATE_SIGNATURE.columnName, ticket.getTemplateSignature());
        contentValues.put(TicketColumn.CERTIFICATE.columnName, ticket.getCertificate());
        contentValues.put(TicketColumn.AZTEC_CONTENT.columnName, ticket.getAztecContent());
        return contentValues;
    }

    @Override
    protected final ContentValues toContentValues(Object entity) {
        // Any entity that is not a Ticket throws ClassCastException here.
        return toContentValues((Ticket) entity);
    }

    /**
     * The cursor must already be positioned on a row. Because the query passes a null projection,
     * all columns are present, so each getColumnIndex lookup finds its column.
     */
    private static Ticket ticketFromCursor(Cursor cursor) {
        Ticket ticket = new Ticket();
        ticket.setTicketId(cursor.getString(cursor.getColumnIndex(TicketColumn.TICKET_ID.columnName)));
        ticket.setHost(cursor.getString(cursor.getColumnIndex(TicketColumn.HOST.columnName)));
        ticket.setPurchaseId(cursor.getString(cursor.getColumnIndex(TicketColumn.PURCHASE_ID.columnName)));
        ticket.setBackendKey(cursor.getString(cursor.getColumnIndex(TicketColumn.BACKEND_KEY.columnName)));
        ticket.setMeta(cursor.getString(cursor.getColumnIndex(TicketColumn.META.columnName)));
        ticket.setMetaSignature(cursor.getString(cursor.getColumnIndex(TicketColumn.META_SIGNATURE.columnName)));
        ticket.setTemplate(cursor.getString(cursor.getColumnIndex(TicketColumn.TEMPLATE.columnName)));
        ticket.setTemplateSignature(cursor.getString(cursor.getColumnIndex(TicketColumn.TEMPLATE_SIGNATURE.columnName)));
        ticket.setCertificate(cursor.getString(cursor.getColumnIndex(TicketColumn.CERTIFICATE.columnName)));
        ticket.setAztecContent(cursor.getString(cursor.getColumnIndex(TicketColumn.AZTEC_CONTENT.columnName)));
        return ticket;
    }

    @Override
    protected final Object fromCursor(Cursor cursor) {
        return ticketFromCursor(cursor);
    }

    /**
     * Returns null when no row matches. If several rows match, the loop keeps overwriting, so the
     * last row the cursor returns wins.
     */
    public Ticket getTicketById(String host, String purchaseId, String backendKey) {
        Ticket ticket = null;
        String selection = TicketColumn.HOST.columnName + " = ? AND " + TicketColumn.PURCHASE_ID.columnName +
                " = ? AND " + TicketColumn.BACKEND_KEY.columnName + " = ?";
        String[] selectionArgs = {host, purchaseId, backendKey};
        // The three placeholders are bound in order: host, purchase id, backend key.
        Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            ticket = ticketFromCursor(cursor);
        }
        cursor.close();
        return ticket;
    }

    /**
     * Returns an empty list, never null, when the backend key has no tickets.
     */
    public List<Ticket> getAllTickets(String backendKey) {
        List<Ticket> tickets = new ArrayList<>();
        String selection = TicketColumn.BACKEND_KEY.columnName + " = ?";
        String[] selectionArgs = {backendKey};
        Cursor cursor = database.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        while (cursor.moveToNext()) {
            Ticket ticket = ticketFromCursor(cursor);
            tickets.add(ticket);
        }
        cursor.close();
        return tickets;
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
     * Deletes all tickets except those whose meta entry is marked as anonymous.
     */
    @Override
    public int deleteAll() {
        // The clause has no placeholders, so null is passed as the argument array.
        String where = TicketColumn.PURCHASE_ID.columnName + " NOT IN (SELECT "
                + TicketMetaPeer.TicketColumn.PURCHASE_ID
                + " FROM ticket_meta WHERE "
                + TicketMetaPeer.TicketColumn.ANONYMOUS + " = 1)";
        return database.delete(TABLE_NAME, where, null);
    }

    /**
     * Returns 0 without touching the database when purchaseIds is null or empty. For two ids the
     * clause becomes "host = ? AND backend_key = ? AND (purchase_id = ? OR purchase_id = ? )",
     * with arguments host, backendKey, id1, id2.
     */
    public int deleteTickets(String host, List<String> purchaseIds, String backendKey) {
        int result = 0;
        if (purchaseIds != null && purchaseIds.size() > 0) {
            // Arguments are added in the same order as the placeholders: host, backend key, then
            // one entry per purchase id.
            List<String> selectionArgs = new ArrayList<>(purchaseIds.size() + 2);
            selectionArgs.add(host);
            selectionArgs.add(backendKey);
            selectionArgs.addAll(purchaseIds);
            StringBuilder where = new StringBuilder();
            where.append(TicketColumn.HOST.columnName + " = ?" + " AND " + TicketColumn.BACKEND_KEY.columnName + " = ?" + " AND (");
            // The first id gets no " OR " prefix, so the parenthesised group stays valid SQL.
            for (int i = 0; i < purchaseIds.size(); i++) {
                if (i == 0) {
                    where.append(TicketColumn.PURCHASE_ID.columnName + " = ?");
                } else {
                    where.append(" OR " + TicketColumn.PURCHASE_ID.columnName + " = ? ");
                }
            }
            where.append(")");
            String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
            result = database.delete(TABLE_NAME, where.toString(), selectionArgsArray);
        }
        return result;
    }

    /**
     * All updates run in one transaction. If any update throws, the exception is logged and the
     * transaction is not marked successful, so every update is rolled back and 0 is returned.
     */
    public int deleteTemplates(List<TicketMeta> ticketMetas) {
        if (ticketMetas == null) {
            return 0;
        }
        int deleted = 0;
        database.beginTransaction();
        try {
            for (TicketMeta ticketMeta : ticketMetas) {
                // Each meta's ticket id is passed as the purchaseId argument, and the per-meta row
                // counts are summed.
                deleted += deleteTemplate(ticketMeta.getHost(), ticketMeta.getTicketId(), ticketMeta.getBackendKey());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogCat.e(TAG, e.getClass().getSimpleName() + " in deleteTemplates(List<BaseTicketMeta>): " + e.getMessage());
            // The count is reset because endTransaction without setTransactionSuccessful discards
            // the updates already counted.
            deleted = 0;
        } finally {
            // Runs in finally, so the transaction is closed on both the success and the failure
            // path.
            database.endTransaction();
        }
        return deleted;
    }

    /**
     * Clears the template and its signature but keeps the row. A null purchaseId returns 0 without
     * running a query.
     */
    public int deleteTemplate(String host, String purchaseId, String backendKey) {
        if (purchaseId != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.putNull(TicketColumn.TEMPLATE.columnName);
            contentValues.putNull(TicketColumn.TEMPLATE_SIGNATURE.columnName);
            StringBuilder where = new StringBuilder();
            where.append(TicketColumn.HOST.columnName + " = ?" + " AND " + TicketColumn.BACKEND_KEY.columnName + " = ?" +
                    " AND " + TicketColumn.PURCHASE_ID.columnName + " = ?");
            String[] whereArgs = {host, backendKey, purchaseId};
            return database.update(TABLE_NAME, contentValues, where.toString(), whereArgs);
        }
        return 0;
    }

    /**
     * Only the Aztec content is set to NULL, and the number of updated rows is not returned.
     */
    public void deleteAztecContent(String host, String purchaseId, String backendKey) {
        ContentValues contentValues = new ContentValues();
        contentValues.putNull(TicketColumn.AZTEC_CONTENT.columnName);
        String where = TicketColumn.HOST.columnName + " = ? AND " + TicketColumn.PURCHASE_ID.columnName + " = ? AND " + TicketColumn.BACKEND_KEY.columnName + " = ?";
        String[] whereArgs = {host, purchaseId, backendKey};
        database.update(TABLE_NAME, contentValues, where, whereArgs);
    }
}
