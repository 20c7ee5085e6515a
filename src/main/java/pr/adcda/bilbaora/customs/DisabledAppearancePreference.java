package pr.adcda.bilbaora.customs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom preference that lets you disable the preference completely
 */
public class DisabledAppearancePreference extends Preference {

    protected boolean active = false;

    /**
     * Inflated from XML; the preference starts inactive, so it looks disabled and ignores clicks
     * until setActive(true) is called.
     */
    public DisabledAppearancePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the enabled state to the view and, depth first, to every descendant. This greys out
     * the title, summary and any widget inside the row, not just the outer container.
     */
    private void setViewsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, count = viewGroup.getChildCount(); i < count; i++) {
                setViewsEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Sets whether or not this preference is active.
     *
     * @param active Whether or not the preference should be usable; inactive preferences appear disabled.
     */
    public final void setActive(boolean active) {
        this.active = active;
        // The new state only reaches the screen when the row is rebound, so a change notification
        // is needed to trigger onBindView again.
        notifyChanged();
    }

    public final boolean getActive() {
        return this.active;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The row looks enabled only if the preference is enabled and also active. Either flag
        // being false is enough to grey it out.
        boolean enabled = isEnabled() && active;

        setViewsEnabled(view, enabled);
    }

    @Override
    public void onClick() {
        // Clicks are swallowed while inactive, even when isEnabled() is true, so an inactive row
        // never starts its normal click handling.
        if (active) {
            super.onClick();
        }
    }
}
