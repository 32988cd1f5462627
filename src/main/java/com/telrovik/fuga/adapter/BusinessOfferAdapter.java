/*
 * Lists a business's offers in a RecyclerView and lets the owner edit, delete or switch each offer
 * on and off. Each row shows the title, end time and date, creator address, a discount line, an
 * active checkbox, a grayscale picture and a round logo. Delete and the checkbox POST to the
 * server with Volley. On success they change the offer rows behind
 * DataProvider.CONTENT_URI_OFFERS, and this adapter's own list is left alone until swap or the
 * filter replaces it. The Context used by binding and by every click handler is taken from the
 * parent in onCreateViewHolder.
 */
package com.telrovik.fuga.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.business.CreateOpenOffer;
import com.telrovik.fuga.messaging.Common;
import com.telrovik.fuga.messaging.DataProvider;
import com.telrovik.fuga.model.Offer;
import com.telrovik.fuga.utils.FugaDialog;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessOfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Created by getFilter on first use and then reused.
     */
    private OfferFilter mFilter;

    /**
     * Copy of offers taken on the first filtering pass after construction or swap; null means no
     * copy exists yet. Every filter result is built from this copy, so clearing the filter can
     * bring back rows that an earlier pass left out.
     */
    private ArrayList<Offer> mUnfilteredData;

    private final int layoutItem;
    /**
     * Assigned only in onCreateViewHolder from the parent view, so it is null until the first
     * holder has been created.
     */
    private Context context;
    /**
     * The rows on screen. It is the adapter's own list: the constructor and swap copy elements
     * into it, and publishResults refills it.
     */
    private List<Offer> offers = new ArrayList<>();

    public class OfferItemViewHolder extends RecyclerView.ViewHolder {

        public int position;

        public TextView title, date, venue, offerDetail;

        public CheckBox isActive;

        public TextView action;

        public ImageView image, icon;

        public ImageButton edit, delete;

        public OfferItemViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            edit = (ImageButton) itemLayoutView.findViewById(R.id.edit);
            delete = (ImageButton) itemLayoutView.findViewById(R.id.delete);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            isActive = (CheckBox) itemLayoutView.findViewById(R.id.active);
            action = (TextView) itemLayoutView.findViewById(R.id.action);
            offerDetail = (TextView) itemLayoutView.findViewById(R.id.offerDetail);
            image = (ImageView) itemLayoutView.findViewById(R.id.feedImage);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);

            // The row is looked up by its layout position when the button is tapped.
            // Integer.valueOf parses the string id, so a non-numeric id throws
            // NumberFormatException; CreateOpenOffer receives it as an Integer extra named
            // "offerId".
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Offer offer = offers.get(getLayoutPosition());
                    Intent intent = new Intent(context, CreateOpenOffer.class);
                    intent.putExtra("offerId", Integer.valueOf(offer.getOfferId()));
                    context.startActivity(intent);
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNetworkAvailable(context)) {
                        // The offer is looked up only when the user confirms in the dialog, not
                        // when delete is tapped.
                        FugaDialog.showAlertDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteOffer(offers.get(getLayoutPosition()));
                            }
                        });
                    } else {
                        FugaDialog.showNoInternetConnectionDialog(context);
                    }
                }
            });

            // The CheckBox has already toggled when this runs, so a checked box sends the
            // NOT_EXPIRED ordinal and an unchecked one sends EXPIRED. Offline, the box keeps its
            // new state and only the dialog is shown.
            isActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNetworkAvailable(context)) {
                        toggleStatus(offers.get(getLayoutPosition()).getOfferId(), isActive.isChecked() ? Offer.Validity.NOT_EXPIRED.ordinal() : Offer.Validity.EXPIRED.ordinal());
                    } else {
                        FugaDialog.showNoInternetConnectionDialog(context);
                    }
                }
            });
        }

        /**
         * Shows the progress dialog and POSTs only offer_id. The toggle argument is used only on
         * success, when it is written to the "expired" column of the row at CONTENT_URI_OFFERS
         * plus offerId. Both listeners dismiss the progress dialog.
         */
        void toggleStatus(final String offerId, final int toggle) {
            FugaDialog.show(context);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("offer_id", offerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/changeofferstatus", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("Response", response.toString());
                                // If the response has no "statusmessage", nothing is stored and no
                                // error is shown, and the checkbox keeps its clicked state.
                                if (response.has("statusmessage")) {
                                    if (response.getBoolean("statusmessage") == true) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("expired", toggle);
                                        context.getContentResolver().update(Uri.withAppendedPath(DataProvider.CONTENT_URI_OFFERS, offerId), contentValues, null, null);
                                    } else {
                                        // Rebinding puts the checkbox back to the stored status.
                                        notifyDataSetChanged();
                                        FugaDialog.showErrorDialog(context);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Runs after both success and a JSON error, so the progress dialog
                            // always closes.
                            FugaDialog.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error: ", error.toString());
                            // The offer list was not changed, so rebinding resets the checkbox
                            // from the offer's stored validity.
                            notifyDataSetChanged();
                            FugaDialog.dismiss();
                            FugaDialog.showErrorDialog(context);
                        }
                    }
            );

            RequestQueue requestQueue = Common.getRequestQueue(context);
            requestQueue.add(jsonObjectRequest);
        }

        /**
         * Works like toggleStatus. On a true "statusmessage" it deletes the provider rows whose
         * offer_id matches. A false status only closes the progress dialog, and no error dialog
         * appears. The row stays in this adapter until the list is replaced.
         */
        void deleteOffer(final Offer offer) {
            FugaDialog.show(context);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("offer_id", offer.getOfferId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://app.example/api/deleteoffer", jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("Response", response.toString());
                                if (response.has("statusmessage")) {
                                    if (response.getBoolean("statusmessage") == true) {
                                        context.getContentResolver().delete(DataProvider.CONTENT_URI_OFFERS,
                                                "offer_id = ?",
                                                new String[]{String.valueOf(offer.getOfferId())});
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
                            Log.d("Error: ", error.toString());
                            FugaDialog.dismiss();
                            FugaDialog.showErrorDialog(context);
                        }
                    }
            );

            RequestQueue requestQueue = Common.getRequestQueue(context);
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter.
     */
    public BusinessOfferAdapter(List<Offer> offers, int layoutItem) {
        this.offers.addAll(offers);
        this.layoutItem = layoutItem;
    }

    /**
     * Replaces the contents and drops the filter snapshot, so the next filtering pass copies the
     * new list and does not restore the old offers.
     */
    public void swap(List<Offer> offers) {
        if (this.offers != null) {
            this.offers.clear();
            this.offers.addAll(offers);
            mUnfilteredData = null;
        }
        notifyDataSetChanged();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);

        // Each item is as wide as the whole display and as tall as feed_item_height. Glide later
        // gets the same size for the picture, so the image is decoded and cropped to the cell.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getScreenWidth(), (int) parent.getContext().getResources().getDimension(R.dimen.feed_item_height));
        v.setLayoutParams(params);
        OfferItemViewHolder vh = new OfferItemViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Offer offer = offers.get(position);
        if (holder instanceof OfferItemViewHolder) {
            OfferItemViewHolder itemView = (OfferItemViewHolder)holder;
            itemView.title.setText(offer.getTitle());
            // The date line uses the offer's end time, formatted as time then date.
            itemView.date.setText(context.getString(R.string.title_event_date, Utils.absoluteTime(offer.getEndTime()), Utils.absoluteDate(offer.getEndTime())));
            itemView.venue.setText(offer.getCreator().getAddress());
            String disAmt = offer.getDiscountAmount();
            String disPer = offer.getDiscountPercent();
            // The amount takes precedence over the percent; "0" and null count as no discount. If
            // neither applies, the text is emptied.
            if ((disAmt != null) && !(disAmt.equalsIgnoreCase("0"))) {
                itemView.offerDetail.setText(context.getString(R.string.title_amt_discount, disAmt));
            } else if((disPer != null) && !(disPer.equalsIgnoreCase("0"))){
                itemView.offerDetail.setText(context.getString(R.string.title_percent_discount, disPer));
            } else {
                itemView.offerDetail.setText("");
            }
            itemView.isActive.setChecked((offer.getValidity() == Offer.Validity.NOT_EXPIRED) ? true : false);
            // The picture URL is the uploads base plus the offer's picture path, shown grayscale
            // and center-cropped.
            Glide.with(context).load(Uri.parse("https://app.example/uploads/"+offer.getPictureUrl())).override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height)).centerCrop().bitmapTransform(new GrayscaleTransformation(context)).into(itemView.image);
            // The logo is cropped to a circle at the icon size, and person_placeholder is shown if
            // it fails to load.
            Glide.with(context).load(Uri.parse("https://app.example/uploads/"+offer.getCreator().getLogoUrl())).error(R.drawable.person_placeholder).override((int)context.getResources().getDimension(R.dimen.event_item_icon_size), (int)context.getResources().getDimension(R.dimen.event_item_icon_size)).centerCrop().bitmapTransform(new CropCircleTransformation(context)).into(itemView.icon);
        }
    }

    public int getScreenWidth() {
        // Reads the width of the default display from system resources, not the width of this
        // window or of the RecyclerView.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public int getItemCount() {
        return (offers != null) ? offers.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new OfferFilter();
        }
        return mFilter;
    }

    /**
     * Android's Filter calls performFiltering on its worker thread and publishResults on the UI
     * thread.
     */
    public class OfferFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mUnfilteredData == null) {
                // A separate list is needed because publishResults clears offers, and that must
                // not empty the snapshot.
                mUnfilteredData = new ArrayList<Offer>(offers);
            }

            // A null or empty constraint restores the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                final ArrayList<Offer> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Input with no "-" gives the full snapshot. Text that does not split into two
                // integers throws from parseInt or the array index.
                if (prefix.toString().contains("-")) {
                    // The range is parsed but every offer is kept.
                    final String[] limits = prefix.toString().split("-");
                    final int lowerLimit = Integer.parseInt(limits[0]);
                    final int upperLimit = Integer.parseInt(limits[1]);

                    final ArrayList<Offer> unfilteredValues = mUnfilteredData;

                    int count = unfilteredValues.size();

                    final ArrayList<Offer> newValues = new ArrayList<Offer>(count);

                    for (int i = 0; i < count; i++) {
                        final Offer item = unfilteredValues.get(i);
                        newValues.add(item);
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

            // When results.values is the snapshot itself, offers gets copies of its elements, so
            // the next clear leaves the snapshot intact.
            offers.clear();
            offers.addAll((List<Offer>) results.values);
            notifyDataSetChanged();
        }
    }
}
