/*
 * Lists events in a RecyclerView, and tapping a row opens NewEventActivity for that event. Each
 * row shows the title with a lock icon for private events, the time and date, and either the
 * host's address or the venue text. The adapter keeps its own event list; swap refills it and
 * drops the filter snapshot, and EventFilter narrows it by attendee range or by whether the
 * current user owns the host. The Context used for binding and clicks comes from
 * onCreateViewHolder.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.NewEventActivity;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CalendarBusinessEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private EventFilter mFilter;

    /**
     * Copy of events taken on the first filtering pass after construction or swap; every pass
     * filters this copy, not the rows currently shown.
     */
    private ArrayList<Event> mUnfilteredData;

    private final int layoutItem;
    /**
     * Set from the parent in onCreateViewHolder and used by binding and the row click.
     */
    private Context context;
    private List<Event> events = new ArrayList<Event>();

    public class BusinessEventItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title, date, venue;

        public BusinessEventItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);

            // Looks up the event by layout position at tap time and passes its id as the "_id"
            // extra.
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewEventActivity.class);
                    intent.putExtra("_id", events.get(getLayoutPosition()).getId());
                    context.startActivity(intent);
                }
            });
        }
    }

    public CalendarBusinessEventAdapter(List<Event> events, int layoutItem) {
        this.events.addAll(events);
        this.layoutItem = layoutItem;
    }

    /**
     * Refills the list and drops the snapshot, so the next filtering pass starts from these
     * events.
     */
    public void swap(List<Event> events) {
        if (this.events != null) {
            this.events.clear();
            this.events.addAll(events);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);

        BusinessEventItemViewHolder vh = new BusinessEventItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Event event = events.get(position);
        if (holder instanceof BusinessEventItemViewHolder) {
            BusinessEventItemViewHolder itemView = (BusinessEventItemViewHolder)holder;
            itemView.title.setText(event.getTitle());
            // The else branch clears the drawable, so a recycled row does not keep the lock from a
            // private event.
            if (event.getGroupType() == Event.GroupType.PRIVATE) {
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_action_lock_open, 0, 0, 0);
            } else {
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            itemView.date.setText(context.getString(R.string.title_event_date, Utils.absoluteTime(event.getTime()), Utils.absoluteDate(event.getTime())));
            // Events at a registered business show the host's address, and other events show their
            // own venue text.
            if (event.isEventOnRegisteredBusiness()) {
                itemView.venue.setText(event.getHost().getAddress());
            } else {
                itemView.venue.setText(event.getVenue());
            }
        }
    }

    @Override
    public int getItemCount() {
        return (events != null) ? events.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new EventFilter();
        }
        return mFilter;
    }

    /**
     * "a-b" keeps events whose attendee count is at least a and below b. A plain number splits by
     * ownership, and an empty constraint restores the snapshot. Text that does not parse as
     * integers throws NumberFormatException.
     */
    public class EventFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Event>(events);
            }

            if (prefix == null || prefix.length() == 0) {
                final ArrayList<Event> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Example: "2-5" keeps events with 2, 3 or 4 attendees and drops one with 5.
                if (prefix.toString().contains("-")) {
                    final String[] limits = prefix.toString().split("-");
                    final int lowerLimit = Integer.parseInt(limits[0]);
                    final int upperLimit = Integer.parseInt(limits[1]);

                    final ArrayList<Event> unfilteredValues = mUnfilteredData;

                    int count = unfilteredValues.size();

                    final ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        final Event item = unfilteredValues.get(i);
                        // Events with a null or empty attendee list are left out even when the
                        // lower limit is 0, so "0-3" keeps only counts 1 and 2.
                        if (item != null && item.getAttendees() != null && item.getAttendees().size() > 0) {
                            int numbers = item.getAttendees().size();
                            if (lowerLimit <= numbers && numbers < upperLimit) {
                                newValues.add(item);
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    final int type = Integer.parseInt(prefix.toString());
                    final ArrayList<Event> unfilteredValues = mUnfilteredData;

                    int count = unfilteredValues.size();

                    final ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        final Event event = unfilteredValues.get(i);
                        // Type 1 keeps events whose host owner's user id equals the current user's
                        // id, ignoring case. Any other number keeps the rest.
                        if (type == 1) {
                            if (event.getHost().getOwner().getUserId().equalsIgnoreCase(event.getCurrentUser().getUserId())) {
                                newValues.add(event);
                            }
                        } else {
                            if (!event.getHost().getOwner().getUserId().equalsIgnoreCase(event.getCurrentUser().getUserId())) {
                                newValues.add(event);
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Replaces the shown list; when results.values is the snapshot, copying its elements
            // keeps this clear from emptying it.
            events.clear();
            events.addAll((List<Event>) results.values);
            notifyDataSetChanged();
        }
    }
}
