/*
 * Shows one stored ticket full-screen in portrait. showTicket looks the ticket up by host, id and
 * active backend key, then starts this activity with a TicketReference extra; onCreate loads the
 * same ticket again, parses its JSON template and hands meta and template to the header and pager
 * views. Depending on the active backend, onCreate may verify the ticket signature, and each
 * onResume may force full screen brightness and push the aztec content over NFC; onPause undoes
 * both under the same conditions. A Timer fires just after each period boundary to refresh the
 * views on the UI thread and reschedules itself until the template expires, and onDestroy cancels
 * it.
 */
package de.rendavia.mobileshop.ticketmanager.ticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mobileshop.ticketmanager.CustomErrorDialog;
import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.helper.EosViewUtils;
import de.rendavia.mobileshop.ticketmanager.helper.SignatureVerifier;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.NfcHelper;
import de.rendavia.mticket.common.SharedPrefs;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketReference;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TickeosTicketActivity extends ActionBarActivity {

    // Logging tag
    private static final String TAG = TickeosTicketActivity.class.getSimpleName();

    /**
     * Written as the type of the pushed NDEF record, so a receiving device can match the ticket by
     * this MIME string.
     */
    private static final String NFC_MIME_TYPE = "data/de.eos.uptrade.mobile_ticket";

    /**
     * Intent extra key: showTicket stores a TicketReference under it, and getTicketIdentFromExtras
     * reads it back with getParcelable as a TicketIdentification.
     */
    public static final String TICKET_REFERENCE = "ticket_reference";

    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
            Locale.GERMANY);

    private TicketHeaderView mHeader;
    private TicketPager mPager;
    private ImageView mNFCLogo;
    private Timer mTimer;

    private Ticket mTicket;
    /**
     * Read from the intent extras at the start of onCreate and used to look the ticket up in the
     * database.
     */
    private TicketIdentification mTicketIdendtification;
    private TicketTemplate mTemplate;
    private TicketMeta mMeta;
    /**
     * Set only when setupNfcControl obtains an adapter; tearDownNfcControl skips the disable call
     * while it is still null.
     */
    private NfcAdapter mNfcAdapter;

    /**
     * Throws before anything starts when the ticket is missing or has no template, so the activity
     * is only launched for a ticket that had a template at call time.
     */
    public static void showTicket(Context context, TicketIdentification ticketIdent) throws TicketNotFoundException {
        TicketPeer peer = new TicketPeer(context, DatabaseProvider.getInstance(context));
        Ticket ticket = peer.getTicketById(ticketIdent.getHost(), ticketIdent.getTicketId(), BackendManager.getActiveBackend().getKey());
        if (ticket == null || !ticket.hasTemplate()) {
            throw new TicketNotFoundException(ticketIdent.getTicketId());
        }

        Intent intent = new Intent(context, TickeosTicketActivity.class);
        // Required because the given context may not be an Activity, and starting an activity from
        // a non-Activity context needs a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Prepare ticket reference.
        TicketReference tickRef = new TicketReference(ticketIdent);
        intent.putExtra(TICKET_REFERENCE, tickRef);

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        TickeosLibrary.init(this);

        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // from the layout pick it up.
        setTheme(EosViewUtils.getActiveThemeId(this));
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.tickeos_ticket_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && actionBar.isShowing()) actionBar.hide();

        mTicketIdendtification = getTicketIdentFromExtras();

        // --- Get meta information
        TicketPeer ticketPeer = new TicketPeer(getApplicationContext(), DatabaseProvider.getInstance(getApplicationContext()));
        // The ticket is read again from the database instead of being taken from the intent,
        // because the extra only carries its identification.
        mTicket = ticketPeer.getTicketById(mTicketIdendtification.getHost(), mTicketIdendtification.getTicketId(), BackendManager.getActiveBackend().getKey());
        if (mTicket == null) {
            LogCat.e(TAG, "TicketIdent " + mTicketIdendtification.toString() + " not found");
            // Calling finish inside onCreate makes Android skip onStart and onResume, so onResume
            // never sees the null mMeta left behind by this early return.
            finish();
            return;
        }

        mMeta = mTicket.getMetaObject();

        mTemplate = GsonUtils.getGson().fromJson(mTicket.getTemplate(), TicketTemplate.class);

        // Search tickeos version date
        long tickeosVersionDate = SharedPrefs.readLong(this,
                MobileShopPrefKey.TICKEOS_VERSION_DATE,
                0L);

        // --- Verify ticket signature
        if ((BackendManager.getActiveBackend().shouldVerifyTicketSignature()) && mTicket.getMeta() != null && mTicket.getTemplate() != null) {
            // Only tickets purchased after the tickeos version date are verified
            if (mMeta.getPurchaseDatetime() > tickeosVersionDate) {
                // Runs only when the backend asks for verification, the raw meta and template are
                // present, and the purchase time is later than the stored version date. If no date
                // was stored, the default 0 lets every positive purchase time through.
                checkSignature();
            }
        }

        mHeader = (TicketHeaderView) findViewById(R.id.tickeos_ticket_header);
        mPager = (TicketPager) findViewById(R.id.tickeos_ticket_pager);

        // Must happen before configure so that the header and pager see the adjusted template;
        // setting the BELOW rule's anchor to 0 removes it, so the pager is no longer placed under
        // the header.
        if("ipsi".equals(mTemplate.getContent().getType())) {
            mTemplate.getContent().ipsiHeaderHack();
            ((RelativeLayout.LayoutParams)mPager.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
        }

        // Apply configuration to header and pager
        mHeader.configure(mMeta, mTemplate);
        mPager.configure(this, mMeta, mTemplate);

        // Started after both views are configured, because the timer callback refreshes these same
        // views.
        initTimer();

        // Looked up here so that setupNfcControl, which runs from onResume after onCreate, can
        // show or hide it.
        mNFCLogo = (ImageView) findViewById(R.id.tickeos_ticket_nfc_logo);
    }

    /**
     * When verification fails, it shows a dialog that cannot be cancelled and whose only button
     * closes the activity. At the same time it asks for a fresh template download for this ticket.
     */
    private void checkSignature() {
        SignatureVerifier verifier = new SignatureVerifier(getApplicationContext());
        if (!verifier.verifyTicketSignature(mTicket, mMeta, mTemplate)) {
            AlertDialog.Builder dialogBuilder = CustomErrorDialog.build(this, R.string.error_ticket_signature_invalid);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TickeosTicketActivity.this.finish();
                }
            });
            dialogBuilder.create().show();

            // Try to load ticket template again
            ArrayList<TicketIdentification> ids = new ArrayList<TicketIdentification>(1);
            // The meta object is passed in as the TicketIdentification, so the download is keyed
            // by this ticket's host and id.
            ids.add(mMeta);
            TickeosLibrary.downloadTicketTemplates(this, ids);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();

        // Check if ticket has expired
        if (mMeta.isTemplateExpired(this)) {
            // The positive button finishes the activity; the check runs on every resume, so a
            // ticket that expires while the app is in the background is caught on return.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ticket_expired)
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    TickeosTicketActivity.this.finish();
                }
            });
            builder.create().show();
        }

        // Check if ticket control is activated and NFC is possible
        Backend backend = BackendManager.getActiveBackend();
        // Brightness and NFC are set on every resume and undone in onPause behind the same backend
        // feature checks, so the two calls stay paired.
        if (backend.hasFeatureTicketControlBrightness()) {
            setScreenBrightnessToMaximum();
        }

        if (backend.hasFeatureTicketControlNfc() && hasNfcPermission()) {
            setupNfcControl();
        }
    }

    private TicketIdentification getTicketIdentFromExtras() {

        Bundle extras = getIntent().getExtras();

        // A missing key is treated as a programming error and fails immediately, instead of
        // leaving the activity with no ticket to show.
        if(!extras.containsKey(TICKET_REFERENCE)) {
            throw new RuntimeException("No ticket_id found. You have to provide this argument here.");
        }

        return extras.getParcelable(TICKET_REFERENCE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being shown at all.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle item selection
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home (up) button behaves exactly like the back button.
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private boolean hasNfcPermission() {
        PackageManager pm = getPackageManager();
        // Asks the PackageManager whether this app's own package holds the NFC permission, rather
        // than checking at runtime through the activity.
        int status = pm.checkPermission(android.Manifest.permission.NFC,
                getPackageName());
        if (status == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void setScreenBrightnessToMaximum() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Only this window's attributes change, so the full brightness ends when the window goes
        // away or when restoreScreenBrightnessToUserDefault resets it.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layout);
    }

    private void restoreScreenBrightnessToUserDefault() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the user's system setting.
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layout);
    }

    /**
     * If NFC control is possible but no adapter is returned, the logo keeps whatever visibility it
     * had; it is hidden only when control is not possible.
     */
    private void setupNfcControl() {
        if (isNfcControlPossible()) {
            mNfcAdapter = NfcHelper.getNfcAdapter(this);
            if (mNfcAdapter != null) {
                mNfcAdapter.enableForegroundNdefPush(this, getTicketAsNefMessage());
                mNFCLogo.setVisibility(View.VISIBLE);
            }
        } else {
            mNFCLogo.setVisibility(View.GONE);
        }
    }

    private void tearDownNfcControl() {
        // The foreground NDEF push API needs API level 10, and a null adapter means setup never
        // registered a push that would need disabling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && mNfcAdapter != null) {
            mNfcAdapter.disableForegroundNdefPush(this);
            mNFCLogo.setVisibility(View.GONE);
        }
    }

    private boolean isNfcControlPossible() {
        // Without aztec content there is nothing to push. On Ice Cream Sandwich and later Android
        // Beam must also be enabled, while older versions only need NFC to be on.
        if (mTicket == null || !mTicket.hasAztecContent()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return NfcHelper.isAndroidBeamEnabled(this);
        }
        return NfcHelper.isNfcEnabled(this);
    }


    @SuppressLint("NewApi")
    private NdefMessage getTicketAsNefMessage() {
        byte[] id;
        byte[] payload;

        // Falls back to id "1" with payload "none" so that a valid message can still be built;
        // getBytes uses the platform default charset.
        if (mTicket == null || !mTicket.hasAztecContent() || mTicket.getPurchaseId() == null) {
            id = "1".getBytes();
            payload = "none".getBytes();
        } else {
            id = mTicket.getPurchaseId().getBytes();
            payload = mTicket.getAztecContent().getBytes();
        }

        // A single MIME-media record: its type is the MIME string, its id is the purchase id and
        // its payload is the aztec content.
        NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
                NFC_MIME_TYPE.getBytes(),
                id,
                payload);

        return new NdefMessage(new NdefRecord[]{record});
    }

    protected void initTimer() {
        // If the template has already expired, no timer is scheduled and mTimer keeps its previous
        // value.
        if (!mMeta.isTemplateExpired(this)) {
            // Timer for next validstart
            int warntime = mTemplate.getContent().getHeader().getWarnTime();
            // The 500 ms offset makes the timer fire just after the boundary, so the state checks
            // already see the new period; for example, a period beginning at 10:00:00.000 fires at
            // 10:00:00.500.
            long timestamp = mMeta.getNextPeriodBegin(this, warntime, true) + 500;

            Date changeDate = new Date(timestamp);
            // the timer of the last period has run its task: its thread ends here
            if (mTimer != null) {
                // Each Timer owns its own thread, so the old one is cancelled before a new one
                // replaces it on every reschedule.
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Reload header and content, when next validstart occurred
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMeta.isTemplateExpired(TickeosTicketActivity.this)) {
                                mTimer.cancel();
                                finish();
                            } else {
                                mHeader.inflateAreaViews();
                                mPager.configure(TickeosTicketActivity.this, mMeta, mTemplate);

                                // Rescheduling from inside the callback chains the timers, one for
                                // each period boundary, until the template expires.
                                initTimer();
                            }
                        }
                    });
                }
            }, changeDate);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        Backend backend = BackendManager.getActiveBackend();

        // tear down nfc if control is possible!
        if (backend.hasFeatureTicketControlNfc() && hasNfcPermission()) {
            // Mirrors the conditions used in onResume, and runs before super.onPause.
            tearDownNfcControl();
        }

        // reset brightness if brightness control is possible!
        if (backend.hasFeatureTicketControlBrightness()) {
            restoreScreenBrightnessToUserDefault();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            // Stops a pending callback from touching views or calling finish after the activity is
            // destroyed; mTimer is null if onCreate returned early or no timer was ever scheduled.
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Exception to indicate that an specified ticket could not found.
     */
    public static class TicketNotFoundException extends Exception {

        private static final long serialVersionUID = 6103082174975999362L;

        TicketNotFoundException(String ticketId) {
            super("Ticket with id " + ticketId + " does not exist or has no template");
        }
    }
}
