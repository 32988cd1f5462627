/*
 * Shows a mixed feed of events and offers from a list of string maps, choosing each row's layout
 * from the map's "type" value. Binding copies the map's text fields into the row. It also loads a
 * grayscale background and a circular icon from the uploads address. Each holder keeps its bound
 * position and hands it, with the clicked view, to a listener given at holder creation. For events
 * that view is the whole row; for offers it is only the action view.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CircularImageView;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.List;
import java.util.Map;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each map is one row: "type" holds "0" for an event or "1" for an offer, plus the text and
     * image fields read by binding.
     */
    private List<Map<String, String>> mDataSet;
    /**
     * Both listeners are handed to holders when they are created, so they must be set before the
     * list first lays out rows; holders built earlier keep the old value.
     */
    private UserEventItemViewHolder.OnItemClickListener onItemClickListener;
    private OfferItemViewHolder.OnItemButtonClickListener onItemButtonClickListener;
    private Context context;

    /**
     * Keeps the caller's list itself, so changes made to it show after a notify call.
     */
    public FeedAdapter(List<Map<String, String>> data) {
        mDataSet = data;
    }

    public void setOnItemClickListener(UserEventItemViewHolder.OnItemClickListener listener){
        onItemClickListener = listener;
    }
    public void setOnItemButtonClickListener(OfferItemViewHolder.OnItemButtonClickListener listener){
        onItemButtonClickListener = listener;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured for use by Glide in binding.
        context = parent.getContext();
        RecyclerView.ViewHolder holder = null;
        // Only types 0 and 1 build a holder, and both kinds of row get the full display width and
        // the feed_item_height dimension.
        switch (viewType) {
            case 0:
                holder = new UserEventItemViewHolder( LayoutInflater.from(context).inflate(R.layout.item_event, parent, false),onItemClickListener);
                holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int)(parent.getContext().getResources().getDimension(R.dimen.feed_item_height))));
                break;
            case 1:
                holder =  new OfferItemViewHolder (LayoutInflater.from(context).inflate(R.layout.item_deal, parent, false),onItemButtonClickListener);
                holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int)(parent.getContext().getResources().getDimension(R.dimen.feed_item_height))));
                break;
        }
        return holder;
    }
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Map<String, String> item = mDataSet.get(position);
        if (holder instanceof UserEventItemViewHolder) {
            final UserEventItemViewHolder userEventItemViewHolder = (UserEventItemViewHolder) holder;

            // Event rows read name, attendees, title, date, venue, image and picture from the map.
            userEventItemViewHolder.name.setText(item.get("name"));
            userEventItemViewHolder.ratio.setText(item.get("attendees"));
            userEventItemViewHolder.title.setText(item.get("title"));
            // Time and date of the same value, joined with a comma.
            userEventItemViewHolder.date.setText(Utils.absoluteTime(item.get("date"))+", "+Utils.absoluteDate(item.get("date")));
            userEventItemViewHolder.venue.setText(item.get("venue"));
            // grayscale background image
            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+item.get("image")))
                    .error(R.drawable.gray_rectangle)
                    .override(getScreenWidth(), (int)(context.getResources().getDimension(R.dimen.feed_item_height)))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into( userEventItemViewHolder.feedImage);

            // The picture field gives a circular icon, with person_placeholder on failure; the
            // image field above gives the grayscale background, with gray_rectangle on failure.
            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+item.get("picture")))
                    .error(R.drawable.person_placeholder)
                    .override((int)context.getResources().getDimension(R.dimen.event_item_icon_size),(int)(context.getResources().getDimension(R.dimen.event_item_icon_size)))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into( userEventItemViewHolder.icon);
            // Stores the position the click listener will report.
            userEventItemViewHolder.setPosition(position);
        } else if (holder instanceof OfferItemViewHolder) {
            final OfferItemViewHolder offerItemViewHolder = (OfferItemViewHolder) holder;

            // Offer rows read title, startDate, venue, offer, image and picture.
            offerItemViewHolder.title.setText(item.get("title"));
            offerItemViewHolder.date.setText(Utils.absoluteTime(item.get("startDate"))+", "+Utils.absoluteDate(item.get("startDate")));
            offerItemViewHolder.venue.setText(item.get("venue"));
            // The offer value is shown as a percentage, for example "20" becomes "20 % discount".
            offerItemViewHolder.offer.setText(item.get("offer") + " % discount");
            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+item.get("image")))
                    .error(R.drawable.gray_rectangle)
                    .override(getScreenWidth(), (int)(context.getResources().getDimension(R.dimen.feed_item_height)))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(offerItemViewHolder.feedImage);

            Glide.with(context)
                    .load(Uri.parse("https://events-app.example/uploads/"+item.get("picture")))
                    .error(R.drawable.person_placeholder)
                    .override((int)context.getResources().getDimension(R.dimen.event_item_icon_size),(int)(context.getResources().getDimension(R.dimen.event_item_icon_size)))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(offerItemViewHolder.icon);
            offerItemViewHolder.setPosition(position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
    @Override
    public int getItemViewType(int position){
        // Parses the row's "type" string, so a missing or non-numeric value makes parseInt throw
        // here.
        return Integer.parseInt(mDataSet.get(position).get("type"));

    }

    /**
     * Event row: a click anywhere on the row calls the listener with the bound position.
     */
    public static class UserEventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position;
        public OnItemClickListener onItemClickListener;
        public TextView name;
        public ImageView icon;
        public TextView title;
        public TextView date;
        public TextView venue;
        public TextView ratio;
        public ImageView feedImage;

        public UserEventItemViewHolder(View itemLayoutView,OnItemClickListener onItemClickListener) {
            super(itemLayoutView);
            this.onItemClickListener = onItemClickListener;
            name = (TextView) itemLayoutView.findViewById(R.id.name);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            ratio = (TextView) itemLayoutView.findViewById(R.id.ratio);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);

            itemLayoutView.setOnClickListener(this);
        }
        /**
         * Called on every bind, so the stored position follows the row the holder now shows.
         */
        public void setPosition(int position){
            this.position = position;
        }
        @Override
        public void onClick(View view){
            onItemClickListener.onItemClick(view,position);
        }

        /**
         * Receives the clicked view and the position of the event row it belongs to.
         */
        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
        }
    }

    /**
     * Offer row: only the action view triggers the listener, with the bound position.
     */
    public static class OfferItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position;
        public OnItemButtonClickListener onItemButtonClickListener;
        public TextView title;
        public TextView date;
        public TextView venue;
        public TextView action;
        public TextView offer;
        public ImageView feedImage;
        public CircularImageView icon;

        public OfferItemViewHolder(View itemLayoutView,OnItemButtonClickListener onItemButtonClickListener) {
            super(itemLayoutView);
            this.onItemButtonClickListener = onItemButtonClickListener;
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            action = (TextView) itemLayoutView.findViewById(R.id.action);
            offer = (TextView) itemLayoutView.findViewById(R.id.offer);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);
            icon = (CircularImageView) itemLayoutView.findViewById(R.id.icon);

            action.setOnClickListener(this);
        }
        public void setPosition(int position){
            this.position = position;
        }
        @Override
        public void onClick(View view){
            // Reports the position stored at the last bind rather than asking the adapter.
            onItemButtonClickListener.onItemButtonClick(view,position);
        }

        /**
         * Receives the action view and the position of the offer row.
         */
        public interface OnItemButtonClickListener {
            public void onItemButtonClick(View view, int position);
        }
    }
}
