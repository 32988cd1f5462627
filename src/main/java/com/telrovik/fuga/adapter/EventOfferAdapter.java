/*
 * Shows a list of offers for one event as rows, each with a radio button, and lets the user attach
 * one offer to that event. Binding fills each row's text and images. It also decides whether the
 * row's button can be pressed, from the offer's time window and the event's current offer. A press
 * on a selectable row posts the event and offer ids to the server. On success the event's row in
 * the local content provider is updated, and the adapter moves the single selection to the pressed
 * row through the shared lastChecked fields. A venue filter refills the shown list in place while
 * keeping a snapshot of the full list.
 */
package com.telrovik.fuga.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.messaging.ChatActivity;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Event;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.model.OfferSelectionWrapper;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventOfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Rows currently shown. swap and publishResults clear and refill this same list object rather
     * than replacing it.
     */
    private List<Offer> offers = new ArrayList<>();
    /**
     * Full list saved by the first filter run, so later queries search everything rather than the
     * last result. It is null until then, and swap resets it to null so the next filter snapshots
     * the new data.
     */
    private ArrayList<Offer> mUnfilteredData;
    private OfferFilter mFilter;
    /**
     * Taken from the parent in onCreateViewHolder, so binding, applyOffer and the chat launch rely
     * on at least one holder having been created.
     */
    private Context context;
    private final int layoutItem;
    /**
     * lastChecked, lastCheckedOffer and lastCheckedPos remember the button, wrapper and row of the
     * current selection, so a new successful choice can clear the old one across rows.
     */
    private RadioButton lastChecked = null;
    private OfferSelectionWrapper lastCheckedOffer = null;
    private int lastCheckedPos = 0;
    /**
     * The event that offers are applied to; its own offer marks the row that is already in effect.
     */
    private Event event;

    /**
     * The given offers are copied into this adapter's own list, so later changes to the caller's
     * list are not seen here.
     */
    public EventOfferAdapter(List<Offer> offers,Event event, int itemLayout){
        this.offers.addAll(offers);
        this.layoutItem = itemLayout;
        this.event = event;

    }

    /**
     * Replaces the shown rows with dataSet and drops the filter snapshot, so a later filter starts
     * from the new data rather than the old list.
     */
    public void swap(List<Offer> dataSet){
        if(this.offers != null) {
            this.offers.clear();
            this.offers.addAll(dataSet);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        // Each row is sized to the full display width and the feed_item_height dimension,
        // independent of the parent's own width.
        v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) (parent.getContext().getResources().getDimension(R.dimen.feed_item_height))));
        return new EventOfferItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final Offer offer = offers.get(position);

        if (holder instanceof EventOfferItemViewHolder) {

            final EventOfferItemViewHolder itemView = (EventOfferItemViewHolder) holder;
            itemView.title.setText(offer.getTitle());
            itemView.date.setText(context.getString(R.string.title_event_date,Utils.absoluteTime(offer.getEndTime()), Utils.absoluteDate(offer.getEndTime())));
            itemView.venue.setText(offer.getCreator().getAddress());

            String disAmt = offer.getDiscountAmount();
            String disPer = offer.getDiscountPercent();
            // The amount wins over the percent, and a value of "0" counts as none. For example,
            // amount "0" and percent "15" shows the percent text with 15, while both null or "0"
            // leaves the text empty.
            if(disAmt != null && !disAmt.equalsIgnoreCase("0")){
                itemView.offerDetail.setText(context.getString(R.string.title_amt_discount, disAmt));
            }else if(disPer != null && !disPer.equalsIgnoreCase("0")){
                itemView.offerDetail.setText(context.getString(R.string.title_percent_discount, disPer));
            }else{
                itemView.offerDetail.setText("");
            }
            // grayscale background image
            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+offer.getPictureUrl()))
                    .override(getScreenWidth(), (int)(context.getResources().getDimension(R.dimen.feed_item_height)))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(itemView.image);

            // Creator logo, cropped to a circle; person_placeholder is shown if loading fails.
            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+offer.getCreator().getLogoUrl()))
                    .error(R.drawable.person_placeholder)
                    .override((int)context.getResources().getDimension(R.dimen.event_item_icon_size),(int)(context.getResources().getDimension(R.dimen.event_item_icon_size)))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into( itemView.icon);

            //check if offer can be applied or event time is not in offer time
            if(!checkIfOfferCanBeApply(position)) {
                // A row outside the offer's time window is locked and unchecked.
                itemView.selected.setClickable(false);
                itemView.selected.setEnabled(false);
                itemView.selected.setChecked(false);
            }else {
                itemView.selected.setClickable(true);
                itemView.selected.setEnabled(true);
            }

            // The event's current offer is locked and shown checked, even if the time check just
            // unlocked it.
            if(event.getOffer() != null && event.getOffer().getOfferId().equalsIgnoreCase(offer.getOfferId())) {

                itemView.selected.setClickable(false);
                itemView.selected.setEnabled(false);
                itemView.selected.setChecked(true);
            }

            // Only wrapper rows get a working click handler; other rows keep the empty one set in
            // the holder. For wrappers the stored flag then decides the checked state, overriding
            // the two steps above, while their enabled state stays as those steps left it.
            if(offer instanceof OfferSelectionWrapper) {

                final OfferSelectionWrapper offerSelectionWrapper = (OfferSelectionWrapper) offer;

                itemView.selected.setChecked(offerSelectionWrapper.isSelected());
                // The position is stored on the button so the response handler can read it back as
                // clickedPos.
                itemView.selected.setTag(new Integer(position));

                // A selected row seeds lastChecked during binding at any position; a button bound
                // to another row is no longer the selection's.
                if(offerSelectionWrapper.isSelected() && itemView.selected.isChecked()) {
                    lastChecked = itemView.selected;
                    lastCheckedOffer = offerSelectionWrapper;
                    lastCheckedPos = position;
                } else if(lastChecked == itemView.selected) {
                    lastChecked = null;
                }

                itemView.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without a network the request is not sent and a no-connection dialog
                        // opens; the button is not disabled in that case.
                        if(Utils.isNetworkAvailable(context)) {
                            applyOffer(v, offerSelectionWrapper);
                            itemView.selected.setEnabled(false);//make clicked view disable till request is complete
                        } else {
                            FugaDialog.showNoInternetConnectionDialog(context);
                        }

                    }
                });
            }
        }

    }


    private void applyOffer(final View v, final OfferSelectionWrapper offerSelectionWrapper) {

        // The progress dialog opened here is closed in both the response and the error handler.
        FugaDialog.show(context);

        final String offerId = offerSelectionWrapper.getOfferId();
        String eventId = event.getEventId();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id",eventId);
            jsonObject.put("offer_id",offerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Posts event_id and offer_id as JSON; the button stays disabled until one of the handlers
        // below re-enables it.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://events-app.example/api/changeoffer", jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            Log.d("Response",response.toString());

                            // The change counts as done only when "statusmessage" is present and
                            // true; otherwise nothing local changes, the clicked button goes back,
                            // and the progress dialog still closes.
                            if(response.has("statusmessage") && response.getBoolean("statusmessage")){

                                // The local events row is changed only after the server accepts.
                                updateLocalRecord(offerSelectionWrapper);

                                RadioButton cb = ((RadioButton) v);
                                int clickedPos = ((Integer) cb.getTag()).intValue();
                                // A RadioButton is checked by the click itself, so on the normal
                                // path this branch runs: the previous button and wrapper are
                                // cleared and the pressed row becomes the selection.
                                if(cb.isChecked())
                                {
                                    if(lastChecked != null && lastChecked != cb)
                                    {
                                        lastChecked.setChecked(false);
                                    }
                                    if(lastCheckedOffer != null)
                                    {
                                        lastCheckedOffer.setSelected(false);
                                    }

                                    lastChecked = cb;
                                    lastCheckedOffer = offerSelectionWrapper;
                                    lastCheckedPos = clickedPos;

                                }
                                else
                                    lastChecked = null;

                                // The wrapper's flag follows the button, so a later rebind shows
                                // the same state.
                                offerSelectionWrapper.setSelected(cb.isChecked());
                            } else {
                                // A refused change puts the clicked button back to the stored choice.
                                ((RadioButton) v).setChecked(offerSelectionWrapper.isSelected());
                            }

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        // Runs after success, refusal and a JSON parse error alike.
                        v.setEnabled(true);
                        FugaDialog.dismiss();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error: ", error.toString());
                // On a network or server error the button is re-enabled and reset from the stored
                // flag, which is still unchanged, before the error dialog is shown.
                v.setEnabled(true);
                ((RadioButton) v).setChecked(offerSelectionWrapper.isSelected());
                FugaDialog.dismiss();
                FugaDialog.showErrorDialog(context);
            }
        });


        //Send request
        RequestQueue requestQueue = Common.getRequestQueue(context);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Writes the offer's creator id and offer id into the events rows whose event_id equals this
     * adapter's event, through the content resolver.
     */
    private void updateLocalRecord(Offer offer){

        String businessId = offer.getCreator().getId();
        // events.offer_id holds the server offer id, which the offers/# lookup matches.
        String offerId = offer.getOfferId();
        String eventId = event.getEventId();

        ContentValues contentValues = new ContentValues();
        contentValues.put("business_id", businessId);
        contentValues.put("offer_id", offerId);
        context.getContentResolver().update(DataProvider.CONTENT_URI_EVENTS, contentValues, "event_id=?"  ,new String[]{eventId});

    }


    //check event time if it is occur before end time of offer and also it does not occur
    //before available from time of offer.
    private boolean checkIfOfferCanBeApply(int position){

        Offer offer =  offers.get(position);
        // Both Utils differences must be zero or more, the first taken with (event time, offer
        // end) and the second with (offer start, event time); a difference of exactly zero passes.
        return (Utils.calculateTimeDifferenceInMilli(event.getTime(),offer.getEndTime()) >= 0
                && (Utils.calculateTimeDifferenceInMilli(offer.getStartTime(),event.getTime()) >= 0) );
    }
    /**
     * Uses the system display metrics, so the value is the whole screen width in pixels.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        // Zero when there is no list.
        return offers != null ? offers.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // One filter is made lazily and reused.
        if (mFilter == null) {
            mFilter = new OfferFilter();
        }
        return mFilter;
    }

    /**
     * Filters by venue: keeps offers whose creator address contains the query, ignoring case.
     */
    public class OfferFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The first run saves the shown list, which at that point is the full data.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<Offer>(offers);
            }

            // A null or empty query restores the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Offer> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {

                ArrayList<Offer> unfilteredOffers = mUnfilteredData;

                int count = unfilteredOffers.size();
                final ArrayList<Offer> newValues = new ArrayList<Offer>(count);

                for (int i = 0; i < count; i++) {

                    final Offer offer = unfilteredOffers.get(i);
                    String venue = offer.getCreator().getAddress();

                    // A substring match, not a prefix match: the query "main" keeps a venue of "12
                    // Main St".
                    if (venue.toLowerCase().contains(prefix.toString().toLowerCase()) ) {
                        newValues.add(offer);
                    }

                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list is refilled in place from the result; on an empty query that result
            // is the snapshot list itself.
            offers.clear();
            offers.addAll((List<Offer>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one row's views; its click handlers read the adapter's offers and context.
     */
    public class EventOfferItemViewHolder extends RecyclerView.ViewHolder {

        public int position;

        public ImageButton chatWithMerchant;
        public ImageView image;
        public ImageView icon;
        public TextView title;
        public TextView date;
        public TextView venue;
        public TextView offerDetail;
        public RadioButton selected;

        public EventOfferItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            selected = (RadioButton) itemLayoutView.findViewById(R.id.selected);
            chatWithMerchant = (ImageButton) itemLayoutView.findViewById(R.id.chatMerchant);
            offerDetail = (TextView) itemLayoutView.findViewById(R.id.offerDetail);
            image = (ImageView) itemLayoutView.findViewById(R.id.image);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);

            chatWithMerchant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current adapter position picks the offer, so the chat opens for
                    // the offer shown now.
                    Offer offer = offers.get(getAdapterPosition());

                    // Chat needs the creator's owner; without one an info dialog is shown instead.
                    if(offer.getCreator().getOwner() != null) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        // Opens a one-to-one chat keyed by the offer id with the owner's user id;
                        // the event id is sent as "0".
                        intent.putExtra("eventId", "0");
                        intent.putExtra("offerId", offer.getOfferId());
                        intent.putExtra("counterpart", offer.getCreator().getOwner().getUserId());
                        intent.putExtra("type", ChatActivity.SINGLE_CHAT);
                        context.startActivity(intent);
                    }else{
                        FugaDialog.showInfo(context,"Messaging facility is not available  at this moment.");
                    }
                }
            });

            //no action on selected button even it wont work
            selected.setOnClickListener(new View.OnClickListener() {
                // Rows bound with an OfferSelectionWrapper get a new handler in onBindViewHolder.
                @Override
                public void onClick(View v) {

                }
            });
        }
    }
}
