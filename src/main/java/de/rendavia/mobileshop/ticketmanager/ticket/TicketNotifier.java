package de.rendavia.mobileshop.ticketmanager.ticket;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import de.rendavia.mobileshop.ticketmanager.helper.EosViewUtils;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.beacon.BeaconColorMapper;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketReference;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.rendavia.mticket.peer.ticket.TicketPeer;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

/**
 * Process-wide singleton. It keeps only the application context, so it holds no reference to an
 * activity.
 */
public class TicketNotifier implements BeaconTicketInspectionListener {
    private static final String TAG = TicketNotifier.class.getSimpleName();

    private static TicketNotifier sInstance;
    private NotificationManagerCompat mNotificationManager;
    private Context mContext;
    private TicketMeta mLastTicketMeta;
    private TicketTemplate mLastTicketTemplate;
    private TicketPeer mTicketPeer;
    private BeaconScanResult mBeaconScanResult;


    private TicketNotifier(Context context) {

        mContext = context.getApplicationContext();

        mNotificationManager = NotificationManagerCompat.from(mContext);

        // Beacon inspection is only listened to when the backend has the feature and the device
        // runs Lollipop or later.
        if (BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BeaconTicketInspection.getInstance().addTicketInspectionListener(context, this);
        }

    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static TicketNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TicketNotifier(context);
        }
        return sInstance;
    }


    /**
     * Notifications are only sent for templates that contain an "aztec_barcode" image.
     */
    private boolean isAztecBarcodeImageAvailable(TicketTemplate template) {
        return template.getContent().getImages().containsKey("aztec_barcode");
    }

    private String getAztecBarcode(TicketTemplate template) {
        String result = "";

        if (isAztecBarcodeImageAvailable(template)) {
            result = template.getContent().getImages().get("aztec_barcode");
        }

        return result;
    }


    public void sendNotification(TicketMeta meta) {
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications() && meta != null) {
            // wir erstellen den TicketPeer
            if (mTicketPeer == null) {
                mTicketPeer = new TicketPeer(mContext.getApplicationContext(), DatabaseProvider.getInstance(mContext.getApplicationContext()));
            }
            // The template is loaded from the stored ticket; the peer is created once and reused.
            Ticket ticket = mTicketPeer.getTicketById(meta.getHost(), meta.getTicketId(), meta.getBackendKey());
            sendNotification(meta, ticket.getTemplateObject());
        }
    }


    public void sendNotification(TicketMeta meta, TicketTemplate template) {
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications() && meta != null && template != null
				&& isAztecBarcodeImageAvailable(template)) {
            mNotificationManager.notify(getNofitifationId(meta), getNotification(meta, template));
        }
    }

    /**
     * Re-sends the last built notification under the same id, which replaces it, but only while
     * that ticket is still valid.
     */
    private void updateLastNotification() {
        if (BackendManager.getActiveBackend().hasFeatureTicketNotifications() && mLastTicketMeta != null && mLastTicketTemplate != null) {
            if (mLastTicketMeta.isValid(mContext)) {
                mNotificationManager.notify(getNofitifationId(mLastTicketMeta), getNotification(mLastTicketMeta, mLastTicketTemplate));
            }
        }
    }


    private Notification getNotification(TicketMeta meta, TicketTemplate template) {

        // wir erstellen den Bitmap aus dem Template:
        Drawable aztecDrawable = EosViewUtils.convertBase64ToDrawable(mContext, getAztecBarcode(template));
        Bitmap aztecBitmap = GraphicUtils.convertDrawableToBitmap(aztecDrawable);

        if (mBeaconScanResult != null) {
            // wir versuchen eine Farbe abhaengig von der Major zu erhalten
            int newColor = BeaconColorMapper.getColor(mBeaconScanResult.getMajor());

            // 0 is treated as no colour mapped for this major, and the barcode stays black.
            if (newColor != 0) {
                // wir faerben die schwarzen Pixel um
                aztecBitmap = GraphicUtils.replaceColor(aztecBitmap, Color.BLACK, newColor);
            }
        }


        // Diese Id ist wichtig fuer das spaetere updaten der Notification!
        int notificationId = getNofitifationId(meta);

        // Creates an Intent for the Activity
        Intent ticketIntent = new Intent(mContext, TickeosTicketActivity.class);

        // damit wir das TickeosTicket dieser Intent zuordnen koennen, packen wir eine TicketRef als Extra:
        TicketReference ticketRef = new TicketReference(meta);
        ticketIntent.putExtra(TickeosTicketActivity.TICKET_REFERENCE, ticketRef);

        // erstellt einen PendingIntent
        PendingIntent ticketPendingIntent = PendingIntent.getActivity(mContext, notificationId, ticketIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        // ... und hier baut sich die Notification zusammen:

        // wir benutzen einen Aztec Barcode als grosses Bild:
        NotificationCompat.BigPictureStyle aztecPicture = new NotificationCompat.BigPictureStyle().bigPicture(aztecBitmap)
                .setBigContentTitle(meta.getTitle())
                .setSummaryText(meta.getValidDatetimeString());

        Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(meta.getTitle())
                .setContentText(meta.getValidDatetimeString())
                .setContentIntent(ticketPendingIntent)
                .setStyle(aztecPicture)
                .build();

        // wir speichern einige Infos in den Membervariablen:
        mLastTicketMeta = meta;
        mLastTicketTemplate = template;

        return notification;
    }


    /**
     * Id is a hash of the character codes in their order, starting from 305, so "AB" and "BA"
     * (or "100012" and "100021") get different ids. An empty id gives 305.
     */
    private int getNofitifationId(TicketMeta meta) {
        /*
         * Als notification Id nutzen wir einen Hash der Zeichen der TicketId (ab 305)
		 */

        int result = 305;
        String ticketId = meta.getTicketId();

        char[] chars = ticketId.toCharArray();
        for (char c : chars) {
            result = 31 * result + c;
        }

        LogCat.v(TAG, "getNofitifationId()" + result);

        return result;
    }


    @Override
    public void onTicketInspectionInProgress(BeaconScanResult result) {
        // wir speichern uns das Result, damit die Notification angepasst werden kann
        mBeaconScanResult = result;

        // jetzt koennte eine aktive Tickeos Notification aktualisiert werden
        updateLastNotification();
    }


    /**
     * The notification is not refreshed here, so a recoloured barcode stays until the next
     * notification is sent.
     */
    @Override
    public void onTicketInspectionFinished() {
        // jetzt koennen wir mBeaconScanResult zuruecksetzen.
        mBeaconScanResult = null;
    }
}
