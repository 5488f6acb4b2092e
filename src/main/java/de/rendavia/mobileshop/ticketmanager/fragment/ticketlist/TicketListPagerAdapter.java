/*
 * Supplies the ticket-list pager with one TicketListFragment per TabId and the tab titles in upper
 * case.
 */
package de.rendavia.mobileshop.ticketmanager.fragment.ticketlist;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.Locale;

public class TicketListPagerAdapter extends FragmentPagerAdapter {
    /**
     * Three pages, 0 to 2, each of which TabId.fromInt maps back to its own tab.
     */
    public static final int COUNT = TabId.values().length;
    private Context mContext;

    public TicketListPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int page) {
        // A new fragment is created only when the FragmentManager holds none for this position;
        // its page argument selects the tab.
        return TicketListFragment.create(page);
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (TabId.fromInt(position)) {
            case VALID:
                title = getTitleString(R.string.tab_name_current);
                break;
            case FUTURE:
                title = getTitleString(R.string.tab_name_future);
                break;
            case EXPIRED:
                title = getTitleString(R.string.tab_name_expired);
                break;
            // Not reached for the three known tabs, since fromInt already maps unknown positions
            // to VALID.
            default:
                title = getTitleString(R.string.tab_name_current);
                break;
        }
        return title;
    }


    /**
     * German locale rules apply to the upper-casing whatever the device language.
     */
    private String getTitleString(int resId) {
        // force uppercase
        return mContext.getString(resId).toUpperCase(Locale.GERMANY);
    }
}
