/*
 * Shows businesses in rows with name, address, a circular logo and a radio button, and moves a
 * single choice between BusinessSelectionWrapper rows. A click clears the previous choice's button
 * and flag, marks the new one and tells the registered listener. The list on screen is also the
 * target of the filter, which narrows rows by address text against a snapshot of the full list
 * taken on its first run. swap replaces the contents and drops that snapshot. Binding depends on
 * the context captured when row views are created.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.model.Business;
import com.telrovik.fuga.model.BusinessSelectionWrapper;
import com.telrovik.fuga.view.CropCircleTransformation;

import java.util.ArrayList;
import java.util.List;

public class BusinessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {


    /**
     * Layout resource inflated for every row; it must contain the title, venue, check and avatar
     * views that the holder looks up.
     */
    private final int layoutItem;
    /**
     * Rows now shown; the filter and swap refill it in place, so the constructor copies the
     * caller's list into it.
     */
    private List<Business> businesses = new ArrayList<>();
    /**
     * Set from the parent in onCreateViewHolder and used by binding for resources and Glide.
     */
    private Context context;
    /**
     * Radio button of the current choice, unchecked when another row is chosen; binding drops it
     * once its view shows another row.
     */
    private RadioButton lastChecked = null;
    /**
     * The current choice, whose flag is cleared when another row is chosen.
     */
    private BusinessSelectionWrapper lastCheckedBusiness = null;
    private int lastCheckedPos = 0;
    private BusinessItemCheckedChangeListener businessItemCheckedChnageListener;
    private BusinessFilter mFilter;
    /**
     * Full list kept while filtering; null means the next filter run copies businesses as it
     * stands, and swap sets it to null so later filters see the new data.
     */
    private ArrayList<Business> mUnfilteredData;

    public BusinessAdapter(List<Business> businesses, int layoutItem) {
        this.businesses.addAll(businesses);
        this.layoutItem = layoutItem;
    }

    public void setBusinessItemCheckedChnageListener(BusinessItemCheckedChangeListener businessItemCheckedChnageListener) {
        this.businessItemCheckedChnageListener = businessItemCheckedChnageListener;
    }

    /**
     * Refills the rows from the given list and clears the snapshot, so an earlier filter no longer
     * applies until the filter runs again.
     */
    public void swap(List<Business> businesses) {
        if (this.businesses != null) {
            this.businesses.clear();
            this.businesses.addAll(businesses);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        return new BusinessItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Business business = businesses.get(position);
        if (holder instanceof BusinessItemViewHolder) {
            final BusinessItemViewHolder itemView = (BusinessItemViewHolder) holder;
            itemView.title.setText(business.getName());
            itemView.venue.setText(business.getAddress());

            // The logo name is appended to the uploads path. A failed load shows the placeholder,
            // and the image is scaled to the item icon size, cropped and cut to a circle.
            Glide.with(context)
                    .load(Uri.parse("https://app-backend.example/uploads/" + business.getLogoUrl()))
                    .error(R.drawable.person_placeholder)
                    .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(itemView.avatar);

            // Only selection wrappers get a checked state and click handling; other rows get text
            // and logo only.
            if (business instanceof BusinessSelectionWrapper) {
                final BusinessSelectionWrapper businessSelectionWrapper = (BusinessSelectionWrapper) business;
                itemView.selected.setChecked(businessSelectionWrapper.isSelected());
                // The tag holds the bound position, so the click handler reads the row of the
                // button that was clicked.
                itemView.selected.setTag(new Integer(position));
                // A preselected row is remembered as lastChecked at any position; a button bound
                // to another row is no longer the choice's.
                if(businessSelectionWrapper.isSelected() && itemView.selected.isChecked()) {
                    lastChecked = itemView.selected;
                    lastCheckedBusiness = businessSelectionWrapper;
                    lastCheckedPos = position;
                } else if(lastChecked == itemView.selected) {
                    lastChecked = null;
                }

                itemView.selected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RadioButton cb = (RadioButton)v;
                        int clickedPos = ((Integer)cb.getTag()).intValue();
                        // A click on an unchecked radio button arrives here already checked, and
                        // the choice moves to this row.
                        if(cb.isChecked()) {
                            // The old button is unchecked only while it still shows the chosen
                            // row, but the old wrapper's flag is cleared either way, so a choice
                            // scrolled off screen is dropped too.
                            if(lastChecked != null && lastChecked != cb){
                                lastChecked.setChecked(false);}
                            if(lastCheckedBusiness != null){
                                lastCheckedBusiness.setSelected(false);}
                            businessSelectionWrapper.setSelected(true);
                            lastChecked = cb;
                            lastCheckedBusiness = businessSelectionWrapper;
                            lastCheckedPos = clickedPos;
                        }
                        else {
                            lastChecked = null;
                            businessSelectionWrapper.setSelected(cb.isChecked());
                        }
                        // If a listener is set, every click reports the row's business and the
                        // button's state after the click.
                        if (businessItemCheckedChnageListener != null) {
                            businessItemCheckedChnageListener.onItemChecked(business, cb.isChecked());
                        }
                    }
                });
            }
        }
    }

    public int getScreenWidth() {
        // Width in pixels of the default display, taken from the system resources rather than the
        // row context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        return businesses != null ? businesses.size() : 0;
    }


    @Override
    public Filter getFilter() {
        // One filter is made on first request and reused after that.
        if (mFilter == null) {
            mFilter = new BusinessFilter();
        }
        return mFilter;

    }

    public class BusinessItemViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView venue;
        public RadioButton selected;
        public ImageView avatar;

        public BusinessItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            selected = (RadioButton) itemLayoutView.findViewById(R.id.check);
            avatar = (ImageView) itemLayoutView.findViewById(R.id.avatar);
            // Does nothing; binding replaces this listener on rows that are selection wrappers.
            selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                }
            });
        }


    }
    public class BusinessFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Runs on the Filter worker thread; the snapshot is taken on the first run, so each
            // later prefix is matched against the full list and not against the rows left by the
            // previous run.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(businesses);
            }

            // An empty or null prefix returns the snapshot, which brings every row back.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Business> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {

                ArrayList<Business> unfilteredValues = mUnfilteredData;
                int count = unfilteredValues.size();

                ArrayList<Business> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    Business h = unfilteredValues.get(i);

                    // Case-insensitive substring match on the address: "park" keeps a business at
                    // "2 Park Road".
                    if (h.getAddress().toLowerCase().contains(prefix.toString().toLowerCase())) {

                        newValues.add(h);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread; clearing first loses nothing because results.values is the
            // snapshot or a new list, never businesses itself.
            businesses.clear();
            businesses.addAll((List<Business>) results.values);
            notifyDataSetChanged();
        }
    }
}
