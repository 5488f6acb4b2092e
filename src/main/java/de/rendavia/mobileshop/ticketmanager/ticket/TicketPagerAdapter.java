package de.rendavia.mobileshop.ticketmanager.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.beacon.BeaconColorMapper;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;

/**
 * The TicketPagerAdapter is responsible for generating {@link WebView}s which
 * represent the TemplatePages of the TicketTemplate.
 */
public class TicketPagerAdapter extends PagerAdapter implements
        BeaconTicketInspectionListener {
    private static final String TAG = TicketPagerAdapter.class.getSimpleName();

    /**
     * Every "%f" marker is replaced as plain text with the logo width string in getCssStyle, not
     * formatted, so "%fpx" with width "120" becomes "120px". At the 50% keyframe the image sits at
     * the right edge: left 100% pulled back by its own width.
     */
    private static final String IPSI_CSS = "img.ipsi_animation { "
            + "width: %fpx; " + "position: relative; "
            + "-webkit-animation-name: animation; " + "animation-name: animation; "
            + "-webkit-animation-iteration-count: infinite; "
            + "animation-iteration-count: infinite; "
            + "-webkit-animation-duration: 4s; " + "animation-duration: 4s; }"
            + " @-webkit-keyframes animation { "
            + "0% {left: 0px; top: 0px;} "
            + "50% {left: 100%; top: 0px; margin-left:-%fpx;} "
            + "100% {left: 0px; top: 0px;} } @keyframes animation { "
            + "0% {left: 0px; top: 0px;} "
            + "50% {left: 100%; top: 0px; margin-left:-%fpx;} "
            + "100% {left: 0px; top: 0px;} }";

    private Activity mActivity;
    private TicketMeta mMeta;
    private TicketTemplate mTemplate;

    /**
     * WebViews that are currently instantiated, keyed by pager position. Entries are added in
     * instantiateItem and removed in destroyItem, so notifyDataSetChanged only reloads live pages.
     */
    private final SparseArray<WebView> mViews = new SparseArray<WebView>(3);

    private BeaconScanResult mBeaconScanResult = null;

    /**
     * CSS is built once and shared by every page. Null means it is rebuilt on the next
     * getPageContent; notifyDataSetChanged clears it whenever the beacon state changes.
     */
    private String mCachedCss = null;

    /**
     * Constructs a new TicketPagerAdapter.
     *
     * @param activity
     *            The Activity
     * @param meta
     *            The TicketMeta
     * @param template
     *            The TicketTemplate
     */
    public TicketPagerAdapter(Activity activity, TicketMeta meta,
                              TicketTemplate template) {
        mActivity = activity;
        mMeta = meta;
        mTemplate = template;
    }

    /**
     * Initializes (and pre-loads) a new {@link WebView} for a specified page
     * number. <br />
     *
     * @param position
     *            The requested position
     *
     * @return A newly initialzed {@link WebView}
     */
    @SuppressLint("NewApi")
    private WebView createWebView(int position) {
        WebView ret = new WebView(mActivity.getApplicationContext());
        // setAlpha and setLayerType exist only from API 11, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ret.setAlpha(1.0f);
            ret.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // JavaScript is enabled only for "ipsi" templates; all other template types render with it
        // off.
        if ("ipsi".equals(mTemplate.getContent().getType())) {
            ret.getSettings().setJavaScriptEnabled(true);
        }
        ret.loadDataWithBaseURL("http://ignore",
                getPageContent(position), // data
                "text/html", // mimeType
                "utf-8", // encoding
                null // history
        );
        ret.setBackgroundColor(Color.TRANSPARENT);
        return ret;
    }

    /**
     * Updates a {@link WebView} for a specified page number.<br />
     *
     * @param view
     *            The {@link WebView} instance which should be updated
     * @param position
     *            The requested position
     */
    private void updateWebView(WebView view, int position) {
        view.loadDataWithBaseURL("http://ignore",
                getPageContent(position), // data
                "text/html", // mimeType
                "utf-8", // encoding
                null // history
        );
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Loads and preprocesses a specified HTML page.<br />
     *
     * @param position
     *            The requested position
     *
     * @return A <code>String</code> of the HTML page with replaces instructions
     */
    private String getPageContent(int position) {
        // position must be a valid index into the template pages. {css} and {SECURITY_CODE} are
        // always replaced. {aztec_barcode} is left as literal text when the template has no such
        // image.
        String content = mTemplate.getContent().getPages().get(position);
        // Apply style
        content = content.replace("{css}",
                getCssStyle(mActivity, mMeta, mTemplate));

        if (mTemplate.getContent().getImages() != null && mTemplate.getContent().getImages().containsKey("aztec_barcode")) {
            content = content.replace("{aztec_barcode}", mTemplate.getContent()
                    .getImages().get("aztec_barcode"));
        }

        if (mBeaconScanResult != null) {
            // Beacon was detected. Show security code.
            content = content.replace("{SECURITY_CODE}",
                    String.valueOf(mBeaconScanResult.getMinor()));
        } else {
            // There is no beacon. Remove security code from the ticket.
            content = content.replace("{SECURITY_CODE}", "");
        }

        return content;
    }

    /**
     * Generate the CSS style for the ticket template
     *
     * @param ctx
     *            Application Context
     * @param meta
     *            The TicketMeta
     * @param template
     *            The TicketTemplate
     * @return A string with CSS style information
     */
    private String getCssStyle(Context ctx,
                               TicketMeta meta,
                               TicketTemplate template) {
        // The result depends on the ticket state and the beacon result at build time, so it goes
        // stale unless mCachedCss is reset.
        if (mCachedCss == null) {
            StringBuilder sb = new StringBuilder();

            String type = template.getContent().getType();
            if ("ipsi".equals(type)) {
                String ipsiStyle = IPSI_CSS;
                ipsiStyle = ipsiStyle.replace("%f", template.getContent()
                        .getLogoWidth());
                sb.append(ipsiStyle);
            }
            // Blocks are appended in order ipsi, global, state, beacon, so at equal specificity
            // later rules override earlier ones. More than one state block may be appended.
            sb.append(template.getContent().getStyle("global"));
            if (meta.isFuture(ctx)) {
                sb.append("\n\n");
                sb.append(template.getContent().getStyle("future"));
            }
            if (meta.isValid(ctx)) {
                sb.append("\n\n");
                sb.append(template.getContent().getStyle("valid"));
            }
            if (meta.isExpired(ctx)) {
                sb.append("\n\n");
                sb.append(template.getContent().getStyle("invalid"));
            }

            // The beacon major picks the colour. An unmapped major (null) adds no beacon rules.
            if (mBeaconScanResult != null) {
                // If there is a valid scan result, personalize the ticket
                // design.
                final String s = BeaconColorMapper.getColorHex(mBeaconScanResult
                        .getMajor());
                if (s != null) {
                    sb.append("\n\n");
                    sb.append(".beacon { background-color: ");
                    sb.append(s);
                    sb.append("; }");
                    sb.append("\n\n");
                    sb.append(".beacon_text { color: ");
                    sb.append(s);
                    sb.append("; }");
                }

            }

            mCachedCss = sb.toString();
        }
        return mCachedCss;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WebView ret;
        if (position > mTemplate.getContent().getPages().size()) {
            LogCat.e(TAG, "instantiateItem postion " + position
                    + "does not exists.");
            ret = null;
        } else {
            ret = createWebView(position);
            container.addView(ret);
            mViews.put(position, ret);
        }

        return ret;
    }

    @Override
    public int getCount() {
        return mTemplate.getContent().getPages().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the WebView itself as the page key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped from mViews before the WebView is destroyed, so a later reload
        // never touches a destroyed view.
        container.removeView((WebView) object);
        mViews.remove(position);
        ((WebView) object).destroy();
    }

    /**
     * Clears the cache first so the reload below picks up new CSS. Live pages are reloaded in
     * place rather than recreated.
     */
    @Override
    public void notifyDataSetChanged() {
        // Recompute the CSS style and set the new style on the currently
        // instantiated webviews of this pager view.
        mCachedCss = null;
        for (int i = 0; i < mViews.size(); i++) {
            updateWebView(mViews.valueAt(i), mViews.keyAt(i));
        }

        super.notifyDataSetChanged();
    }

    @Override
    public void onTicketInspectionInProgress(final BeaconScanResult result) {
        // Apply the color and the security code of the beacon to the ticket.
        mBeaconScanResult = result;
        // Reloads the WebViews on the calling thread, so this must be called on the UI thread.
        notifyDataSetChanged();
    }

    @Override
    public void onTicketInspectionFinished() {
        // Posted to the UI thread because the reset reloads the WebViews.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reset beacon scan result and update the views.
                mBeaconScanResult = null;
                notifyDataSetChanged();
            }
        });
    }
}
