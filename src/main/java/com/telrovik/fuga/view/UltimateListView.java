package com.telrovik.fuga.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.telrovik.fuga.R;

public class UltimateListView extends ListView {
    /**
     * Header view associated with list
     */
    private View headerView = null;

    /**
     * Footer view associated with list
     */
    private View footerView = null;

    /**
     * Classic constructor
     *
     * @param context
     */
    public UltimateListView(final Context context) {
        this(context, null);
    }

    /**
     * Classic constructor
     *
     * @param context
     * @param attrs
     */
    public UltimateListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Classic constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UltimateListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        this(context, attrs, defStyle);
    }

    /**
     * Classic constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public UltimateListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is a default style attribute; no default style resource is given.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UltimateListView, defStyle, 0);
        try {
            // Indexes 0 and 1 follow the attribute order declared in R.styleable.UltimateListView;
            // -1 marks an unset attribute.
            final int headerResId = typedArray.getResourceId(R.styleable.UltimateListView_ulvHeaderLayout, -1);
            final int footerResId = typedArray.getResourceId(R.styleable.UltimateListView_ulvFooterLayout, -1);

            if (headerResId != -1) {
                headerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(headerResId, null);
                // Added as not selectable, so taps on the header are not reported as item clicks.
                addHeaderView(headerView, null, false);
            }

            if (footerResId != -1) {
                footerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(footerResId, null);
                addFooterView(footerView, null, false);
            }
        } finally {
            // Recycled in finally so the styled attributes are released even if inflation throws.
            typedArray.recycle();
        }
    }

    /**
     * Return the header view
     *
     * @return
     */
    public View getHeaderView() {
        return headerView;
    }

    /**
     * Return the footer view
     *
     * @return
     */
    public View getFooterView() {

        return footerView;
    }

}
