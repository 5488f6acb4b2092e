/*
 * Renders each TicketMeta as a list row showing title, ticket number, validity and an optional
 * description, plus one status indicator out of a navigation arrow, a progress bar and an error
 * icon. getView inflates the row layout once per recycled view and caches its child views in a
 * TicketViewHolder kept as the view's tag, while the helper methods build the number and validity
 * text from string resources. The indicator depends on flags held in each TicketMeta, so whoever
 * changes those flags must call notifyDataSetChanged to redraw.
 */
package de.rendavia.mobileshop.ticketmanager.fragment.ticketlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.util.Calendar;
import java.util.List;

public class TicketListAdapter extends ArrayAdapter<TicketMeta> {
    public static final String PRINT = "print";
    /**
     * Layout inflated for every new row; it must contain every id looked up in getView, since the
     * holder's views are used without null checks.
     */
    private int mResourceId;

    public TicketListAdapter(Context context, int resource, List<TicketMeta> objects) {
        super(context, resource, objects);
        mResourceId = resource;
    }

    /**
     * Every row is clickable, including rows still loading or without a template; the click
     * handler decides what, if anything, happens.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TicketMeta meta = getItem(position);
        TicketViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // views are looked up once; recycled rows reuse the holder from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(mResourceId, parent, false);
            holder = new TicketViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tickeos_row_ticket_name);
            holder.validity = (TextView) convertView.findViewById(R.id.tickeos_row_ticket_validity);
            holder.number = (TextView) convertView.findViewById(R.id.tickeos_row_ticket_nr);
            holder.desc = (TextView) convertView.findViewById(R.id.tickeos_row_ticket_desc);
            holder.arrow = (ImageView) convertView.findViewById(R.id.tickeos_ticket_row_arrow);
            holder.progressbar = (ProgressBar) convertView.findViewById(R.id.tickeos_ticket_row_progressbar);
            holder.error = (ImageView) convertView.findViewById(R.id.tickeos_ticket_row_error);

            convertView.setTag(holder);
        } else {
            holder = (TicketViewHolder) convertView.getTag();
        }

        if (meta != null && holder != null) {
            holder.name.setText(meta.getTitle());
            holder.number.setText(getTicketNumber(meta));
            holder.validity.setText(getTicketValidity(meta));
            if (meta.hasDescription()) {
                holder.desc.setText(meta.getDescription());
                holder.desc.setVisibility(View.VISIBLE);
            } else {
                holder.desc.setVisibility(View.GONE);
            }


            // The checks run in order, so an unexpired template wins over the loading and error
            // flags; an expired template falls through to those checks and, with neither flag set,
            // the row shows no indicator.
            if (meta.hasTemplate() && !meta.isTemplateExpired(getContext())) {
                // template downloaded
                holder.arrow.setVisibility(View.VISIBLE);
                holder.progressbar.setVisibility(View.GONE);
                holder.error.setVisibility(View.GONE);
            } else if (meta.isLoading()) {
                // loading
                holder.arrow.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.VISIBLE);
                holder.error.setVisibility(View.GONE);
            } else if (meta.hasDownloadError()) {
                // download error
                holder.arrow.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.GONE);
                holder.error.setVisibility(View.VISIBLE);
            } else {
                // No template but not loading
                holder.arrow.setVisibility(View.GONE);
                holder.progressbar.setVisibility(View.GONE);
                holder.error.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    private String getTicketNumber(final TicketMeta meta) {
        String ticketText = getContext().getResources().getString(R.string.ticket_number) + " " + meta.getTicketId();
        // Only an exact, case-sensitive match with PRINT appends the note, giving the
        // ticket_number label, a space, the ticket id and then the print label in parentheses.
        if (meta.getDistributionMethod() != null && meta.getDistributionMethod().equals(PRINT)) {
            ticketText += " (" + getContext().getResources().getString(R.string.ticket_distribution_print) + ")";
        }
        return ticketText;
    }

    private String getTicketValidity(final TicketMeta meta) {
        String validity;
        // A ready-made validity string is used when it contains at least one visible character;
        // otherwise the range is built from the begin and end timestamps in milliseconds.
        if (meta.getValidDatetimeString() != null && TextUtils.isGraphic(meta.getValidDatetimeString())) {
            validity = meta.getValidDatetimeString() + " ";
        } else {
            // One Calendar is reused: it is set to the begin time and formatted before being reset
            // to the end time, so the two steps cannot be swapped.
            Calendar cal = Calendar.getInstance();
            String validityBegin;
            String validityEnd;

            cal.setTimeInMillis(meta.getValidityBegin());
            // Each %t conversion consumes its own argument, hence the same Calendar passed five
            // times, producing two-digit day, month and year followed by 24-hour hour and minute.
            validityBegin = ConvertUtils.convertCalendarToString(null, "%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal);
            validityBegin = validityBegin + " ";

            cal.setTimeInMillis(meta.getValidityEnd());
            validityEnd = ConvertUtils.convertCalendarToString(null, "%td.%tm.%ty %tH:%tM", cal, cal, cal, cal, cal);
            validityEnd = validityEnd + " ";

            String validityText = getContext().getResources().getString(R.string.ticket_validity);
            // The ticket_validity resource must take two string arguments, begin then end; each
            // already ends in a space, and another is added to the result.
            validity = String.format(validityText, validityBegin, validityEnd) + " ";
        }

        return validity;
    }

    /**
     * Per-row cache of child views, so findViewById runs only when a row is first inflated.
     */
    private class TicketViewHolder {
        TextView name;
        TextView desc;
        TextView validity;
        TextView number;
        ImageView arrow;
        ProgressBar progressbar;
        ImageView error;
    }
}
