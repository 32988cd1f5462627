/*
 * Binds a list of string-keyed maps to RecyclerView rows. The single layout resource passed at
 * construction decides which of five holder kinds every row uses: user events, business events,
 * calendar events, offers or venues. onCreateViewHolder inflates that layout, picks the holder
 * from getItemViewType, and records the Context that onBindViewHolder later uses for Glide image
 * loads and dimensions. onBindViewHolder copies map values into the holder's views and stores the
 * row position each holder passes to its click callbacks. Listeners must be set on the adapter
 * before holders are created, because each holder captures them in its constructor; the nested
 * EventFilter narrows rows by an attendee range, and the static selectedItem tracks the checked
 * venue row.
 */
package com.telrovik.fuga.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrovik.fuga.R;
import com.telrovik.fuga.activity.FugaBaseActivity;
import com.telrovik.fuga.utils.Utils;
import com.telrovik.fuga.view.CircularImageView;
import com.telrovik.fuga.view.CropCircleTransformation;
import com.telrovik.fuga.view.GrayscaleTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements Filterable{

    /**
     * Rows currently shown; getItemCount and onBindViewHolder read it, and publishResults replaces
     * it with each filter result.
     */
    private List<Map<String, String>> mDataSet;

    /**
     * Snapshot of the full list taken the first time the filter runs; every later range is applied
     * to this snapshot rather than to the previous result, and later edits to the caller's list
     * are not seen by the filter.
     */
    private ArrayList<Map<String, String>> mUnfilteredData;
    /**
     * Created lazily by getFilter so every caller shares one filter instance.
     */
    private EventFilter mFilter;

    /**
     * Layout resource inflated for every row; getItemViewType maps it to a holder kind, so one
     * adapter shows one kind of row.
     */
    private final int layoutItem;
    /**
     * Set in onCreateViewHolder from the parent; onBindViewHolder relies on it for Glide and
     * dimensions, which works because RecyclerView creates a holder before binding it.
     */
    private Context context;
    /**
     * Handed to each holder at creation, so a later setMyViewHolderClicks call does not reach
     * holders that already exist.
     */
    private UserEventItemViewHolder.IMyViewHolderClicks myViewHolderClicks;
    public OfferItemViewHolder.OnToggleListener mToggleListener;
    public OfferItemViewHolder.OnEditListener mOnEditLister;
    /**
     * Static, so it is shared by all EventAdapter instances; -1 matches no row because adapter
     * positions start at 0. Venue holders write it on selection, and onBindViewHolder checks the
     * radio only for this row.
     */
    public static int selectedItem = -1;

    /**
     * Keeps the caller's list reference itself, so the caller's later edits show up after a notify
     * call until a filter result replaces mDataSet.
     */
    public EventAdapter(List<Map<String, String>> dataSet, int layout) {
        mDataSet = dataSet;
        layoutItem = layout;
    }

    /**
     * Call this before the RecyclerView creates holders, since the listener is copied into each
     * holder's constructor.
     */
    public void setMyViewHolderClicks(UserEventItemViewHolder.IMyViewHolderClicks onViewHolderClick) {
        myViewHolderClicks = onViewHolderClick;
    }

    /**
     * Only offer holders receive this, and their checkbox tap calls it directly, so it must be set
     * before offer rows are created.
     */
    public void setToggleListener(OfferItemViewHolder.OnToggleListener toggleListener) {
        mToggleListener = toggleListener;
    }

    /**
     * Calendar and offer holders capture this at creation and call it directly on an edit tap, so
     * set it before those rows are created.
     */
    public void setOnEditLister(OfferItemViewHolder.OnEditListener onEditLister) {
        mOnEditLister = onEditLister;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for onBindViewHolder, which has no parent to read the Context from.
        context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(context).inflate(layoutItem, parent, false);
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case 0: // user events
                // Forces the row to the full screen width and the feed_item_height dimension;
                // getDimension returns pixels as a float, which the cast truncates.
                v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) parent.getContext().getResources().getDimension(R.dimen.feed_item_height)));
                vh = new UserEventItemViewHolder(v, myViewHolderClicks);
                break;
            case 1: // business events
                vh = new BusinessEventItemViewHolder(v, myViewHolderClicks);
                break;
            case 2: // calendar events
                vh = new CalendarEventItemViewHolder(v, myViewHolderClicks, mOnEditLister);
                break;
            case 3: // offer
                v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) parent.getContext().getResources().getDimension(R.dimen.feed_item_height)));
                // The user type is read once per created holder, so the visibility chosen here
                // stays with the view as it is recycled; a missing key reads as 0.
                AppPreferences pref = new AppPreferences(context);
                // Plain users see the discount text but not the active checkbox, the textView
                // separator, edit or delete; other user types instead lose dealMarker and action.
                if (pref.getInt("user_type", 0) == FugaBaseActivity.TYPE_USER) {
                    v.findViewById(R.id.active).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.textView).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.edit).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.delete).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.offer).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.dealMarker).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.action).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.offer).setVisibility(View.VISIBLE);
                }
                // Receives the toggle and edit listeners as they are at this moment.
                vh = new OfferItemViewHolder(v, myViewHolderClicks, mToggleListener, mOnEditLister);
                break;
            case 4:
                v.setLayoutParams(new RelativeLayout.LayoutParams(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height)));
                vh = new VenueItemViewHolder(v, myViewHolderClicks);
                break;
            default://other events with simple view
                vh = new UserEventItemViewHolder(v, myViewHolderClicks);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Ignores position: the view type comes only from layoutItem, so every row of one adapter
        // gets the same holder. A layout outside the five listed falls to the base RecyclerView
        // implementation, which returns 0, so it is built as a user event row.
        return (layoutItem == R.layout.item_feed_user ? 0 : layoutItem == R.layout.feed_item_business ? 1 : layoutItem == R.layout.calendar_event_list_item ? 2 : layoutItem == R.layout.item_offer_business ? 3 : layoutItem == R.layout.item_venue ? 4 : super.getItemViewType(position));
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Map<String, String> item = mDataSet.get(position);

        // Branches on the holder's class rather than the view type, and each branch reads
        // different map keys; for example, offers and venues use startDate where events use date.
        if (holder instanceof UserEventItemViewHolder) {
            // populate the custom event view
            final UserEventItemViewHolder uHolder = (UserEventItemViewHolder) holder;
            uHolder.name.setText(item.get("name"));
            //status
            if (item.get("status")!=null && item.get("status").equalsIgnoreCase("1")) {
                uHolder.status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_white_tick, 0, 0, 0);
                uHolder.status.setText("Going");
            } else {
                uHolder.status.setText("New Invite");
                uHolder.status.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // The attendees string is shown as it is; EventFilter reads the number after its
            // slash.
            uHolder.ratio.setText(item.get("attendees"));
            uHolder.title.setText(item.get("title"));
            // Time and date both come from the same date value and are joined with a comma and a
            // space.
            uHolder.date.setText(Utils.absoluteTime(item.get("date")) + ", " + Utils.absoluteDate(item.get("date")));
            uHolder.venue.setText(item.get("venue"));
            // The map holds only the file name, which is appended to the uploads base URL; a
            // missing key appends the text null, and a failed load shows default_rectangle.
            String image = "https://media.example/uploads/" + item.get("image");
            // Requests the image at the row's pixel size so the decoded bitmap matches the view
            // set up in onCreateViewHolder, then applies GrayscaleTransformation.
            Glide
                    .with(context)
                    .load(Uri.parse(image))
                    .error(R.drawable.default_rectangle)
                    .override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(uHolder.feedImage);


            // The avatar uses the picture key, a square icon size, the person placeholder on
            // failure and CropCircleTransformation.
            String picture = "https://media.example/uploads/" + item.get("picture");

            Glide
                    .with(context)
                    .load(Uri.parse(picture))
                    .error(R.drawable.person_placeholder)
                    .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(uHolder.icon);
            // Stores the bound position for the holder's click callbacks; it is refreshed on every
            // bind because recycled holders move between positions.
            uHolder.setPosition(position);
        } else if (holder instanceof BusinessEventItemViewHolder) {
            final BusinessEventItemViewHolder bHolder = (BusinessEventItemViewHolder) holder;
            bHolder.title.setText(item.get("title"));
            bHolder.date.setText(Utils.absoluteTime(item.get("date")) + ", " + Utils.absoluteDate(item.get("date")));
            bHolder.venue.setText(item.get("venue"));
            // Business rows load no images; only the text and the position are set.
            bHolder.setPosition(position);
        } else if (holder instanceof CalendarEventItemViewHolder) {
            final CalendarEventItemViewHolder cHolder = (CalendarEventItemViewHolder) holder;
            cHolder.title.setText(item.get("title"));
            cHolder.date.setText(Utils.absoluteTime(item.get("date")) + ", " + Utils.absoluteDate(item.get("date")));
            cHolder.venue.setText(item.get("venue"));
            // An editable value of "1" shows edit, delete and the separator; otherwise they are
            // GONE and free their space. Both branches run so a recycled row does not keep the
            // other state.
            if (item.get("editable").equalsIgnoreCase("1")) {
                cHolder.edit.setVisibility(View.VISIBLE);
                cHolder.delete.setVisibility(View.VISIBLE);
                cHolder.separator.setVisibility(View.VISIBLE);
            } else {
                cHolder.edit.setVisibility(View.GONE);
                cHolder.delete.setVisibility(View.GONE);
                cHolder.separator.setVisibility(View.GONE);
            }
            cHolder.setPosition(position);
        } else if (holder instanceof OfferItemViewHolder) {
            final OfferItemViewHolder cHolder = (OfferItemViewHolder) holder;
            cHolder.title.setText(item.get("title"));
            cHolder.date.setText(Utils.absoluteTime(item.get("startDate")) + ", " + Utils.absoluteDate(item.get("startDate")));
            cHolder.venue.setText(item.get("venue"));
            // A value of "1" checks the box and any other value unchecks it, which resets recycled
            // rows.
            cHolder.isActive.setChecked(item.get("isActive").equalsIgnoreCase("1"));
            // The offer value is followed by " % discount", so "15" reads "15 % discount".
            cHolder.offer.setText(item.get("offer") + " % discount");
            // Offer rows take their banner from the picture key, whereas user event and venue rows
            // take it from image.
            String image = "https://media.example/uploads/" + item.get("picture");
            Glide
                    .with(context)
                    .load(Uri.parse(image))
                    .error(R.drawable.default_rectangle)
                    .override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(cHolder.feedImage);
            cHolder.setPosition(position);


        } else if (holder instanceof VenueItemViewHolder) {
            final VenueItemViewHolder uHolder = (VenueItemViewHolder) holder;
            uHolder.title.setText(item.get("title"));
            uHolder.date.setText(Utils.absoluteTime(item.get("startDate")) + ", " + Utils.absoluteDate(item.get("startDate")));
            uHolder.venue.setText(item.get("venue"));
            // Only the row matching the static selectedItem is checked and every other bound row
            // is unchecked, which keeps a single radio on after a venue selection rebinds all
            // rows.
            uHolder.selected.setChecked((position == selectedItem) ? true: false);
            uHolder.offer.setText(item.get("offer") + " % discount");
            // Venue rows load the banner from image and the circular icon from picture, as user
            // event rows do.
            String image = "https://media.example/uploads/" + item.get("image");
            Glide
                    .with(context)
                    .load(Uri.parse(image))
                    .error(R.drawable.default_rectangle)
                    .override(getScreenWidth(), (int) context.getResources().getDimension(R.dimen.feed_item_height))
                    .centerCrop()
                    .bitmapTransform(new GrayscaleTransformation(context))
                    .into(uHolder.feedImage);


            String picture = "https://media.example/uploads/" + item.get("picture");

            Glide
                    .with(context)
                    .load(Uri.parse(picture))
                    .error(R.drawable.person_placeholder)
                    .override((int) context.getResources().getDimension(R.dimen.event_item_icon_size), (int) context.getResources().getDimension(R.dimen.event_item_icon_size))
                    .centerCrop()
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(uHolder.icon);
            uHolder.setPosition(position);

        }
    }


    public int getScreenWidth() {
        // Reads the system Resources rather than the Context's, giving the device display width in
        // pixels; the layout params and Glide sizes use it.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the current list, which is the filter result once a filter has published.
        return mDataSet.size();
    }

    /**
     * Holder for user event rows; it is also built for layouts outside the known five, since their
     * view type is 0.
     */
    public static class UserEventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView date;
        public TextView venue;
        public ImageView icon;
        public ImageView feedImage;
        public IMyViewHolderClicks mListener;
        public TextView status;
        public TextView ratio;
        public TextView name;
        /**
         * Row index captured at bind time and passed to every callback.
         */
        public int position;

        public UserEventItemViewHolder(View itemLayoutView, IMyViewHolderClicks listener) {
            super(itemLayoutView);
            mListener = listener;
            name = (TextView) itemLayoutView.findViewById(R.id.name);
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);
            status = (TextView) itemLayoutView.findViewById(R.id.status);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            ratio = (TextView) itemLayoutView.findViewById(R.id.ratio);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);
            // Only the row root gets this listener, so onClick receives the root view.
            itemLayoutView.setOnClickListener(this);
        }


        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // Because the registered view is the root, the ImageView branch runs only when the
                // layout's root is an ImageView; otherwise a tap reports onTitleClick.
                if (v instanceof ImageView) {
                    mListener.onIconClick((ImageView) v, position);
                } else {
                    mListener.onTitleClick(v, position);
                }
            }
        }

        /**
         * Interface to handle click events
         */
        public interface IMyViewHolderClicks {
            /**
             * Shared by every holder kind here; callers receive the row position and the tapped
             * view, which the business action tap passes as null.
             */
            void onIconClick(ImageView caller, int position);

            void onTitleClick(View caller, int position);
        }

    }

    public static class BusinessEventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView date;
        public TextView venue;
        public ImageView icon;
        public ImageView type;
        public TextView action;
        public UserEventItemViewHolder.IMyViewHolderClicks mListener;
        public int position;

        public BusinessEventItemViewHolder(View itemLayoutView, UserEventItemViewHolder.IMyViewHolderClicks listener) {
            super(itemLayoutView);
            mListener = listener;
            icon = (ImageView) itemLayoutView.findViewById(R.id.icon);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            action = (TextView) itemLayoutView.findViewById(R.id.action);
            // The action text and the row root both route to onClick, which tells them apart by
            // id.
            action.setOnClickListener(this);
            itemLayoutView.setOnClickListener(this);
        }

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // An action tap is reported as onIconClick with a null caller, so listeners must
                // accept null; any other tap, including on the root, reports onTitleClick.
                if (v instanceof TextView && v.getId() == R.id.action) {
                    mListener.onIconClick(null, position);
                } else {
                    mListener.onTitleClick(v, position);
                }
            }
        }


    }

    public static class CalendarEventItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView date;
        public TextView venue;
        public ImageButton edit;
        public ImageButton delete;
        public TextView separator;
        public int position;
        public UserEventItemViewHolder.IMyViewHolderClicks mListener;
        public OfferItemViewHolder.OnEditListener onEditListener;

        public CalendarEventItemViewHolder(View itemLayoutView, UserEventItemViewHolder.IMyViewHolderClicks listener, OfferItemViewHolder.OnEditListener onEditListener) {
            super(itemLayoutView);
            mListener = listener;
            this.onEditListener = onEditListener;
            edit = (ImageButton) itemLayoutView.findViewById(R.id.edit);
            delete = (ImageButton) itemLayoutView.findViewById(R.id.delete);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            // The separator is the view with id textView; onBindViewHolder shows or hides it
            // together with edit and delete.
            separator = (TextView) itemLayoutView.findViewById(R.id.textView);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            // Edit taps bypass onClick and go straight to the edit listener with the bound
            // position, so a non-null edit listener is needed whenever edit is visible.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditListener.onEditClick(v, position);
                }
            });
            delete.setOnClickListener(this);
            itemLayoutView.setOnClickListener(this);
        }

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {

                // Delete taps report onIconClick with the button, and root taps report
                // onTitleClick.
                if (v instanceof ImageButton && v.getId() == R.id.delete) {
                    mListener.onIconClick((ImageButton) v, position);
                } else {
                    mListener.onTitleClick(v, position);
                }
            }
        }


    }

    public static class OfferItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView date;
        public TextView venue;
        public ImageButton edit;
        public ImageButton delete;
        public ImageView feedImage;
        public CheckBox isActive;
        public TextView action;
        public TextView offer;
        public int position;
        public UserEventItemViewHolder.IMyViewHolderClicks mListener;
        public OnEditListener mOnEditListener;
        public OnToggleListener mToggleLister;

        public OfferItemViewHolder(View itemLayoutView, UserEventItemViewHolder.IMyViewHolderClicks listener, OnToggleListener mToggleLister, OnEditListener onEditListener) {
            super(itemLayoutView);
            mListener = listener;
            this.mToggleLister = mToggleLister;
            mOnEditListener = onEditListener;
            edit = (ImageButton) itemLayoutView.findViewById(R.id.edit);
            delete = (ImageButton) itemLayoutView.findViewById(R.id.delete);
            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            // The checkbox has id active, the same view onCreateViewHolder hides for plain users.
            isActive = (CheckBox) itemLayoutView.findViewById(R.id.active);
            action = (TextView) itemLayoutView.findViewById(R.id.action);
            offer = (TextView) itemLayoutView.findViewById(R.id.offer);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);


            // Root, action and delete share onClick, while edit and the checkbox get their own
            // listeners below.
            itemLayoutView.setOnClickListener(this);
            action.setOnClickListener(this);
            delete.setOnClickListener(this);
            edit.setOnClickListener(this);
            // This listener is set after the one above, so it is the one edit keeps; edit taps go
            // to mOnEditListener, not to onClick.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnEditListener.onEditClick(v, position);
                }
            });
            isActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a tap reports a toggle, not setChecked during binding; the checkbox has
                    // already changed when onClick runs.
                    mToggleLister.onToggle(isActive.isChecked(), position);
                }
            });
        }

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // With edit handled separately, an ImageButton here is delete and reports
                // onIconClick, while action, a TextView, reports onTitleClick. A root that is
                // neither type reports nothing.
                if (v instanceof ImageButton) {
                    mListener.onIconClick((ImageView) v, position);
                } else if (v instanceof TextView) {
                    mListener.onTitleClick(v, position);
                }
            }
        }

        /**
         * Implemented by the adapter's caller and shared with calendar holders.
         */
        public interface OnEditListener {
            void onEditClick(View v, int position);
        }


        /**
         * Receives the checkbox state after the tap, together with the row position.
         */
        public interface OnToggleListener {
            void onToggle(boolean on, int position);
        }
    }

    /**
     * Not static, unlike the other holders, because its listeners call the enclosing adapter's
     * notifyDataSetChanged.
     */
    public class VenueItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView date;
        public TextView venue;
        public ImageView feedImage;
        public UserEventItemViewHolder.IMyViewHolderClicks mListener;
        public TextView offer;
        public int position;
        public RadioButton selected;
        public CircularImageView icon;
        public ImageButton chatWithMerchant;


        public VenueItemViewHolder(View itemLayoutView, UserEventItemViewHolder.IMyViewHolderClicks listener) {
            super(itemLayoutView);
            mListener = listener;

            title = (TextView) itemLayoutView.findViewById(R.id.title);
            date = (TextView) itemLayoutView.findViewById(R.id.date);
            venue = (TextView) itemLayoutView.findViewById(R.id.venue);
            selected = (RadioButton) itemLayoutView.findViewById(R.id.selected);
            chatWithMerchant = (ImageButton)itemLayoutView.findViewById(R.id.chatMerchant);
            offer = (TextView) itemLayoutView.findViewById(R.id.offer);
            feedImage = (ImageView) itemLayoutView.findViewById(R.id.feedImage);
            icon = (CircularImageView)itemLayoutView.findViewById(R.id.icon);

            // The offer text is made visible on every venue row, whatever the layout's default is.
            offer.setVisibility(View.VISIBLE);
            itemLayoutView.setOnClickListener(this);
            // Tapping the radio reports onTitleClick, records this row as selectedItem and rebinds
            // all rows so the previous selection unchecks.
            selected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onTitleClick(v, position);
                        // getAdapterPosition gives the live position, while the callback above
                        // uses the position stored at bind time; the two match unless items have
                        // moved since the last bind.
                        selectedItem = getAdapterPosition();
                        notifyDataSetChanged();
                    }
                }
            });

            chatWithMerchant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // ImageButton extends ImageView, so the cast holds, and chat taps reach
                        // the listener as onIconClick.
                        mListener.onIconClick((ImageView) v, position);
                    }
                }
            });
        }

        public void setPosition(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            // Root taps select the venue the same way the radio does; without a listener, nothing
            // is selected.
            if (mListener != null) {
                // Selecting a venue
                mListener.onTitleClick(v, position);
                selectedItem = getAdapterPosition();
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public Filter getFilter() {
        // Returns one lazily created filter; Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        if (mFilter == null) {
            mFilter = new EventFilter();
        }
        return mFilter;
    }

    public class EventFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once, on the first filter run, from whatever mDataSet
            // holds at that time.
            if (mUnfilteredData == null) {
                mUnfilteredData = new ArrayList<>(mDataSet);
            }

            // A null or empty prefix restores the snapshot list itself as the data set.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, String>> list = mUnfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // A non-empty prefix is read as two integers around a hyphen; for example, "10-50"
                // gives lowerLimit 10 and upperLimit 50.
                String[] limits = prefix.toString().split("-");
                int lowerLimit = Integer.parseInt(limits[0]);
                int upperLimit = Integer.parseInt(limits[1]);

                ArrayList<Map<String, String>> unfilteredValues = mUnfilteredData;

                int count = unfilteredValues.size();

                final ArrayList<Map<String, ?>> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfilteredValues.get(i);


                    // Rows with no attendees value are dropped from any range result.
                    if (h != null && h.get("attendees")!=null && h.get("attendees").toString().length()>0) {
                        // The number after the slash is the one compared; for example, "4/25"
                        // gives 25.
                        int numbers = Integer.parseInt(h.get("attendees").toString().split("/")[1]);
                        // The lower bound is inclusive and the upper bound exclusive, so 25 is
                        // kept for "20-30" and "25-30" but not for "10-25".
                        if (lowerLimit <= numbers && numbers < upperLimit) {
                            newValues.add(h);
                        }
                    }

                }

                results.values = newValues;
                results.count = newValues.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The filtered list becomes mDataSet, so positions reported by holders now index into
            // it.
            mDataSet = (List<Map<String, String>>) results.values;
            notifyDataSetChanged();

        }
    }
}
