/*
 * Lists events for a business user. Each row shows the title, time and date, venue, attendee
 * count, the admin's picture and a ring of how many attendees are going. Tapping a row opens the
 * event screen, and its offer button opens the offer screen; both look up the event by the row's
 * current position. The filter takes either a "lower-upper" attendee range or a number that picks
 * events hosted by the current user or by others, and it always works from a snapshot of the full
 * list. swap replaces the data and drops that snapshot.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.NewEventActivity;
import com.telrovik.fuga.business.MakeAnOfferActivity;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class BusinessEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{


    /**
     * Row layout; it must hold every view the holder looks up, including circleView and
     * createOffer.
     */
    private final int layoutItem;
    /**
     * Events now shown; the filter and swap refill it in place, so the constructor copies the
     * caller's list into it.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Taken from the parent when rows are created; binding and both click handlers use it.
     */
    private Context context;
    private EventFilter mFilter;
    /**
     * Unfiltered snapshot, copied from events on the first filter run after construction or after
     * swap.
     */
    private ArrayList<Event> mUnfilteredData;

    public BusinessEventAdapter(List<Event> events,int layoutItem) {
        this.events.addAll(events);
        this.layoutItem = layoutItem;
    }

    /**
     * Replaces the data and clears the snapshot, so the next filter run copies the new events.
     */
    public void swap(List<Event> events){
        if(this.events!=null){
            this.events.clear();
            this.events.addAll(events);
            mUnfilteredData=null;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        return new BusinessEventItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Event event = events.get(position);
        if(holder instanceof BusinessEventItemViewHolder){
            BusinessEventItemViewHolder itemView = (BusinessEventItemViewHolder) holder;
            itemView.title.setText(event.getTitle());
            // title_event_date gets the time first and then the date, both taken from the event's
            // time.
            itemView.date.setText(context.getString(R.string.title_event_date,
                    Utils.absoluteTime(event.getTime()),
                    Utils.absoluteDate(event.getTime())));

            // Events on a registered business show the host's address instead of the free-text
            // venue.
            if (event.isEventOnRegisteredBusiness()) {
                itemView.venue.setText(event.getHost().getAddress());
            } else {
                itemView.venue.setText(event.getVenue());
            }
            // title_people is given the total number of attendees, not only those who are going.
            itemView.attendees.setText(context.getString(R.string.title_people, event.getAttendees().size()));
            // Without an admin the icon shows the placeholder, not a previous row's picture.
            if(event.getAdmin()!=null){
            Glide.with(context)
                    .load(Uri.parse("https://app-backend.example/uploads/" +event.getAdmin().getPictureUrl()))
                    .error(R.drawable.person_placeholder)
                    .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(itemView.icon);
            } else {
                Glide.clear(itemView.icon);
                itemView.icon.setImageResource(R.drawable.person_placeholder);
            }

            // Total attendees set the ring's maximum and going attendees its value: with 10
            // attendees and 4 going it shows 4 of 10.
            itemView.ratio.setMaxValue(event.getAttendees().size());
            itemView.ratio.setValue(event.goingAttendees());

        }
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }


    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new EventFilter();
        }
        return mFilter;

    }

    public class BusinessEventItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title,date,venue,attendees;
        public CircleProgressView ratio;
        public ImageView icon;
        public Button createOffer;

        public BusinessEventItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);
            ratio = (CircleProgressView) itemLayoutView.findViewById(R.id.circleView);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            attendees = (TextView) itemLayoutView.findViewById(R.id.attendees);
            createOffer = (Button) itemLayoutView.findViewById(R.id.createOffer);

            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewEventActivity.class);
                    // The position is read at click time, so the id comes from the row as it
                    // stands now, after any filtering or swap.
                    intent.putExtra("_id", events.get(getLayoutPosition()).getId());
                    context.startActivity(intent);
                }
            });

            createOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The offer screen opens only when a network is found; otherwise the
                    // no-connection dialog is shown.
                    if (Utils.isNetworkAvailable(context)) {
                        Event event = events.get(getLayoutPosition());
                        Intent intent = new Intent(context, MakeAnOfferActivity.class);
                        intent.putExtra("event_id", event.getId());
                        context.startActivity(intent);
                    } else {
                        FugaDialog.showNoInternetConnectionDialog(context);
                    }

                }
            });
        }


    }
    public class EventFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run after construction or swap copies the current events, and every run
            // filters that full copy.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Event>(events);
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Event> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {

                // A hyphen means an attendee range: "5-10" gives lower 5 and upper 10 and keeps
                // events with 5 to 9 attendees, since the upper bound is exclusive. Both sides
                // must parse as integers, and events with no attendees are skipped even when lower
                // is 0.
                if (prefix.toString().contains("-")) {
                    String[] limits = prefix.toString().split("-");
                    int lower = Integer.parseInt(limits[0]);
                    int upper = Integer.parseInt(limits[1]);
                    ArrayList<Event> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();

                    ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        Event h = unfilteredValues.get(i);
                        if (h != null && h.getAttendees() != null && h.getAttendees().size()>0) {
                            int numbers = h.getAttendees().size();
                            if(lower<=numbers && numbers<upper){
                                newValues.add(h);
                            }
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }else {
                    // Without a hyphen the prefix must be a number: 1 keeps the events whose host
                    // owner has the current user's id, compared without case, and any other number
                    // keeps the events hosted by someone else.
                    int type = Integer.parseInt(prefix.toString());
                    ArrayList<Event> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();
                    ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        Event event = unfilteredValues.get(i);
                        if(type==1){
                            if(event.getHost().getOwner().getUserId().equalsIgnoreCase(event.getCurrentUser().getUserId()))
                                newValues.add(event);
                        }else{
                            if(!event.getHost().getOwner().getUserId().equalsIgnoreCase(event.getCurrentUser().getUserId()))
                                newValues.add(event);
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

            // Runs on the UI thread; results.values is the snapshot or a new list, so clearing
            // events first loses nothing.
            events.clear();
            events.addAll((List<Event>) results.values);
            notifyDataSetChanged();
        }
    }
}
