package de.rendavia.mobileshop.ticketmanager.view;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.tickeos.mobileshop.ticketmanager.moovel.R;

/**
 * Helper for manipulating the {@link ActionBar} and adding components to that.
 */
public class NavigationViewController {
    /**
     * Related {@link ActionBarActivity}.
     */
    private final ActionBarActivity mActivity;

    /**
     * Related {@link ActionBar}.
     */
    private final ActionBar mActionBar;

    /**
     * {@link ViewGroup} for whole navigation bar.
     */
    private final ViewGroup mNavigation;

    /**
     * Related action button.
     */
    private final Button mButton;

    /**
     * Divider below the action bar. show() makes it visible, but hide() leaves it as it is.
     */
    private final View mDivider;

    /**
     * Constructs a new NavigationViewController.
     *
     * @param activity Related {@link ActionBarActivity}.
     */
    public NavigationViewController(final ActionBarActivity activity) {
        // Fails at construction rather than on the first later call.
        if (activity == null) {
            throw new NullPointerException("activity == null");
        }

        mActivity = activity;
        mActionBar = activity.getSupportActionBar();

        // Views are looked up in the activity's current layout, so this must run after
        // setContentView with a layout holding these ids. Otherwise the fields are null and later
        // calls throw.
        mNavigation = (ViewGroup) mActivity.findViewById(R.id.tickeos_navigation);
        mButton = (Button) mActivity.findViewById(R.id.tickeos_navigation_button);
        mDivider = mActivity.findViewById(R.id.tickeos_divider);

        // Starts with an empty title and the progress indicator hidden.
        setHeadline("");
        triggerProgressBar(false);
    }

    /**
     * Hide navigation {@link View}.
     */
    public void hide() {
        mNavigation.setVisibility(View.GONE);
    }

    /**
     * Show navigation {@link View}.
     */
    public void show() {
        mNavigation.setVisibility(View.VISIBLE);
        showDivider();
    }

    /**
     * Set headline for the {@link ActionBar}.
     *
     * @param headlineId Id of headline text for the {@link ActionBar}.
     */
    public void setHeadline(final int headlineId) {
        setHeadline(mActivity.getString(headlineId));
    }

    /**
     * Set headline for the {@link ActionBar}.
     *
     * @param headline Headline for the {@link ActionBar}.
     */
    public void setHeadline(final String headline) {
        mActionBar.setTitle(headline);
    }

    /**
     * Update progress bar.
     *
     * @param isLoading Toggles progress bar on/ off.
     */
    public void triggerProgressBar(final boolean isLoading) {
        mActivity.setSupportProgressBarIndeterminateVisibility(isLoading);
    }

    /**
     * Update action button text and {@link View.OnClickListener}.
     *
     * @param buttonText      Text for the button ({@link String}).
     * @param onClickListener {@link View.OnClickListener} for the button.
     */
    public void updateButton(final String buttonText, final View.OnClickListener onClickListener) {
        mButton.setVisibility(View.VISIBLE);
        mButton.setText(buttonText);
        // Any earlier content description is cleared here, so call setButtonContentDescription
        // after updateButton.
        mButton.setContentDescription(null);
        mButton.setOnClickListener(onClickListener);
    }

    /**
     * Sets the content description of the button.
     */
    public void setButtonContentDescription(final CharSequence contentDescription) {
        mButton.setContentDescription(contentDescription);
    }

    /**
     * Hides the navigation {@link Button} and deletes its {@link View.OnClickListener}.
     */
    public void hideButton() {
        // The listener is dropped as well. updateButton must be called again to restore both text
        // and listener.
        mButton.setOnClickListener(null);
        mButton.setVisibility(View.GONE);
    }

    /**
     * Set enabled/disabled.
     *
     * @param enabled Sets whether the button is enabled.
     */
    public void setButtonEnabled(final boolean enabled) {
        mButton.setEnabled(enabled);
    }

    /**
     * Hides the divider below the action bar.
     */
    public void hideDivider() {
        mDivider.setVisibility(View.GONE);
    }

    public void showDivider() {
        mDivider.setVisibility(View.VISIBLE);
    }
}
