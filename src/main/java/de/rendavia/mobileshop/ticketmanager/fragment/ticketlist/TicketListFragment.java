/*
 * Shows one tab's tickets in a list, loading them from the database through TicketMetaPeer
 * according to the TabId read from the fragment arguments. The adapter is built over the
 * fragment's own mMetas list, so refilling that list or changing flags on its TicketMeta objects
 * and then calling notifyDataSetChanged refreshes the rows. Download callbacks from TickeosLibrary
 * switch a matching ticket between loading, downloaded and failed, while onTicketChange from the
 * pager reloads the whole tab. Both listener registrations are made in onCreate and undone in
 * onDestroy, and a footer shows the last ticket sync time.
 */
package de.rendavia.mobileshop.ticketmanager.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mobileshop.ticketmanager.ticket.TicketNotifier;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TicketListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, TickeosLibraryTicketDownloadEventListener, TicketListPagerFragment.TicketChangeListener {
    private static final String TAG = TicketListFragment.class.getSimpleName();
    /**
     * Argument key under which create stores the page index that onCreate reads back.
     */
    private static final String PAGE = "ARG_PAGE";

    private TabId mTabId;
    /**
     * Shared with the adapter created in onCreateView; it is filled in onCreate before any view
     * exists, so the list already holds its rows when the adapter is attached.
     */
    private List<TicketMeta> mMetas = new ArrayList<TicketMeta>();
    private TicketListAdapter mListAdapter;
    private TicketMetaPeer mPeer;
    private TextView mListFooter;


    /**
     * The page index goes into the arguments bundle rather than a field, so onCreate can read it
     * again after the framework recreates the fragment.
     */
    public static TicketListFragment create(int page) {
        Bundle args = new Bundle();
        args.putInt(PAGE, page);
        TicketListFragment fragment = new TicketListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mPeer = new TicketMetaPeer(getActivity(), DatabaseProvider.getInstance(getActivity()));

        if (getArguments() != null) {
            // A missing page key yields -1, which TabId.fromInt maps to VALID.
            int page = getArguments().getInt(PAGE, -1);
            mTabId = TabId.fromInt(page);
        }
        LogCat.v(TAG, "onCreate() " + mTabId);


        // Listeners are registered here and removed in onDestroy; the load that follows only fills
        // mMetas, since mListAdapter is still null and no refresh is posted.
        TicketListPagerFragment.addTicketChangeListener(this);
        TickeosLibrary.addLibraryEventListener(this);
        loadTicketsFromDatabase();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogCat.v(TAG, "onCreateView() " + mTabId);

        View v = inflater.inflate(R.layout.fragment_ticketlist, container, false);

        ListView listView = (ListView) v.findViewById(R.id.tickeos_ticketlist_listview);

        mListFooter = (TextView) v.findViewById(R.id.tickeos_listview_footer);

        mListAdapter = new TicketListAdapter(getActivity(), R.layout.fragment_ticketlist_row, mMetas);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        // Long clicks are wired up only when the active backend supports ticket notifications;
        // onItemLongClick checks the feature again.
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
            listView.setOnItemLongClickListener(this);
        }

        TextView emptyView = (TextView) v.findViewById(R.id.tickeos_ticketlist_empty);
        listView.setEmptyView(emptyView);
        // The empty view replaces the list whenever the adapter has no rows, and its text names
        // the current tab.
        emptyView.setText(getEmptyViewHeadline());

        return v;
    }

    private CharSequence getEmptyViewHeadline() {
        String headline;
        switch (mTabId) {
            case VALID:
                headline = getString(R.string.tab_name_current_plural);
                break;
            case FUTURE:
                headline = getString(R.string.tab_name_future_plural);
                break;
            case EXPIRED:
                headline = getString(R.string.tab_name_expired_plural);
                break;
            default:
                headline = "";
                break;
        }

        // getText keeps any styling of the resource text; only the first %type occurrence, five
        // characters long, is replaced by the plural tab name, and text without the placeholder is
        // returned unchanged.
        SpannableStringBuilder sb = new SpannableStringBuilder(getText(R.string.ticketlist_empty));
        int start = sb.toString().indexOf("%type");
        int end = start + 5;
        if (start >= 0) {
            sb.replace(start, end, headline);
        }
        return sb;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogCat.v(TAG, "onStart() " + mTabId);

        // The footer is refreshed on every start, so the sync time is current each time the
        // fragment starts again.
        updateFooter();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        TicketMeta ticket = (TicketMeta) adapterView.getAdapter().getItem(pos);
        // Only hasTemplate is checked here, not template expiry as in the row indicator; a ticket
        // that is loading, or has neither a template nor an error, ignores the click.
        if (ticket.hasTemplate()) {
            try {
                TickeosTicketActivity.showTicket(getActivity().getApplicationContext(), ticket);
            } catch (TickeosTicketActivity.TicketNotFoundException e) {
                LogCat.e(TAG, e.getClass().getSimpleName() + "in onItemClick: " + e.getMessage());
            }
        } else if (ticket.hasDownloadError()) {
            showDownloadErrorDialog(ticket);
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Returns true only when a notification was sent, so an unhandled long click is not
        // reported as consumed.
        boolean consumed = false;
        TicketMeta ticket = (TicketMeta) adapterView.getAdapter().getItem(pos);
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications() && ticket.hasTemplate()) {
            TicketNotifier.getInstance(getActivity()).sendNotification(ticket);
            consumed = true;
        }
        return consumed;
    }

    private void showDownloadErrorDialog(final TicketMeta ticket) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error_ticket_downlaod_failed_title);
        builder.setMessage(R.string.error_ticket_downlaod_failed);
        builder.setPositiveButton(R.string.error_ticket_downlaod_failed_button_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryTicketTemplateDownload(ticket);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.error_ticket_downlaod_failed_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through one of its two buttons; the positive
        // one starts the retry before dismissing.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * TicketMeta is passed as a TicketIdentification in a one-element list; the result is what
     * TickeosLibrary.downloadTicketTemplates reports, and progress arrives later through the
     * download callbacks below.
     */
    protected boolean retryTicketTemplateDownload(TicketMeta meta) {
        LogCat.v(TAG, " retryTicketTemplateDownload()");
        ArrayList<TicketIdentification> list = new ArrayList<TicketIdentification>();
        list.add(meta);
        return TickeosLibrary.downloadTicketTemplates(getActivity(), list);
    }

    private void loadTicketsFromDatabase() {
        // Clearing first makes each call replace the whole content. It runs on the UI thread
        // (onCreate, onTicketChange), where runOnUiThread updates the adapter and footer at once.
        mMetas.clear();
        // Each tab asks the peer for its own set of tickets: current, future or expired.
        switch (mTabId) {
            case VALID:
                mMetas.addAll(mPeer.getCurrentTickets());
                break;
            case FUTURE:
                mMetas.addAll(mPeer.getFutureTickets());
                break;
            case EXPIRED:
                mMetas.addAll(mPeer.getExpiredTickets());
                break;
            default:
                break;
        }

        LogCat.v(TAG, "loadTicketsFromDatabase() " + mTabId + ": " + mMetas.size() + " Tickets");
        // Before onCreateView has created the adapter no refresh is posted; the rows are picked up
        // when the adapter is attached.
        if (mListAdapter != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.notifyDataSetChanged();
                    updateFooter();
                }
            });
        }
    }

    private void updateFooter() {
        if (mListFooter != null) {
            mListFooter.setText(getUpdatedAtString());
        }
    }

    private String getUpdatedAtString() {
        Calendar calendar = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();

        long lastSyncDate = ServiceUtils.getLastTicketSyncDate(getActivity().getApplicationContext());
        // A stored sync time of zero or less counts as never synced; otherwise the label is
        // followed by two-digit day and month, four-digit year and %tR, the 24-hour hour and
        // minute.
        if (lastSyncDate > 0) {
            calendar.setTimeInMillis(lastSyncDate);
            sb.append(getActivity().getString(R.string.last_updated_at));
            sb.append(" ");
            sb.append(String.format("%td.%tm.%tY %tR", calendar, calendar, calendar, calendar));
        } else {
            sb.append(getActivity().getString(R.string.never_updated));
        }
        return sb.toString();
    }

    @Override
    public void onTicketDownloadStarted(final TicketIdentification ticketIdent) {
        // A row matches on both ticket id and host, and only the first match is updated; clearing
        // the template flag lets the adapter show the progress bar, because loading is checked
        // only when no valid template is present.
        for (TicketMeta ticket : mMetas) {
            if (ticket.getTicketId().equals(ticketIdent.getTicketId()) && ticket.getHost().equals(ticketIdent.getHost())) {
                LogCat.v(TAG, "onTicketDownloadStarted " + mTabId + " id " + ticketIdent);
                ticket.setTemplate(false);
                ticket.setLoading(true);
                ticket.setDownloadError(false);
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(final TicketIdentification ticketIdent) {
        // The download service's own end result comes with a null ticket, which matches no row.
        for (TicketMeta meta : mMetas) {
            if (ticketIdent != null && meta.getTicketId().equals(ticketIdent.getTicketId()) && meta.getHost().equals(ticketIdent.getHost())) {
                LogCat.v(TAG, "onTicketDownloadFinished " + mTabId + " id " + ticketIdent);
                meta.setTemplate(true);
                meta.setLoading(false);
                meta.setDownloadError(false);
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                // With the feature on, a finished download also posts a notification for that
                // ticket.
                if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
                    TicketNotifier.getInstance(getActivity()).sendNotification(meta);
                }
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(TicketIdentification ticketIdent, HttpResponseStatus status) {
        for (TicketMeta meta : mMetas) {
            if (ticketIdent != null && meta.getTicketId().equals(ticketIdent.getTicketId()) && meta.getHost().equals(ticketIdent.getHost())) {
                LogCat.v(TAG, "onTicketDownloadFailed " + mTabId + " id " + ticketIdent);
                meta.setTemplate(false);
                meta.setLoading(false);
                // With no template and no loading, the error flag makes the row show the error
                // icon, and a click then opens the retry dialog.
                meta.setDownloadError(true);
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public Date getNextTicketChangeDate() {
        // Starts one day ahead of now and lowers the result to the earliest next period begin of
        // any listed ticket, so it is never more than a day away; with no tickets the result is
        // exactly one day from now.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long nextChange = cal.getTimeInMillis();
        for (TicketMeta ticket : mMetas) {
            long nextPeriod = ticket.getNextPeriodBegin(getActivity(), 0, true);
            if (nextPeriod < nextChange) {
                nextChange = nextPeriod;
            }
        }
        return new Date(nextChange);
    }

    @Override
    public void onTicketChange() {
        // Reloads the whole tab from the database whenever the pager reports a ticket change.
        loadTicketsFromDatabase();
    }

    @Override
    public void onDestroyView() {
        LogCat.v(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogCat.v(TAG, "onDestroy()");
        // Undoes both registrations from onCreate so no download or change callback reaches this
        // fragment after it is destroyed.
        TicketListPagerFragment.removeTicketChangeListener(this);
        TickeosLibrary.removeLibraryEventListener(this);
        super.onDestroy();
    }
}
