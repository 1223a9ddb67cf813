/*
 * Shows a checkbox preference whose title can wrap onto several lines: after the superclass binds
 * the row, onBindViewHolder turns off single-line mode on the title TextView.
 */
package com.brivitix.acc;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CustomCheckboxPreference handles word-wrapping for checkbox preference labels.
 */
@SuppressWarnings("WeakerAccess")
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);
        // The title is found by the framework id android.R.id.title, so a custom layout must use
        // that id for wrapping to apply; without it nothing changes.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
