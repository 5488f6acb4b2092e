/*
 * Shows the ticket list tabs in a ViewPager, or a login panel when the device has no anonymous
 * tickets and no user is logged in. onCreate registers the fragment for TickeosLibrary sync events
 * and starts a silent sync. onStart chooses between a template download and a full sync, restores
 * the last tab and arms a Timer. The Timer fires at the earliest date any static
 * TicketChangeListener asks for, never later than one day ahead; it notifies all listeners on the
 * UI thread and re-arms itself. onStop saves the current tab and cancels the Timer, and a failed
 * sync after an interrupted purchase shows a blocking dialog.
 */
package de.rendavia.mobileshop.ticketmanager.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketSyncEventListener;
import de.rendavia.mobileshop.ticketmanager.helper.EosViewUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.common.SessionManager;
import de.rendavia.mticket.common.SharedPrefs;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class TicketListPagerFragment extends Fragment implements TickeosLibraryTicketSyncEventListener,
        View.OnClickListener {

    private ViewPager mViewPager;
    private ViewGroup mLoginView;
    private Button mButtonRegister;
    private Button mButtonChangeBackend;
    /**
     * Non-null only from onStart's pager branch until onStop; a null value tells the timer
     * callback and onTicketSyncFinished not to reschedule.
     */
    private Timer mTimer;
    /**
     * While true, a failed sync shows the dialog and onStart can prefer a full sync; cleared when
     * a sync finishes or the dialog button is pressed.
     */
    private boolean mSyncAfterPurchaseInterrupted = false;
    /**
     * Created in onCreateView so that onStart can check for anonymous tickets.
     */
    private TicketMetaPeer mPeer;

    public static final String TAG = TicketListPagerFragment.class.getSimpleName();

    public static final String KEY_PURCHASE_INTERRUPTED = "key_purchase_interrupted";
    /**
     * Used only to format dates in log lines.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.GERMANY);

    /**
     * Static, so registrations outlive any single fragment instance. Copy-on-write lets the
     * listeners be iterated while listeners are added or removed on other threads.
     */
    private static CopyOnWriteArraySet<TicketChangeListener> sChangeListener = new
            CopyOnWriteArraySet<>();

    /**
     * Read by onPrepareOptionsMenu, so the refresh action appears only while the ticket pager is
     * shown.
     */
    private boolean mIsRefreshButtonVisible;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        LogCat.v(TAG, "onCreate");
        // A silent sync starts as soon as the fragment is created, before any view exists.
        startTicketSyncService(true);

        setHasOptionsMenu(true);

        // Paired with the removal in onDestroy, so sync callbacks reach the fragment for its whole
        // lifetime, not only while it is visible.
        TickeosLibrary.addLibraryEventListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogCat.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        mPeer = new TicketMetaPeer(getActivity(), DatabaseProvider.getInstance(getActivity()));
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.tickeos_ticketlist_pager);
        TicketListPagerAdapter adapter = new TicketListPagerAdapter(getActivity(), getChildFragmentManager());
        // Keeps all COUNT pages alive (the current one plus COUNT - 1 offscreen), so switching
        // tabs does not recreate the child list fragments.
        mViewPager.setOffscreenPageLimit(TicketListPagerAdapter.COUNT - 1);
        mViewPager.setAdapter(adapter);

        PagerTabStrip tabstrip = (PagerTabStrip) view.findViewById(R.id.tickeos_ticketlist_tabstrip);
        tabstrip.setDrawFullUnderline(true);
        tabstrip.setTabIndicatorColor(EosViewUtils.getThemeColor(getActivity(), R.attr.tickeos_primary_color));

        // The flag is changed only when the argument is present; otherwise it keeps its current
        // value.
        if (getArguments() != null && getArguments().containsKey(KEY_PURCHASE_INTERRUPTED)) {
            mSyncAfterPurchaseInterrupted = getArguments().getBoolean(KEY_PURCHASE_INTERRUPTED);
        }

        mLoginView = (ViewGroup) view.findViewById(R.id.tickeos_ticketlist_login);
        mButtonRegister = (Button) mLoginView.findViewById(R.id.tickeos_ticketlist_login_register);
        mButtonRegister.setOnClickListener(this);
        mButtonChangeBackend = (Button) mLoginView.findViewById(R.id.tickeos_ticketlist_login_change_backend);

        initBackendChangeButton();

        return view;
    }

    private void initBackendChangeButton() {
        // The change-backend button stays hidden and gets no click listener.
        mButtonChangeBackend.setVisibility(View.GONE);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Login branch: the pager and refresh action are hidden, and no sync, tab restore or timer
        // happens, so mTimer stays null.
        if (!mPeer.hasAnonymousTickets() && !SessionManager.isUserLoggedIn(getActivity())) {
            mIsRefreshButtonVisible = false;
            mLoginView.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
        } else {
            mIsRefreshButtonVisible = true;
            mLoginView.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);

            // Evaluated as (!interrupted && !first sync) || sync running. When true, only
            // templates are downloaded, which startTicketDownloadService skips while a sync runs.
            // Otherwise, as on the first sync or a pending post-purchase sync, a silent full sync
            // starts.
            if (!mSyncAfterPurchaseInterrupted && (!ServiceUtils.isFirstTicketSync(getActivity().getApplicationContext())) || TicketSyncService.isRunning(getActivity().getApplicationContext()) ) {
                startTicketDownloadService();
            } else {
                startTicketSyncService(true);
            }

            // Restores the tab saved in onStop; the VALID tab is the default when nothing has been
            // saved yet.
            int activeTab = SharedPrefs.readInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, TabId.VALID.toInt());
            LogCat.v(TAG, " onStart() activeTab: " + activeTab);
            mViewPager.setCurrentItem(activeTab);
            initTimer();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem itemRefresh = menu.findItem(R.id.action_refresh);
        if (itemRefresh != null) {
            itemRefresh.setVisible(mIsRefreshButtonVisible);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticketlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh action starts a non-silent sync and consumes the event; other items go to
        // the superclass.
        boolean result = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            startTicketSyncService(false);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public static boolean addTicketChangeListener(TicketChangeListener listener) {
        // Returns false if the listener was already registered, because the set holds no
        // duplicates.
        return sChangeListener.add(listener);
    }

    public static boolean removeTicketChangeListener(TicketChangeListener listener) {
        // Returns false if the listener was not registered.
        return sChangeListener.remove(listener);
    }

    private void initTimer() {
        // Cancels the previous timer so only one task is pending; a cancelled Timer cannot
        // schedule again, so a new one is created.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        final Date nextChange = getNextChangeDate();

        LogCat.v(TAG, "initTimer() next change " + sDateFormat.format(nextChange));
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, while the listeners' lists are shown on
                // the UI thread: they are told there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Notification comes before re-arming, so listeners have already updated
                        // when getNextChangeDate asks them for their next date.
                        notifyTicketChangeListener();
                        // retrigger timer, unless onStop has cancelled it meanwhile
                        if (mTimer != null) {
                            initTimer();
                        }
                    }
                });
            }
        }, nextChange);
    }

    /**
     * Static, so every registered listener is told, whichever fragment instance fires; iteration
     * runs over a snapshot of the copy-on-write set.
     */
    private static void notifyTicketChangeListener() {
        LogCat.v(TAG, "notifyTicketChangeListener()");
        for (TicketChangeListener l : sChangeListener) {
            l.onTicketChange();
        }
    }

    private static Date getNextChangeDate() {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Upper bound: with no listeners, the timer fires one day from now.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        long nextTicketChangeDate = calendar.getTimeInMillis();

        LogCat.v(TAG, "getNextTicketChangeDate() default " + sDateFormat.format(nextTicketChangeDate));
        // Takes the earliest date any listener asks for. Example: at Mon 10:00 with listeners
        // asking for Mon 12:00 and Tue 09:00, the timer fires Mon 12:00. A date already past is
        // kept, and Timer.schedule runs such a task at once.
        for (TicketChangeListener l : sChangeListener) {
            long nextPeriod = l.getNextTicketChangeDate().getTime();
            if (nextPeriod < nextTicketChangeDate) {
                nextTicketChangeDate = nextPeriod;
            }
        }
        return new Date(nextTicketChangeDate);
    }

    protected boolean startTicketSyncService(final boolean silent) {
        LogCat.v(TAG, "startTicketSync()");
        // Returns what TickeosLibrary.syncTickets reports; silent is passed through unchanged.
        return TickeosLibrary.syncTickets(getActivity(), null, silent, false);
    }

    protected boolean startTicketDownloadService() {
        LogCat.v(TAG, "startTicketDownloadService()");
        boolean result = false;
        // Returns false without downloading while a sync service is running.
        if (!TicketSyncService.isRunning(getActivity())) {
            result = TickeosLibrary.downloadTicketTemplates(getActivity());
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.tickeos_ticketlist_login_register) {
        } else if (viewId == R.id.tickeos_ticketlist_login_change_backend) {
        }
    }


    /**
     * Clears the purchase flag so a later failure shows no dialog. Ticket states may have changed,
     * so listeners are notified and a running timer is rescheduled before the templates are
     * downloaded.
     */
    @Override
    public void onTicketSyncFinished() {
        LogCat.v(TAG, "onTicketSyncFinished");
        mSyncAfterPurchaseInterrupted = false;
        notifyTicketChangeListener();
        // No timer while stopped (onStop cancelled it): onStart schedules a new one.
        if (mTimer != null) {
            initTimer();
        }
        startTicketDownloadService();
    }

    @Override
    public void onTicketSyncFailed(final HttpResponseStatus status) {

        // The status may be null; it is only logged either way.
        if (status != null) {
            LogCat.v(TAG, "onTicketSyncFailed status=" + status);
        } else {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }

        // If the sync after a purchase failed, show a dialog
        if (mSyncAfterPurchaseInterrupted) {
            String title = getActivity().getString(R.string.error_network_unreachable_title);
            String message = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSyncAfterPurchaseInterrupted = false;
                    dialog.dismiss();
                }
            });

            // Not cancelable, so the dialog closes only through its button, which clears the flag
            // so that later failures stay quiet.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        LogCat.v(TAG, "onStop lastActiveTab:" + mViewPager.getCurrentItem());
        // Saved even when the login panel was shown; onStart reads it back as the active tab.
        SharedPrefs.saveInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, mViewPager.getCurrentItem());

        // Cancelling and nulling the timer stops the pending task and tells a queued callback and
        // onTicketSyncFinished not to re-arm it.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogCat.d(TAG, "onDestroyView");

        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        LogCat.d(TAG, "onDestroy");
        // Ends the registration made in onCreate.
        TickeosLibrary.removeLibraryEventListener(this);


        super.onDestroy();
    }


    /**
     * Implemented by views that show time-dependent ticket state. Both methods are called on the
     * UI thread.
     */
    public interface TicketChangeListener {
        /**
         * @return Date at which the Listener wants to receive another Change-Notification
         */
        public Date getNextTicketChangeDate();

        /**
         * Triggers the Listener due to an event on the ticket
         */
        public void onTicketChange();
    }

}
