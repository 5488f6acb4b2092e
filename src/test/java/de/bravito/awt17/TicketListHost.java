/*
 * Test activity that builds in code the navigation container, button and divider with the ids
 * NavigationViewController looks up, plus a container holding TicketListPagerFragment under the
 * tag "list". tab and rows read that fragment's pages back, so Start can print each tab as text.
 */
package de.bravito.awt17;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mobileshop.ticketmanager.fragment.ticketlist.TicketListPagerFragment;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.ArrayList;
import java.util.List;

/** A host app's activity: the views NavigationViewController looks up, then the library's ticket list. */
public class TicketListHost extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        // Set before super.onCreate, so the activity and its support action bar are created with
        // the library's theme.
        setTheme(R.style.ThemeDefault);
        super.onCreate(icicle);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout navigation = new LinearLayout(this);
        navigation.setId(R.id.tickeos_navigation);
        Button button = new Button(this);
        button.setId(R.id.tickeos_navigation_button);
        navigation.addView(button);
        root.addView(navigation);
        View divider = new View(this);
        divider.setId(R.id.tickeos_divider);
        root.addView(divider);
        FrameLayout container = new FrameLayout(this);
        container.setId(android.R.id.custom);
        root.addView(container);
        setContentView(root);
        // Added only on first creation; on recreation the fragment manager restores the fragment,
        // and adding it again would give two lists.
        if (icicle == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, new TicketListPagerFragment(), "list").commit();
        }
    }

    /** The page of a tab (0 current, 1 future, 2 expired), found by FragmentPagerAdapter's tag. */
    public View tab(int tab) {
        // The child tag "android:switcher:<pager id>:<position>" only finds a page the adapter has
        // already created; otherwise the lookup returns null and getView throws.
        return getSupportFragmentManager().findFragmentByTag("list").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tickeos_ticketlist_pager + ":" + tab).getView();
    }

    /** The rows of a tab as "title | validity | number | icon". */
    public List<String> rows(int tab) {
        ListView list = (ListView) tab(tab).findViewById(R.id.tickeos_ticketlist_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convertView makes the adapter build a new row for each index, so no view
            // is shared between rows.
            View row = list.getAdapter().getView(i, null, list);
            // The first visible indicator in the order arrow, progress bar, error gives the icon;
            // none visible gives "".
            String icon = row.findViewById(R.id.tickeos_ticket_row_arrow).getVisibility() == View.VISIBLE ? "arrow"
                    : row.findViewById(R.id.tickeos_ticket_row_progressbar).getVisibility() == View.VISIBLE ? "loading"
                    : row.findViewById(R.id.tickeos_ticket_row_error).getVisibility() == View.VISIBLE ? "error" : "";
            // The validity text is trimmed so surrounding whitespace does not show in the
            // printout.
            rows.add(text(row, R.id.tickeos_row_ticket_name) + " | " + text(row, R.id.tickeos_row_ticket_validity).trim()
                    + " | " + text(row, R.id.tickeos_row_ticket_nr) + " | " + icon);
        }
        return rows;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
