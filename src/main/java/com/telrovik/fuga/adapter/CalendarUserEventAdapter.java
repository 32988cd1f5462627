/*
 * Shows a list of events in a RecyclerView, one row per event with its title, time and date,
 * venue, and edit and delete buttons shown only to admins. The displayed list is the events field;
 * the filter and swap both refill it in place, and mUnfilteredData keeps a snapshot taken when the
 * first filter runs, so later filters start from the full data again. The context is captured when
 * the first view holder is created, and the binding, click handlers and deletion all use it.
 * Deletion asks for confirmation, posts to the server through Volley, and on success removes the
 * event from the content provider, the visible list and the snapshot, then notifies the optional
 * listener.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.EditEventActivity;
import com.telrovik.fuga.activity.NewEventActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarUserEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Optional listener; it is called only after the server confirms a deletion and the lists have
     * been updated.
     */
    private OnEventDeleted onEventDeleted;
    /**
     * Stays null until onCreateViewHolder runs, so binding and click handlers depend on at least
     * one holder having been created.
     */
    private Context context;
    /**
     * Layout resource inflated for every row; it must contain the title, date, venue, delete,
     * separator and edit ids that the holder looks up.
     */
    private final int layoutItem;
    /**
     * Never reassigned: swap and publishResults clear and refill it, so click handlers that read
     * it by position see the current contents.
     */
    private List<Event> events = new ArrayList<>();

    /**
     * Null means no snapshot exists yet; the first filter run copies the current events into it.
     */
    private ArrayList<Event> mUnfilteredData;
    private EventFilter mFilter;

    /**
     * The events are copied into this adapter's own list, so later changes to the caller's list do
     * not show up here.
     */
    public CalendarUserEventAdapter(List<Event> events, int layoutItem) {
        this.events.addAll(events);
        this.layoutItem = layoutItem;
    }

    /**
     * Replaces the contents and drops the filter snapshot, so the next filter run snapshots the
     * new data instead of restoring the old data.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        return new BusinessEventItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Event event = this.events.get(position);
        if (holder instanceof BusinessEventItemViewHolder) {
            final BusinessEventItemViewHolder itemView = (BusinessEventItemViewHolder) holder;

            itemView.title.setText(event.getTitle());
            // Each branch sets the left drawable explicitly because recycled rows would otherwise
            // keep the lock icon from an earlier binding.
            if(event.getGroupType() == Event.GroupType.PRIVATE){
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_action_lock_open,0,0,0);
            }else{
                itemView.title.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }
            // The format string receives the time first and the date second, both derived from the
            // same event time.
            itemView.date.setText(context.getString(
                    R.string.title_event_date,
                    Utils.absoluteTime(event.getTime()),
                    Utils.absoluteDate(event.getTime())
            ));

            // Events at a registered business show the host's address in place of their own venue
            // text.
            if (event.isEventOnRegisteredBusiness()) {
                itemView.venue.setText(event.getHost().getAddress());
            } else {
                itemView.venue.setText(event.getVenue());
            }

            // Admins always see delete, and see edit and its separator only while the event has
            // not passed. Every visibility is set on each bind so that recycled rows do not carry
            // over state.
            if (event.areYouAdmin()) {
                itemView.delete.setVisibility(View.VISIBLE);
                itemView.separator.setVisibility(View.VISIBLE);
                itemView.edit.setVisibility(View.VISIBLE);
                if (event.isPassed()) {
                    itemView.separator.setVisibility(View.GONE);
                    itemView.edit.setVisibility(View.GONE);
                }
            } else {
                itemView.delete.setVisibility(View.GONE);
                itemView.separator.setVisibility(View.GONE);
                itemView.edit.setVisibility(View.GONE);
            }
        }
    }

    @Override public int getItemCount() {
        return this.events != null ? events.size() : 0;
    }

    /**
     * Created once and then reused, so every caller shares the same filter.
     */
    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new EventFilter();
        }
        return mFilter;
    }

    // A prefix "min-max" keeps events whose attendee count is in [min, max);
    // otherwise "1" keeps events hosted by the current user and any other number keeps the rest.
    public class EventFilter extends Filter{
        /**
         * For example, "5-10" keeps events with 5 to 9 attendees. Events with a null or empty
         * attendee list are never kept, even for "0-3". A prefix that is not a number, or a range
         * with a non-numeric part, makes Integer.parseInt throw.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(events);
            }
            // An empty prefix returns the snapshot list itself, which restores every event.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Event> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                if(prefix.toString().contains("-")){
                    String[] limits = prefix.toString().split("-");
                    int lowerLimit = Integer.parseInt(limits[0]);
                    int upperLimit = Integer.parseInt(limits[1]);

                    final ArrayList<Event> unfilteredValues = mUnfilteredData;

                    int count = unfilteredValues.size();

                    final ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        final Event event = unfilteredValues.get(i);
                        if (event != null) {
                            if(event.getAttendees() != null && event.getAttendees().size() > 0) {
                                int numbers = event.getAttendees().size();
                                if (lowerLimit <= numbers && numbers < upperLimit) {
                                    newValues.add(event);
                                }
                            }
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }
                else {
                    // "1" keeps events whose host owner's user id matches the current user's id,
                    // ignoring case; "0", "2" or any other number keeps the events where they
                    // differ.
                    int type = Integer.parseInt(prefix.toString());
                    final ArrayList<Event> unfilteredValues = mUnfilteredData;

                    int count = unfilteredValues.size();

                    final ArrayList<Event> newValues = new ArrayList<Event>(count);

                    for (int i = 0; i < count; i++) {
                        final Event event = unfilteredValues.get(i);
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

        /**
         * Runs after performFiltering. Because results.values can be the snapshot itself, clearing
         * events first is harmless: the two are separate lists.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            events.clear();
            events.addAll((List) results.values);
            notifyDataSetChanged();

        }
    }

    public class BusinessEventItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title, date, venue;
        public ImageButton delete, edit;
        public View separator;

        public BusinessEventItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            delete = (ImageButton) itemLayoutView.findViewById(R.id.delete);
            separator = itemLayoutView.findViewById(R.id.separator);
            edit = (ImageButton) itemLayoutView.findViewById(R.id.edit);

            // Row clicks open NewEventActivity and edit clicks open EditEventActivity, each
            // passing the event's id as "_id". The position is read when the click happens, so it
            // matches the list as it is after filtering.
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NewEventActivity.class);
                    intent.putExtra("_id", events.get(getLayoutPosition()).getId());
                    context.startActivity(intent);
                }
            });

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EditEventActivity.class);
                    intent.putExtra("_id", events.get(getLayoutPosition()).getId());
                    context.startActivity(intent);
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection only an explanatory dialog appears. Otherwise
                    // the event is read and deleted only after the user confirms.
                    if (Utils.isNetworkAvailable(context)) {
                        FugaDialog.showAlertDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteEvent(events.get(getLayoutPosition()));
                            }
                        });
                    } else {
                        FugaDialog.showNoInternetConnectionDialog(context);
                    }
                }
            });
        }

        /**
         * Shows a progress dialog, posts the event id and the current user's id as JSON through
         * the shared request queue, and updates local state only from the response listener.
         */
        void deleteEvent(final Event event) {
            FugaDialog.show(context);
            JSONObject jsonObject = new JSONObject();
            // If building the JSON fails, the stack trace is printed and the request is still sent
            // with whatever fields were added.
            try {
                jsonObject.put("event_id", event.getEventId());
                jsonObject.put("user_id", event.getCurrentUser().getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://app.example/api/deleteevent",
                    jsonObject,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                Log.d("Response", jsonObject.toString());
                                // A missing or false statusmessage leaves everything unchanged. A
                                // non-boolean value makes getBoolean throw, which is caught. In
                                // every case the progress dialog is dismissed afterwards.
                                if (jsonObject.has("statusmessage")
                                        && jsonObject.getBoolean("statusmessage")) {
                                    // Deletes the cached provider row whose event_id matches, so
                                    // the event does not reappear when the data is reloaded.
                                    context.getContentResolver().delete(
                                            DataProvider.CONTENT_URI_EVENTS,
                                            "event_id = ?",
                                            new String[]{
                                                    String.valueOf(event.getEventId())
                                            });
                                    // The event is removed by equality, not by position, because
                                    // the list may have been filtered or changed while the request
                                    // was running; a filter's snapshot loses it too, so clearing
                                    // the filter does not bring it back.
                                    events.remove(event);
                                    if (mUnfilteredData != null) mUnfilteredData.remove(event);
                                    notifyDataSetChanged();
                                    // The listener receives the removed event only after the
                                    // adapter has already refreshed.
                                    if(onEventDeleted != null){
                                        onEventDeleted.onEventDeleted(event);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            FugaDialog.dismiss();
                        }

                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error the progress dialog is closed before
                            // the error dialog opens, and the list is left as it was.
                            Log.d("Error: ", error.toString());
                            FugaDialog.dismiss();
                            FugaDialog.showErrorDialog(context);
                        }
                    }
            );

            // Requests go through the queue provided by Common instead of a new queue for each
            // deletion.
            RequestQueue requestQueue = Common.getRequestQueue(context);
            requestQueue.add(jsonObjectRequest);
        }

    }

    /**
     * Implemented by the screen hosting this list, which reacts to a confirmed deletion.
     */
    public interface OnEventDeleted{
        public void onEventDeleted(Event event);
    }

    /**
     * Passing null stops the notifications, because the response handler checks for null before
     * calling the listener.
     */
    public void setOnEventDeleted(OnEventDeleted onEventDeleted) {
        this.onEventDeleted = onEventDeleted;
    }
}
