/*
 * Shows Offer rows in a RecyclerView, each with a button that opens event creation filled in with
 * the offer's business and discount. The adapter keeps its own copy of the offers. swap replaces
 * that copy and drops the filter snapshot. The first filter pass copies the shown list into
 * mUnfilteredData, and later constraints start from that snapshot. onCreateViewHolder stores the
 * parent Context that binding and the button handler use.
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.CreateEventActivity;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.ArrayList;
import java.util.List;

public class UserOfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{

    /**
     * Rows currently shown. They are filled by copying, and publishResults replaces them in place.
     */
    private List<Offer> offers = new ArrayList<>();
    private Context context;
    private  final  int layoutItem;
    /**
     * Full list taken by the first filter pass after construction or swap. Null asks the next pass
     * to take a new snapshot.
     */
    private ArrayList<Offer> mUnfilteredData;
    private OfferFilter mFilter;


    public UserOfferAdapter(List<Offer> offers, int layoutItem) {
        this.offers.addAll(offers);
        this.layoutItem = layoutItem;
    }

    /**
     * Clearing the snapshot makes the next filter pass use the new offers instead of the old ones.
     */
    public void swap(List<Offer> datas){
        if (offers != null) {
            offers.clear();
            offers.addAll(datas);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for binding and for the grab-deal handler. It stays null until the first holder
        // is created.
        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        // Rows are as wide as the whole display and as high as the feed_item_height dimension.
        v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) parent.getContext().getResources().getDimension(R.dimen.feed_item_height)));
        return new OfferItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Offer offer = offers.get(position);

        if (holder instanceof OfferItemViewHolder) {
            OfferItemViewHolder itemView = (OfferItemViewHolder) holder;

            itemView.title.setText(offer.getTitle());
            // The date line shows the offer's end time, formatted as time and date.
            itemView.date.setText(context.getString(R.string.title_event_date, Utils.absoluteTime(offer.getEndTime()), Utils.absoluteDate(offer.getEndTime())));
            // The venue line is the creator's name and address joined by ", ". The creator must be
            // non-null here and for the logo below.
            itemView.venue.setText(offer.getCreator().getName() + ", " + offer.getCreator().getAddress());

            String disAmt = offer.getDiscountAmount();
            String disPer = offer.getDiscountPercent();

            // Discounts are strings; a value of "0" counts as no discount, and the amount takes
            // precedence over the percent. When neither applies, offerDetail is emptied.
            if(disAmt != null && !disAmt.equalsIgnoreCase("0")){
                itemView.offerDetail.setText(context.getString(R.string.title_amt_discount, disAmt));
            }else if(disPer != null && !disPer.equalsIgnoreCase("0")){
                itemView.offerDetail.setText(context.getString(R.string.title_percent_discount, disPer));
            }else{
                itemView.offerDetail.setText("");
            }

            // The offer picture name is appended to the upload base address, resized to the row
            // size, centre-cropped and turned to grayscale.
            Glide.with(context)
                    .load(Uri.parse("https://media.example/uploads/" + offer.getPictureUrl()))
                    .override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(itemView.image);

            // The creator's logo is cropped to a circle at icon size. The person placeholder is
            // shown if the load fails.
            Glide.with(context)
                    .load(Uri.parse("https://media.example/uploads/" + offer.getCreator().getLogoUrl()))
                    .error(R.drawable.person_placeholder)
                    .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(itemView.icon);

        }
    }

    /**
     * Uses the full display width from the system resources, whatever the parent's size.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        return offers != null ? offers.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and reused after that.
        if(mFilter == null){
            mFilter = new OfferFilter();
        }

        return mFilter;
    }

    /**
     * Looks up the row's views once. The grab-deal button handler also reads the adapter's offers
     * and context.
     */
    public class OfferItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView date;
        public TextView venue;

        public Button grabDeal;
        public TextView offerDetail;
        public ImageView image;
        public ImageView icon;

        public OfferItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            grabDeal = (Button) itemLayoutView.findViewById(R.id.grabDeal);
            offerDetail = (TextView) itemLayoutView.findViewById(R.id.offerDetail);
            image = (ImageView) itemLayoutView.findViewById(R.id.feedImage);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);

            // The handler is attached once per holder. It looks up the offer at tap time by layout
            // position, so a recycled holder opens the offer it currently shows.
            grabDeal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Offer offer = offers.get(getLayoutPosition());
                                Intent intent = new Intent(context, CreateEventActivity.class);
                                // Passes the offer id and the creator's id, name and address, so
                                // the creation screen starts with that business as the venue.
                                intent.putExtra("offerApplied", true);
                                intent.putExtra("offerId", offer.getOfferId());
                                intent.putExtra("business_id", offer.getCreator().getId());
                                intent.putExtra("venueName", offer.getCreator().getName());
                                intent.putExtra("venueAddress", offer.getCreator().getAddress());

                                // Follows the same precedence as binding. When neither discount
                                // applies, no offerDetail extra is added.
                                String disAmt = offer.getDiscountAmount();
                                String disPer = offer.getDiscountPercent();
                                if(disAmt != null && !disAmt.equalsIgnoreCase("0")){
                                    intent.putExtra("offerDetail", context.getString(R.string.title_amt_discount, disAmt));
                                }else if(disPer != null && !disPer.equalsIgnoreCase("0")){
                                    intent.putExtra("offerDetail",context.getString(R.string.title_percent_discount, disPer));
                                }

                                context.startActivity(intent);
                            }
                     });
        }
    }

    /**
     * Offer constraints are an empty string for the full snapshot or text with "-" holding two
     * integer limits.
     */
    public class OfferFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();

            // Taken only once until swap resets it, so consecutive constraints all start from the
            // full list.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(offers);
            }

            if (prefix == null || prefix.length() == 0) {
                final ArrayList<Offer> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // A constraint without "-" gives every offer from the snapshot.
                if(prefix.toString().contains("-")){

                    // The first two dash-separated parts are parsed as the limits. Non-numeric
                    // text throws NumberFormatException.
                    String[] limits = prefix.toString().split("-");

                    int lowerLimit = Integer.parseInt(limits[0]);
                    int upperLimit = Integer.parseInt(limits[1]);

                    final ArrayList<Offer> unfilteredValues = mUnfilteredData;
                    int count = unfilteredValues.size();
                    final ArrayList<Offer> newValues = new ArrayList<Offer>(count);

                    Offer offer;

                    for (int i = 0; i < count; i++) {
                        offer = unfilteredValues.get(i);
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    results.values = mUnfilteredData;
                    results.count = mUnfilteredData.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Copies the results into offers, so clearing offers later leaves the snapshot intact
            // even when the results list is the snapshot itself.
            offers.clear();
            offers.addAll((List<Offer>) results.values);

            notifyDataSetChanged();
        }
    }

}
