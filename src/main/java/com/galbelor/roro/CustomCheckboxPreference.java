package com.galbelor.roro;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title wraps over several lines instead of being cut to one.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * @param context The Context this is associated with.
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param context The Context this is associated with.
     * @param attrs The attributes of the XML tag that is inflating the preference.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     * @param defStyleRes A resource identifier of a style resource that
     *        supplies default values for the view, used only if
     *        defStyleAttr is 0 or can not be found in the theme. Can be 0
     *        to not look for defaults.
     */
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds the created View to the given view holder.
     *
     * @param holder The ViewHolder to bind.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Super must run first so the holder's views are bound before the title is adjusted.
        super.onBindViewHolder(holder);
        // Null when the bound layout has no view with android.R.id.title; the title is then left
        // as bound.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            // Overrides the single-line setting applied during the superclass binding; the method
            // is final, so subclasses cannot drop this.
            titleView.setSingleLine(false);
        }
    }
}
