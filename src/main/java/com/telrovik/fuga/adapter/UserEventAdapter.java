/*
 * Shows Event rows in a RecyclerView and lets a Filter narrow that list by the user's role or by
 * attendee count. The adapter keeps its own copy of the events in events. swap replaces that copy
 * and drops the filter snapshot. The first filter pass copies the shown list into mUnfilteredData,
 * so later constraints filter from that full snapshot and not from an already narrowed list.
 * publishResults then writes the result back into events. onCreateViewHolder stores the parent
 * Context, which binding and row taps later use.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.NewEventActivity;
import com.telrovik.fuga.model.Attendee;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{


    /**
     * Rows currently shown. The constructor and swap fill it by copying, so later changes to a
     * caller's list don't reach it. publishResults replaces its contents in place.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Set in onCreateViewHolder, so it stays null until the first holder has been created; binding
     * and clicks depend on it.
     */
    private Context context;
    private  final  int layoutItem;
    /**
     * Full list taken by the first filter pass after construction or swap. Null means the next
     * pass takes a new snapshot from events.
     */
    private ArrayList<Event> mUnfilteredData;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private EventFilter mFilter;


    /**
     * layoutItem is the layout resource inflated for every row.
     */
    public UserEventAdapter(List<Event> events, int layoutItem) {
        this.events.addAll(events);
        this.layoutItem = layoutItem;
    }

    /**
     * Clearing the snapshot makes the next filter pass work on the new data instead of the list
     * that was shown before.
     */
    public void swap(List<Event> datas){
        if (events != null) {
            events.clear();
            events.addAll(datas);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder and for taps in the holder.
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        // Every row is as wide as the whole display in pixels, and as high as the feed_item_height
        // dimension.
        v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) parent.getContext().getResources().getDimension(R.dimen.feed_item_height)));
        return new UserEventItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Event event = events.get(position);

        if (holder instanceof UserEventItemViewHolder) {
            UserEventItemViewHolder itemView = (UserEventItemViewHolder) holder;

            // When the current user is the admin the label reads as "you" rather than the admin's
            // name; with no admin it is empty, not a recycled row's name.
            if(event.areYouAdmin()){
                itemView.name.setText(R.string.title_you);
            }else if(event.getAdmin() != null) {
                itemView.name.setText(event.getAdmin().getName());
            }else{
                itemView.name.setText("");
            }

            // With no indicator the row shows the open-event label and its drawable is removed, so
            // a recycled row keeps no old icon.
            Event.Indicator indicator = event.getIndicator();
            if(indicator != null) {
                itemView.status.setText(indicator.getStatus());
                itemView.status.setCompoundDrawablesWithIntrinsicBounds(indicator.getDrawable(), 0, 0, 0);
            }else{
                itemView.status.setText(R.string.title_open_event);
                itemView.status.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            // The format gets the going count first and the total second, for example 3 and 10.
            itemView.ratio.setText(context.getString(R.string.title_event_attendees,
                    event.goingAttendees(), event.allAttendees()));


            itemView.title.setText(event.getTitle());

            // Clearing the drawable for other group types stops a recycled private row from
            // keeping the lock.
            if(event.getGroupType() == Event.GroupType.PRIVATE)
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_action_lock_open, 0, 0, 0);
            else
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Both the time part and the date part are formatted from the same event time.
            itemView.date.setText(context.getString(R.string.title_event_date, Utils.absoluteTime(event.getTime()), Utils.absoluteDate(event.getTime())));


            // Registered-business events show the host as name and address joined by ", ".
            if(event.isEventOnRegisteredBusiness()){
                itemView.venue.setText(event.getHost().getName() + ", " + event.getHost().getAddress());
            }else {
                itemView.venue.setText(event.getVenue());
            }

            // The literal string "null" is treated like a missing picture; the row then shows the
            // default one, not the picture of a recycled row.
            if (event.getPictureUrl() != null && !event.getPictureUrl().equalsIgnoreCase("null")) {
                // The stored picture name is appended to the upload base address. The image is
                // resized to the row size, centre-cropped and turned to grayscale.
                Glide.with(context)
                        .load(Uri.parse("https://media.example/uploads/" + event.getPictureUrl()))
                        .override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height))
                        .centerCrop()
                        .bitmapTransform(new GrayscaleTransformation(context))
                        .into(itemView.feedImage);
            } else {
                // Clearing the view cancels any load still pending for it, so an earlier load
                // cannot later replace the default image.
                Glide.clear(itemView.feedImage);
                itemView.feedImage.setImageResource(R.drawable.default_rectangle);
            }
            if(event.getAdmin() != null) {
                // The admin picture is cropped to a circle at icon size. If the load fails, the
                // person placeholder is shown.
                Glide.with(context)
                        .load(Uri.parse("https://media.example/uploads/" + event.getAdmin().getPictureUrl()))
                        .error(R.drawable.person_placeholder)
                        .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                        .centerCrop()
                        .bitmapTransform(new CropCircleTransformation(context))
                        .into(itemView.icon);
            } else {
                Glide.clear(itemView.icon);
                itemView.icon.setImageResource(R.drawable.person_placeholder);
            }
        }
    }

    /**
     * Reads the whole display width from the system resources, not the width of the parent view.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        return events != null ? events.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null){
            mFilter = new EventFilter();
        }

        return mFilter;
    }

    /**
     * Caches the row's views once per holder and opens the event screen when the row is tapped.
     */
    public class UserEventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Written only through setPosition; onClick reads getAdapterPosition instead.
         */
        public int position;

        public TextView name;
        public ImageView icon;
        public TextView status;
        public TextView title;
        public TextView date;
        public TextView venue;
        public TextView ratio;
        public ImageView feedImage;


        public UserEventItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            name = (TextView) itemLayoutView.findViewById(R.id.name);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);
            status = (TextView) itemLayoutView.findViewById(R.id.status);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            ratio = (TextView) itemLayoutView.findViewById(R.id.ratio);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);

            itemLayoutView.setOnClickListener(this);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, NewEventActivity.class);
            // getAdapterPosition() reflects the current list, which can differ from the bound
            // position after filtering; it is unknown while the list is refreshed, and the tap is
            // then ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // The screen receives only the tapped event's id, under the "_id" extra.
            intent.putExtra("_id", events.get(getAdapterPosition()).getId());
            context.startActivity(intent);
        }

    }


    /**
     * Constraints are an empty string for the full list, "lower-upper" for an attendee range, or a
     * plain number for an event type.
     */
    public class EventFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();

            // Taken only once until swap resets it, so narrowing twice in a row still starts from
            // all events.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(events);
            }

            if (prefix == null || prefix.length() == 0) {
                final ArrayList<Event> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // "lower-upper" filters by attendee count, otherwise the prefix is an event type
                if(prefix.toString().contains("-")) filterRange(prefix.toString(), results);
                else filterType(prefix.toString(), results);
            }
            return results;
        }

        /**
         * Type 1 keeps events you run or attend. Any other number keeps the remaining events.
         * Non-numeric text throws NumberFormatException.
         */
        private void filterType(final String prefix, FilterResults results){

            int type = Integer.parseInt(prefix);
            final ArrayList<Event> unfilteredValues = mUnfilteredData;
            int count = unfilteredValues.size();
            final ArrayList<Event> newValues = new ArrayList<Event>(count);

            Event event;
            for (int i = 0; i < count; i++) {
                event = unfilteredValues.get(i);
                if(type == 1){
                    if(event.areYouAdmin() || event.areYouAttending()) newValues.add(event);
                }else {
                    if(!event.areYouAdmin() && !event.areYouAttending()) newValues.add(event);
                }
            }

            if(type == 0){
                Collections.sort(newValues, new Comparator<Event>() {
                    @Override
                    public int compare(Event event1, Event event2) {
                        Attendee attendee1 = event1.wrapUserAsAttendee(event1.getCurrentUser());
                        Attendee attendee2 = event2.wrapUserAsAttendee(event2.getCurrentUser());

                        // When the current user is not an attendee, the ordinal 1 is used. With
                        // ordinals 0 and 2 the result is -2, so the first event sorts earlier.
                        // Collections.sort is stable, so ties keep snapshot order.
                        int att1 = attendee1 != null ? attendee1.getStatus().ordinal() : 1;
                        int att2 = attendee2 != null ? attendee2.getStatus().ordinal() : 1;
                        return att1 - att2;
                    }
                });
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        private void filterRangeType(final String prefix, FilterResults results){

            // Expects three dash-separated integers: lower limit, upper limit and event type. With
            // fewer parts, indexing throws.
            String[] parts = prefix.split("-");

            int lowerLimit = Integer.parseInt(parts[0]);
            int upperLimit = Integer.parseInt(parts[1]);
            int event_type = Integer.parseInt(parts[2]);
            final ArrayList<Event> unfilteredValues = mUnfilteredData;
            int count = unfilteredValues.size();
            final ArrayList<Event> newValues = new ArrayList<Event>(count);
            Event event;

            for (int i = 0; i < count; i++) {
                event = unfilteredValues.get(i);
                if(event != null && event.getAttendees() != null && event.getAttendees().size() > 0){
                    int numbers = event.getAttendees().size();
                    if(lowerLimit <= numbers && numbers < upperLimit){
                        if(event_type == 1) {
                            if (event.areYouAdmin() || event.areYouAttending()) newValues.add(event);
                        }else{
                            if(!event.areYouAdmin() && !event.areYouAttending()) newValues.add(event);
                        }
                        newValues.add(event);
                    }
                }
            }

            // Uses the same ordering by attendance status as filterType.
            if(event_type == 0){
                Collections.sort(newValues, new Comparator<Event>() {
                    @Override
                    public int compare(Event event1, Event event2) {
                        Attendee attendee1 = event1.wrapUserAsAttendee(event1.getCurrentUser());
                        Attendee attendee2 = event2.wrapUserAsAttendee(event2.getCurrentUser());

                        int att1 = attendee1 != null ? attendee1.getStatus().ordinal() : 1;
                        int att2 = attendee2 != null ? attendee2.getStatus().ordinal() : 1;
                        return att1 - att2;
                    }
                });
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        /**
         * Keeps events whose attendee count lies in the half-open range from lower to upper. For
         * example, "2-5" keeps counts 2, 3 and 4. Events with a null or empty attendee list are
         * never kept, even when the lower limit is 0.
         */
        private void filterRange(final String prefix, FilterResults results){

            String[] limits = prefix.split("-");

            int lowerLimit = Integer.parseInt(limits[0]);
            int upperLimit = Integer.parseInt(limits[1]);

            final ArrayList<Event> unfilteredValues = mUnfilteredData;
            int count = unfilteredValues.size();
            final ArrayList<Event> newValues = new ArrayList<Event>(count);

            Event event;

            for (int i = 0; i < count; i++) {
                event = unfilteredValues.get(i);
                if(event != null && event.getAttendees() != null && event.getAttendees().size() > 0){
                    int numbers = event.getAttendees().size();
                    if(lowerLimit <= numbers && numbers < upperLimit){
                        newValues.add(event);
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        /**
         * addAll copies the results into events. Because of that, the later clear in swap or in
         * another pass does not empty mUnfilteredData, even when the results list is the snapshot
         * itself.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            events.clear();
            events.addAll((List<Event>) results.values);

            notifyDataSetChanged();
        }
    }


}
