package de.rendavia.mobileshop.ticketmanager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieSyncManager;

import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendLoader;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.ServiceResultReceiver;
import de.rendavia.mticket.services.sync.tickets.TicketDownloadService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;

import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The static Interface for the TICKeOS Library.
 *
 */
public abstract class TickeosLibrary {
    /**
     * Tag for logging.
     */
    public static final String TAG = TickeosLibrary.class.getSimpleName();

    /**
     * Request code of the library.
     */
    public static final int LIBRARY_REQUEST_CODE = 8425;

    /**
     * Action Name for a Intent, which request the Library to perform a specific action.
     * The action is defined within the Intent extra under the DATA key. The values are limited to
     * the Values defined in {@link LibraryAction}.
     */
    public static final String LIBRARY_ACTION_NAME = LibraryAction.class.getName();

    public enum LibraryAction {
        SHOW_PRODUCT_SCREEN,

        SHOW_INFO_SCREEN,

        SHOW_LOGIN_SCREEN,

        SHOW_PRODCUT_LIST_SCREEN,

        SHOW_TICKET_LIST_SCREEN,
    }

    /**
     * Key name for the extra value for the passed on library action send with the {@link #LIBRARY_ACTION_NAME}.
     */
    public static final String DATA = "data";

    /**
     * Internal flag to ensure the Libraries init happens only once.
     */
    private static boolean sInitDone = false;

    /**
     * Internal flag that shows if the products have been synced once
     * for this session.
     */
    private static boolean sHasSyncedProducts = false;

    /**
     * Internal flag that shows if the tickets have been synced once
     * for this session.
     */
    private static boolean sHasSyncedTickets = false;

    /**
     * Registered ticket sync listeners.
     */
    private static CopyOnWriteArraySet<TickeosLibraryTicketSyncEventListener> sTicketSyncEventListeners = new CopyOnWriteArraySet<TickeosLibraryTicketSyncEventListener>();


    /**
     * Registered ticket download listeners.
     */
    private static CopyOnWriteArraySet<TickeosLibraryTicketDownloadEventListener> sTicketDownloadEventListener = new CopyOnWriteArraySet<TickeosLibraryTicketDownloadEventListener>();

    /**
     * Forwards ticket download events to the registered download listeners.
     */
    private static final ServiceResultReceiver.DownloadServiceListener sTicketDownloadListener = new ServiceResultReceiver.DownloadServiceListener() {
        // One shared instance backs every download receiver, so events from all downloads reach
        // the same registered listeners. Iterating a CopyOnWriteArraySet works on a snapshot, so a
        // listener may remove itself inside its callback.
        @Override
        public void onDownloadStarted(TicketIdentification ticketIdent) {
            LogCat.v(TAG, "downloadTicket started " + ticketIdent);
            for (final TickeosLibraryTicketDownloadEventListener listener : sTicketDownloadEventListener) {
                listener.onTicketDownloadStarted(ticketIdent);
            }
        }

        @Override
        public void onDownloadFinished(TicketIdentification ticketIdent) {
            LogCat.v(TAG, "downloadTicket finished " + ticketIdent);
            for (final TickeosLibraryTicketDownloadEventListener listener : sTicketDownloadEventListener) {
                listener.onTicketDownloadFinished(ticketIdent);
            }
        }

        @Override
        public void onDownloadFailed(TicketIdentification ticketIdent, HttpResponseStatus responseStatus) {
            LogCat.v(TAG, "downloadTicket failed " + ticketIdent + ": " + responseStatus);
            for (final TickeosLibraryTicketDownloadEventListener listener : sTicketDownloadEventListener) {
                listener.onTicketDownloadFailed(ticketIdent, responseStatus);
            }
        }
    };


    /**
     * Initializes the CookieSyncManager and the Backends.
     * Should be called on every call to the Library, runs only once.
     *
     * @param context any context
     */
    public static void init(Context context) {
        // The flag is set only after every step has returned, so if a step throws, the next call
        // runs the whole setup again.
        if (!sInitDone) {
            // make sure the AsyncTask class is loaded
            try {
                // Loading AsyncTask here runs its static initializer on the thread that calls
                // init. A ClassNotFoundException is ignored, and the remaining setup runs
                // regardless.
                Class.forName("android.os.AsyncTask");
            } catch (ClassNotFoundException e) {
                // swallow this
            }

            // initialize the CookieSyncManagers
            CookieSyncManager.createInstance(context);

            // Initialize the Backends
            initBackends(context);

            // set init to true so this method is NOT called again in the next call
            sInitDone = true;
        }
    }

