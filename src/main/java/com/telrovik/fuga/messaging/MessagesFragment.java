/*
 * Shows one conversation's chat messages as a list anchored to the bottom, loaded from the
 * messages content provider through a CursorLoader. The host activity must implement
 * OnFragmentInteractionListener and supplies the event, offer, counterpart and chat type.
 * onActivityCreated packs these into a bundle, and onCreateLoader turns that bundle into one of
 * three queries. Each finished cursor is swapped into ChatCursorAdapter, which picks a received or
 * sent row layout from the message_type column, formats the time relative to the day the fragment
 * was created, and loads the sender's avatar. The current user is looked up once on attach and
 * reused for every outgoing row.
 */
package com.telrovik.fuga.messaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.model.User;
import com.telrovik.fuga.service.DataLinkerService;
import com.telrovik.fuga.view.CropCircleTransformation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private OnFragmentInteractionListener mListener;

    /**
     * Created in onCreate with no cursor and filled only when the loader finishes, so it must cope
     * with a null cursor until then.
     */
    private CursorAdapter chatCursorAdapter;
       /**
        * Parses the stored "time" column, which the provider fills in UTC; a SimpleDateFormat is
        * not thread safe, so this shared instance should only be used from the UI thread.
        */
       private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    static {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Index 0 formats a date only and index 1 a time only, both in the default locale;
     * getDisplayTime chooses between them.
     */
    private static final DateFormat[] df = { DateFormat.getDateInstance(), DateFormat.getTimeInstance() };
    /**
     * Captured once in onCreate, so "today" means the day the fragment was created, even if the
     * list stays open past midnight.
     */
    private Calendar now;

    /**
     * Set in onAttach and returned by getItemUser for every outgoing row, so the current user is
     * looked up only once.
     */
    private User currentUser;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnFragmentInteractionListener) activity;
            // The ChatActivity cast sits in the same try block, so a host that is not a
            // ChatActivity also ends in the rethrown ClassCastException.
            currentUser = DataLinkerService.getUserByUserId(activity, ((ChatActivity) activity).getUserIdString());
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        now = Calendar.getInstance();

        // With no cursor yet, the getCount override reports zero rows until onLoadFinished
        // supplies one.
        chatCursorAdapter = new ChatCursorAdapter(getActivity(), null);
        setListAdapter(chatCursorAdapter);
    }
	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With stack-from-bottom, the last row sits at the bottom; with the time ASC order that
        // row is the newest message, and the always-scroll transcript mode jumps there whenever
        // the data changes.
        getListView().setDivider(null);
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        getListView().setStackFromBottom(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);
        getListView().setLayoutParams(params);

        Bundle bundle = new Bundle();
        // "0" stands for a missing event, offer or counterpart; onCreateLoader tests offer_id
        // against that same "0".
        bundle.putString("event_id", mListener.getEvent() != null ? mListener.getEvent().getEventId() : "0");
        bundle.putString("offer_id", mListener.getOffer() != null ? mListener.getOffer().getOfferId() : "0");
        bundle.putString("counterpart", mListener.getCounterpart() != null ? mListener.getCounterpart().getUserId() : "0");
        bundle.putInt("type", mListener.getType());
        // Loader id 0: initLoader reuses an existing loader, for example after a rotation, so the
        // bundle matters only when the loader is first created, and later provider changes arrive
        // through onLoadFinished.
        getLoaderManager().initLoader(0, bundle, this);
    }
 
	
    @Override
    public void onDetach() {
        super.onDetach();
        // onActivityCreated reads this listener, so it works only while the fragment is attached.
        mListener = null;
    }
	
    /**
     * Parses the UTC string with sdf and compares year, month and day against now in the device's
     * zone, returning the time alone for a same-day message and the date alone otherwise; for
     * example, a row stamped 23:30 UTC the previous day can fall on today in a zone ahead of UTC
     * and then shows only its time.
     */
    private String getDisplayTime(String orig) {
        String item = orig;
        try {
            Date dt = sdf.parse(orig);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dt);
            // All three fields are compared because day-of-month alone would also match the same
            // date in another month or year.
            if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                    now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                    now.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                item = df[1].format(dt);
            } else {
                item = df[0].format(dt);
            }
        } catch (ParseException e) {
            // Unparseable values are shown as they are
        }
        return item;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String event_id = args.getString("event_id");
        String offer_id = args.getString("offer_id");
        String counterpart = args.getString("counterpart");
        int type = args.getInt("type");
        // Group chats select every row of the event whose stored type is 1, the GROUP_MESSAGE
        // ordinal the push receiver writes; otherwise an offer_id of "0" selects the event's
        // messages with that counterpart, and any other offer_id selects the offer's messages with
        // that counterpart, oldest first.
        return type == ChatActivity.GROUP_CHAT ?
                new CursorLoader(getActivity(), DataProvider.CONTENT_URI_MESSAGES, null, "event_id = ?  and type = ? ", new String[]{event_id, "1"}, "time ASC") :
                offer_id.equalsIgnoreCase("0") ?
                        new CursorLoader(getActivity(), DataProvider.CONTENT_URI_MESSAGES, null, "event_id = ?  and counterpart = ?", new String[]{event_id, counterpart}, "time ASC") :
                        new CursorLoader(getActivity(), DataProvider.CONTENT_URI_MESSAGES, null, "offer_id = ?  and counterpart = ?", new String[]{offer_id, counterpart}, "time ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor, because the loader owns and closes the cursors
        // it delivers.
        chatCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        chatCursorAdapter.swapCursor(null);
    }

    /**
     * Incoming rows look up the counterpart by id on every bind, while outgoing rows reuse the
     * user loaded in onAttach; any other message type yields null, which shows the placeholder.
     */
    private User getItemUser(String counterpartId, DataProvider.MessageType messageType) {
        User user = null;

        if (messageType == DataProvider.MessageType.INCOMING) {
            user = DataLinkerService.getUserByUserId(getActivity(), counterpartId);
        }
        else if (messageType == DataProvider.MessageType.OUTGOING) {
            user = currentUser;
        }
        return user;
    }

    /**
     * newView stores one holder in each row's tag, so bindView finds the child views of a recycled
     * row without searching again.
     */
    private static class ViewHolder {

        ImageView avatar;

        TextView text1; // Date

        TextView text2; // Message body
    }

    public class ChatCursorAdapter extends CursorAdapter {

        public ChatCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public int getCount() {
            // The adapter starts with a null cursor, so zero is reported until a cursor arrives.
            return getCursor() == null ? 0 : super.getCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle received rows only into received rows and sent
            // rows only into sent rows, since their layouts differ.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // getItem returns the adapter's cursor already moved to position.
            Cursor c = (Cursor)getItem(position);
            return getItemViewType(c);
        }

        private int getItemViewType(Cursor c) {
            int idx = c.getColumnIndex("message_type");
            int type = c.getInt(idx);
            // A message_type of 0 maps to the received layout and any other value to the sent
            // layout.
            return type == 0 ? 0 : 1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();
            View view = null;
            switch (getItemViewType(cursor)) {
                case 0:
                    view = LayoutInflater.from(context).inflate(R.layout.message_received, parent, false);
                    break;
                case 1:
                    view = LayoutInflater.from(context).inflate(R.layout.message_sent, parent, false);
                    break;
            }
            if (view != null) {
                view.setTag(holder);
            }

            holder.avatar = (ImageView) view.findViewById(R.id.message_photo);
            holder.text1 = (TextView) view.findViewById(R.id.date);
            holder.text2 = (TextView) view.findViewById(R.id.message_body);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();


            String counterpartId = cursor.getString(cursor.getColumnIndex("counterpart"));
            String time = getDisplayTime(cursor.getString(cursor.getColumnIndex("time")));

            holder.text1.setText(time);

            String message = cursor.getString(cursor.getColumnIndex("message"));
            holder.text2.setText(message);

            // The view type, 0 or 1, indexes MessageType.values(), so the first two MessageType
            // constants must stay in the received-then-sent order of the layouts.
            User itemUser = getItemUser(counterpartId, DataProvider.MessageType.values()[getItemViewType(cursor)]);

            // Without a known user the avatar shows the placeholder, not a recycled view's picture.
            if (itemUser != null) {
                // The picture name is appended to a fixed upload address, scaled to a square of
                // event_item_icon_size, center-cropped and then cut to a circle; a failed load
                // shows the person placeholder.
                Glide.with(context)
                        .load(Uri.parse("https://chatapp.example/uploads/" + itemUser.getPictureUrl()))
                        .error(R.drawable.person_placeholder)
                        .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                        .centerCrop()
                        .bitmapTransform(new CropCircleTransformation(context))
                        .into(holder.avatar);
            } else {
                Glide.clear(holder.avatar);
                holder.avatar.setImageResource(R.drawable.person_placeholder);
            }
        }
    }
    public interface OnFragmentInteractionListener {

        User getCounterpart();

        Event getEvent();

        Offer getOffer();

        int getType();
    }

}