    /**
     * Loads all Backends and sets the active backend.
     *
     * @param context any context
     */
    private static void initBackends(Context context) {
        // The backend list is loaded before the active backend. Each step is skipped if already
        // done, so calling this again does not reload.
        if (!BackendLoader.hasLoadedBackends()) {
            BackendLoader.loadBackends(context);
        }
        if (!BackendManager.isBackendInitialized()) {
            BackendManager.loadActiveBackend(context);
        }
    }

    /**
     * Adds a listener that should receive any update events from the library regarding tickets sync.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully added, false if listener is null
     */
    public static boolean addLibraryEventListener(TickeosLibraryTicketSyncEventListener listener) {
        // Null is rejected. The set ignores duplicates, so adding the same listener twice returns
        // false and the listener is called once per event.
        if (listener == null) {
            return false;
        }
        return sTicketSyncEventListeners.add(listener);
    }

    /**
     * Adds a listener that should receive any update events from the library regarding ticket downloads.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully added, false if listener is null
     */
    public static boolean addLibraryEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        if (listener == null) {
            return false;
        }
        return sTicketDownloadEventListener.add(listener);
    }

    /**
     * Removes a TickeosLibraryEventListener from the active listeners list.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully removed
     */
    public static boolean removeLibraryEventListener(TickeosLibraryTicketSyncEventListener listener) {
        // Null is never added, so removing null, or a listener that was never added, returns
        // false.
        return sTicketSyncEventListeners.remove(listener);
    }

    /**
     * Removes a TickeosLibraryEventListener from the active listeners list.
     *
     * @param listener a valid listener
     * @return true, if listener was successfully removed
     */
    public static boolean removeLibraryEventListener(TickeosLibraryTicketDownloadEventListener listener) {
        return sTicketDownloadEventListener.remove(listener);
    }

    /**
     * Returns the timezone of the active backend.
     *
     * @param context any context
     * @return timezone of the active backend
     */
    public static TimeZone getTimezone(Context context) {
        // init must run first so the active backend is loaded before it is read.
        init(context);
        return BackendManager.getActiveBackend().getTimeZone();
    }

    /**
     * Syncs the tickets of the user.
     * If the ticketIds param is set, the synced tickets are limited to this list.
     * When finished, the registered listeners are notified and, if requested, the ticket templates are downloaded.
     *
     * @param silent if true, errors are handled silently.
     * @return returns true if service has been started
     */
    public static boolean syncTickets(final Context context, List<TicketIdentification> ticketIds, final boolean silent, final boolean downloadTicketTemplates) {
        // Initialize the app
        init(context);

        // new Handler() binds to the looper of the calling thread, so this must be called on a
        // thread that has a Looper. The callbacks below then run on that thread.
        final ServiceResultReceiver ticketResultReceiver = new ServiceResultReceiver(new Handler(),
                new ServiceResultReceiver.SyncServiceListener() {
                    @Override
                    public void onServiceFinished(String serviceName) {
                        LogCat.v(TAG, "syncTickets finished");

                        // Listeners are told before sHasSyncedTickets is set, so
                        // hasSyncedTickets() still returns false inside the first
                        // onTicketSyncFinished.
                        for (final TickeosLibraryTicketSyncEventListener listener : sTicketSyncEventListeners) {
                            listener.onTicketSyncFinished();
                        }

                        sHasSyncedTickets = true;

                        if (downloadTicketTemplates) {
                            // Passes null rather than ticketIds to the template download.
                            downloadTicketTemplates(context, null);
                        }
                    }

                    @Override
                    public void onServiceFailed(HttpResponseStatus responseStatus) {
                        LogCat.v(TAG, "syncTickets failed: " + responseStatus);
                        // The error dialog is shown before the listeners are notified. When silent
                        // is true, only the listeners hear of the failure. sHasSyncedTickets is
                        // not changed on failure.
                        if (!silent) {
                            CustomErrorDialog.build(context, responseStatus).show();
                        }

                        for (final TickeosLibraryTicketSyncEventListener listener : sTicketSyncEventListeners) {
                            listener.onTicketSyncFailed(responseStatus);
                        }
                    }
                });

        // Returns only whether the service started. The sync result reaches the listeners later
        // through the receiver.
        return TicketSyncService.start(context, ticketResultReceiver, ticketIds);
    }

    /**
     * Download ticket template for all tickets.
     *
     * @param context
     * @return
     */
    public static boolean downloadTicketTemplates(Context context) {
        // initialize the app
        init(context);

        // Each call gets its own receiver, but all receivers share sTicketDownloadListener.
        final ServiceResultReceiver ticketResultReceiver = new ServiceResultReceiver(new Handler(), sTicketDownloadListener);
        return TicketDownloadService.start(context, ticketResultReceiver);
    }

    /**
     * Download specified ticket templates.
     *
     * @param context
     * @param ticketIdentList ticket id list
     * @return
     */
    public static boolean downloadTicketTemplates(Context context, List<TicketIdentification> ticketIdentList) {
        // initialize the app
        init(context);

        final ServiceResultReceiver ticketResultReceiver = new ServiceResultReceiver(new Handler(), sTicketDownloadListener);
        return TicketDownloadService.start(context, ticketResultReceiver, ticketIdentList);
    }

    /**
     * Returns true as soon as #syncTickets has finished once in this session.
     *
     * @return true, if {@code TicketSyncService} has finished once.
     */
    public static boolean hasSyncedTickets() {
        // Static flag: false after every process start, and never reset back to false within a
        // process.
        return sHasSyncedTickets;
    }

    /**
     * Returns true if ticketsync has not been done before for this app.
     *
     * @return true, if tickets are synced for the first time
     */
    public static boolean isFirstTicketSync(Context context) {
        return ServiceUtils.isFirstTicketSync(context);
    }

    /**
     * Returns the last sync date on tickets.
     *
     * @param context
     * @return timestamp for last ticket sync
     */
    public static long getLastTicketSyncDate(Context context) {
        return ServiceUtils.getLastTicketSyncDate(context);
    }

    /**
     * Get all available tickets.
     *
     * @param context
     * @return list of tickets
     */
    public static List<Ticket> getTickets(Context context) {
        init(context);

        final TicketPeer ticketPeer = new TicketPeer(context, DatabaseProvider.getInstance(context));
        // Only tickets stored under the active backend's key are returned.
        return ticketPeer.getAllTickets(BackendManager.getActiveBackend().getKey());
    }

    /**
     * Show specified ticket in own activity.
     *
     * @param ticketIdent ticket identification
     * @throws TickeosTicketActivity.TicketNotFoundException
     */
    public static void showTicket(final Context context, final TicketIdentification ticketIdent) throws TickeosTicketActivity.TicketNotFoundException {
        init(context);

        // show ticket in own activity
        TickeosTicketActivity.showTicket(context, ticketIdent);
    }

    /**
     * Get all Backend-keys as a set.
     *
     * @param context
     * @return set of all backend keys
     */
    public static Set<String> getBackendKeys(final Context context) {
        // Loads only the backend list. Neither the active backend nor the rest of init is set up
        // here.
        if (!BackendLoader.hasLoadedBackends()) {
            BackendLoader.loadBackends(context);
        }
        return BackendManager.getBackendKeys();
    }

    /**
     * Change the active Backend.
     *
     * @param context
     * @param backendKey the backend Key which is an identifier
     * @return true, if backend was successfully switched for given key otherwise false
     */
    public static boolean setBackend(final Context context, String backendKey) {
        if (!BackendLoader.hasLoadedBackends()) {
            BackendLoader.loadBackends(context);
        }

        boolean success = true;


        // An unknown key leaves the active backend unchanged and makes the method return false.
        if (BackendManager.isBackendKeyValid(backendKey)) {
            Log.w(TAG, "setBackend " + backendKey);
            final Backend backend = BackendManager.getBackend(backendKey);

            // Saved with the application context, not the caller's context.
            BackendManager.saveActiveBackend(context.getApplicationContext(), backend);
        } else {
            Log.e(TAG, "Invalid BackendKey " + backendKey);
            success = false;
        }

        return success;
    }

    /**
     * Update credentials of the backend (key needs to exist).
     *
     * @param context
     * @param backendKey backend key
     * @param appName app name
     * @param apiKey api key
     * @return true if backend credentials have been updated
     */
    public static boolean updateBackend(final Context context, final String backendKey, final String appName, final String apiKey) {
        if (!BackendLoader.hasLoadedBackends()) {
            BackendLoader.loadBackends(context);
        }

        // An unknown key gives null, and the method returns false. Only the Backend object
        // returned by BackendManager is changed; nothing here saves it.
        final Backend backend = BackendManager.getBackend(backendKey);
        if (backend != null) {
            backend.setAppName(appName);
            backend.setAPIKey(apiKey);
            return true;
        }

        return false;
    }
}
