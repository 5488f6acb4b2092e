/*
 * Robolectric tests of the single-ticket screen and its header parts. Most tests sync tickets from
 * a local stub server and open them through the ticket manager's ShowTicket, building the activity
 * from the intent it started. They then read the header slots, the WebView pages, the page
 * indicator and the clock. Other tests build header compilations, header views, animation views
 * and templates straight from JSON, and one checks the distances beacon listeners hear.
 * Time-dependent cases move the app's clock by saving a server time offset, which tearDown sets
 * back to 0. waitFor, which TicketListTest also uses, sleeps and idles the main looper so that
 * posts from timer threads reach the views.
 */
package de.bravito.awt17;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mobileshop.ticketmanager.ticket.TicketHeaderCompilationMerger;
import de.rendavia.mobileshop.ticketmanager.ticket.TicketHeaderView;
import de.rendavia.mobileshop.ticketmanager.ticket.TicketPager;
import de.rendavia.mobileshop.ticketmanager.view.clock.TickeosTicketClock;
import de.rendavia.mobileshop.ticketmanager.view.ticket.LinearAnimationView;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.model.ticket.TicketMeta;
import de.rendavia.mticket.model.ticket.TicketTemplate;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import ticketserver.TicketServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketScreenTest {

    private TicketServer server;
    private App app;
    /**
     * The Robolectric application, used for library calls, resources and the time offset.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        app = App.start();
        server = App.startTicketServer(System.getProperty("stub.data"));
    }

    @After
    public void tearDown() {
        server.stop();
        ServiceUtils.saveServerTimeOffset(context, 0); // the offset is cached statically
    }

    /**
     * Returns the meta of the library's first listed ticket; the tests that use it have synced
     * just that one.
     */
    private TicketMeta sync(String id, String code) throws Exception {
        app.ticketManager.SyncTickets(id, code, "localhost");
        App.runStartedServices();
        return TickeosLibrary.getTickets(context).get(0).getMetaObject();
    }

    private TickeosTicketActivity show(String id, String code) throws Exception {
        // Robolectric records the started activity instead of launching it, so the test takes the
        // intent off the queue and builds the activity itself.
        app.ticketManager.ShowTicket(id, code, "localhost");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(TickeosTicketActivity.class, intent).setup().get();
    }

    /** Moves the app's (server-corrected) clock to the given instant. */
    private void setNow(long timestamp) {
        // The offset is the target minus the device time, so a target 5000 ms ahead of now saves
        // +5000 and the app reads its clock 5 s later.
        ServiceUtils.saveServerTimeOffset(context, timestamp - System.currentTimeMillis());
    }

    private static View area(TickeosTicketActivity activity, int id) {
        // A header slot is a container; its first child is the content, and an empty slot gives
        // null.
        ViewGroup area = (ViewGroup) activity.findViewById(id);
        return area.getChildCount() == 0 ? null : area.getChildAt(0);
    }

    private static String text(TickeosTicketActivity activity, int id) {
        return ((TextView) area(activity, id)).getText().toString();
    }

    private static String page(TickeosTicketActivity activity, int index) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.tickeos_ticket_view_pager);
        // The page's content is the data last passed to that WebView's loadDataWithBaseURL.
        return shadowOf((WebView) pager.getChildAt(index)).getLastLoadDataWithBaseURL().data;
    }

    private static int pageCount(TickeosTicketActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.tickeos_ticket_view_pager)).getChildCount();
    }

    private static int background(TickeosTicketActivity activity) {
        // Works only for a plain colour background; the expired ticket's gradient is checked
        // separately.
        return ((ColorDrawable) area(activity, R.id.tickeos_ticket_header_background).getBackground()).getColor();
    }

    /**
     * Native graphics mode draws real pixels, which getPixel reads below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void validTicketOpensScreenWithHeaderAndPages() throws Exception {
        sync("100001", "K7Q2-1001");
        TickeosTicketActivity activity = show("100001", "K7Q2-1001");

        assertEquals("Tagesticket", text(activity, R.id.tickeos_ticket_header_top));
        assertEquals("Erwachsener, Zone A", text(activity, R.id.tickeos_ticket_header_buttom));
        assertEquals(Color.parseColor("#2E7D32"), background(activity)); // valid replaces global
        assertTrue(area(activity, R.id.tickeos_ticket_header_left) instanceof ImageView);
        // Both template pages are shown for a valid ticket.
        assertEquals(2, pageCount(activity));
        String first = page(activity, 0);
        // The first page gets its CSS, the valid state's colour and the image embedded as base64
        // data.
        assertTrue(first, first.contains("<style>body{font-family:sans-serif;"));
        assertTrue(first, first.contains(".state{color:#2E7D32}</style>"));
        assertTrue(first, first.contains("base64,iVBORw0KGgoAAAANSUhEUgAAABMAAAAT"));
        String pages = first + page(activity, 1);
        // No placeholder in braces is left in either page.
        assertFalse(pages, pages.contains("{css}") || pages.contains("{aztec_barcode}"));

        // The indicator fills the current page's circle in the header colour and outlines the other.
        View indicator = activity.findViewById(R.id.tickeos_ticket_page_indicator);
        // Drawn at its laid-out size so the coordinates below match it.
        Bitmap dots = draw(indicator, indicator.getWidth(), indicator.getHeight());
        // A 4 dp radius in pixels, the density converting dp.
        float radius = 4 * context.getResources().getDisplayMetrics().density;
        // The test places two circles of radius r one radius apart, centred in the width: with r =
        // 4 and width 100, the first centre is at (100 − 20) / 2 + 4 = 44 and the second 3r
        // further at 56.
        int x = (int) ((indicator.getWidth() - 5 * radius) / 2 + radius);
        assertEquals(Color.parseColor("#2E7D32"), dots.getPixel(x, indicator.getHeight() / 2));
        assertEquals(Color.TRANSPARENT, dots.getPixel(x + (int) (3 * radius), indicator.getHeight() / 2));

        // The clock draws its marks dark on its white face.
        Bitmap clock = draw(area(activity, R.id.tickeos_ticket_header_right), 100, 100);
        // Two pixels below the top centre lies the white face.
        assertEquals(Color.WHITE, clock.getPixel(50, 2));
        assertTrue(Color.red(clock.getPixel(50, 7)) < 0x80); // the 12 o'clock mark
    }

    private static Bitmap draw(View view, int width, int height) {
        // Layout gives the view bounds before it is drawn.
        view.layout(0, 0, width, height);
        // ARGB_8888 keeps alpha, so an undrawn pixel reads as TRANSPARENT.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void futureAndExpiredTicketsShowTheirStateCompilation() throws Exception {
        sync("100002", "K7Q2-1002");
        TickeosTicketActivity future = show("100002", "K7Q2-1002");
        assertEquals("Monatskarte", text(future, R.id.tickeos_ticket_header_top));
        assertEquals("Noch nicht gueltig", text(future, R.id.tickeos_ticket_header_buttom));
        // The future state's own grey background.
        assertEquals(Color.parseColor("#757575"), background(future));
        assertNull(area(future, R.id.tickeos_ticket_header_right)); // no right slot: no clock
        // A future ticket has one page, so the indicator is hidden.
        assertEquals(1, pageCount(future));
        assertTrue(page(future, 0).contains(".aztec{opacity:0.4}</style>"));
        assertEquals(View.GONE, future.findViewById(R.id.tickeos_ticket_page_indicator).getVisibility());

        // A second ticket is synced into the same store before it is opened.
        sync("100003", "K7Q2-1003");
        TickeosTicketActivity expired = show("100003", "K7Q2-1003");
        assertEquals("Einzelfahrt", text(expired, R.id.tickeos_ticket_header_top));
        assertEquals("Abgelaufen", text(expired, R.id.tickeos_ticket_header_buttom));
        // The expired state uses a gradient background, not a plain colour.
        assertTrue(area(expired, R.id.tickeos_ticket_header_background).getBackground() instanceof GradientDrawable);
        assertTrue(area(expired, R.id.tickeos_ticket_header_right) instanceof TickeosTicketClock);
        assertTrue(page(expired, 0).contains(".aztec{opacity:0.2}</style>"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the template is still shown
    }

    @Test
    public void unknownTicketIsLoggedAndOpensNothing() throws Exception {
        sync("100001", "K7Q2-1001");
        app.ticketManager.ShowTicket("999999", "K7Q2-1001", "localhost"); // throws nothing into the bridge
        // No activity was started for the unknown id.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The failure is logged under the TicketManagerAndroid tag.
        assertEquals("TicketNotFoundException in ShowTicket: Ticket with id 999999 does not exist or has no template",
                ShadowLog.getLogsForTag("TicketManagerAndroid").get(0).msg);
    }

    @Test
    public void theTicketPagerShowsItsPagesAgainWhenReattachedAndConfigured() throws Exception {
        TicketMeta meta = sync("100001", "K7Q2-1001");
        TickeosTicketActivity activity = show("100001", "K7Q2-1001");
        TicketPager pager = (TicketPager) activity.findViewById(R.id.tickeos_ticket_pager);
        ViewGroup parent = (ViewGroup) pager.getParent();
        // Detaching and re-attaching the pager before configuring it again is the case under test.
        parent.removeView(pager);
        parent.addView(pager);
        pager.configure(activity, meta, TickeosLibrary.getTickets(context).get(0).getTemplateObject());
        // Runs what configure posted, after which both pages are back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pageCount(activity));
    }

    @Test
    public void headerViewsTakeACountdownWithoutSchemataAndAnImageThatIsNoBitmap() throws Exception {
        TicketMeta meta = new TicketMeta();
        long now = System.currentTimeMillis();
        // Valid from an hour ago to an hour ahead: 3600000 ms either side of now.
        meta.setPurchaseDatetime(now - 3600000);
        meta.setValidityBegin(now - 3600000);
        meta.setValidityEnd(now + 3600000);
        // Gson reads leniently, so the unquoted names and single quotes are accepted; the
        // countdown slot has no schemata besides its default.
        TicketTemplate template = GsonUtils.getGson().fromJson("{content:{images:{},header:{global:{top:{"
                + "type:'countdown_security_method',schemata_default:'noch %m% min',alignment:'left'}}}}}", TicketTemplate.class);
        app.activity.setContentView(new TicketHeaderView(app.activity, meta, template)); // attached: the count shows
        // Slightly less than 60 minutes remain when the view is shown, so %m% reads 59.
        assertEquals("noch 59 min", ((TextView) ((ViewGroup) app.activity.findViewById(R.id.tickeos_ticket_header_top)).getChildAt(0)).getText().toString());

        LinearAnimationView animation = new LinearAnimationView(context);
        GradientDrawable shape = new GradientDrawable();
        // A 40 × 10 shape, four times as wide as it is high.
        shape.setSize(40, 10);
        animation.setAnimationAndDrawable(GsonUtils.getGson().fromJson("{speed:100,mode:'repeat',direction:'horizontal'}",
                TicketHeaderAnimationParamsLinear.class), shape);
        // A 300 × 50 view, whose height sets the image's scale.
        animation.layout(0, 0, 300, 50);
        animation.getViewAnimation(); // scales the image to the view's height
        // Scaled to the view's 50 px height, the 40 × 10 shape becomes 40 × 50 / 10 = 200 px wide
        // and is drawn into a bitmap.
        assertEquals(200, ((BitmapDrawable) animation.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void timerReconfiguresHeaderAndPagesWhenTicketBecomesValid() throws Exception {
        TicketMeta meta = sync("100002", "K7Q2-1002");
        // One second before the ticket becomes valid, so it opens in the future state.
        setNow(meta.getValidityBegin() - 1000);
        TickeosTicketActivity activity = show("100002", "K7Q2-1002");
        assertEquals("Noch nicht gueltig", text(activity, R.id.tickeos_ticket_header_buttom));

        waitFor(() -> area(activity, R.id.tickeos_ticket_header_right) != null); // the timer fires 1.5 s later
        // After the timer, the header shows the valid state's text, colour and clock, and the page
        // its valid colour.
        assertEquals("Juni 2098, Zone A+B", text(activity, R.id.tickeos_ticket_header_buttom));
        assertEquals(Color.parseColor("#2E7D32"), background(activity));
        assertTrue(area(activity, R.id.tickeos_ticket_header_right) instanceof TickeosTicketClock);
        assertTrue(page(activity, 0).contains(".state{color:#2E7D32}</style>"));
        assertFalse(activity.isFinishing());
    }

    /** Lets a screen's timer thread run and delivers what it posts to the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds without failing; the caller's assertions then report what did
        // not happen.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void expiredTemplateClosesScreen() throws Exception {
        TicketMeta meta = sync("100001", "K7Q2-1001");
        // One second before the template's effective expiry.
        setNow(meta.getEffectiveTemplateExpiredTime() - 1000);
        TickeosTicketActivity open = show("100001", "K7Q2-1001");
        waitFor(open::isFinishing); // by the timer, at the template's end
        assertTrue(open.isFinishing());

        // Opened after the end: the dialog on resume, whose button closes the screen.
        TickeosTicketActivity activity = show("100001", "K7Q2-1001");

        // The dialog raised on resume for the expired template.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.ticket_expired), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, which finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mergeInheritsOnlyMarkedSlotsAndFallsBackToGeneratedHeader() throws Exception {
        Gson gson = GsonUtils.getGson();
        TicketMeta meta = new TicketMeta();
        meta.setTitle("Titel");
        meta.setDescription("Beschreibung");
        long now = System.currentTimeMillis();
        meta.setPurchaseDatetime(now - 3600000);
        meta.setValidityBegin(now - 3600000);
        // Valid from an hour ago to an hour ahead, so the valid compilation is active.
        meta.setValidityEnd(now + 3600000);

        // The global compilation fills three slots; the valid one inherits top, replaces bottom
        // and leaves right out.
        TicketTemplate template = gson.fromJson("{content:{images:{},header:{"
                + "global:{top:{type:'text',text:'G'},bottom:{type:'text',text:'GB'},right:{type:'analog_clock',color:'#FFFFFF'}},"
                + "valid:{top:{type:'inherit'},bottom:{type:'text',text:'V'}}}}}", TicketTemplate.class);
        TicketHeaderCompilation valid = new TicketHeaderCompilationMerger(context, meta, template).getActiveComilation();
        assertEquals("G", ((TicketHeaderContentText) valid.getTop()).getText()); // inherit keeps global
        assertEquals("V", ((TicketHeaderContentText) valid.getBottom()).getText()); // content replaces
        assertNull(valid.getRight()); // a missing slot replaces too

        // Without a header: the generated one, whose warn and future states change only the clock.
        TicketTemplate noHeader = gson.fromJson("{content:{images:{}}}", TicketTemplate.class);
        meta.setPurchaseDatetime(now); // warn
        // With no header in the template, the merger builds one from the meta's title and
        // description.
        TicketHeaderCompilation warn = new TicketHeaderCompilationMerger(context, meta, noHeader).getActiveComilation();
        assertEquals("Titel", ((TicketHeaderContentText) warn.getTop()).getText());
        assertEquals("Beschreibung", ((TicketHeaderContentText) warn.getBottom()).getText());
        assertEquals("#FF0000", ((TicketHeaderContentAnalogClock) warn.getRight()).getColor());
        meta.setValidityBegin(now + 3600000); // future
        // Validity now begins an hour ahead, so the future state applies.
        TicketHeaderCompilation future = new TicketHeaderCompilationMerger(context, meta, noHeader).getActiveComilation();
        assertEquals("Titel", ((TicketHeaderContentText) future.getTop()).getText());
        assertEquals("#FF1565C0", ((TicketHeaderContentColor) future.getBackground()).getColor()); // theme
        assertNull(future.getRight());
    }

    @Test
    public void aTicketWhoseTemplateHasNoImagesOpensWithItsPages() throws Exception {
        server.stop();
        // The restarted server removes the images member from the first ticket's template content.
        server = App.startTicketServer(json -> {
            JsonObject data = GsonUtils.getGson().fromJson(json, JsonObject.class);
            data.getAsJsonArray("tickets").get(0).getAsJsonObject().getAsJsonObject("template").getAsJsonObject("content").remove("images");
            return data.toString();
        });

        sync("100001", "K7Q2-1001");
        // The screen still opens with both pages.
        assertEquals(2, pageCount(show("100001", "K7Q2-1001")));
    }

    @Test
    public void anAnimatedImageWithoutAnimationParametersDescribesItself() {
        TicketTemplate template = GsonUtils.getGson().fromJson(
                "{content:{header:{global:{left:{type:'animated_image',key:'logo'}}}}}", TicketTemplate.class);
        // An animated image without animation parameters describes itself by type and key.
        assertEquals("type: animated_image key: logo", template.getContent().getHeader().getGlobalCompilation().getLeft().toString());
    }

    @Test
    public void beaconInspectionStartsOnceBluetoothIsOnAndReportsTheBeaconsDistance() {
        // Grants the two Bluetooth permissions in the app's package info, so the inspection's
        // permission checks pass.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> heard = new ArrayList<>();
        BeaconTicketInspectionListener first = beaconListener(heard), second = beaconListener(heard);
        BeaconTicketInspection inspection = BeaconTicketInspection.getInstance();
        try {
            // The first listener is added while Bluetooth is off and the second once it is on.
            shadowOf(adapter).setEnabled(false);
            inspection.addTicketInspectionListener(context, first);
            shadowOf(adapter).setEnabled(true);
            inspection.addTicketInspectionListener(context, second);

            // an iBeacon record: power -59 dBm at 1 m, heard at -74 dBm: 10^(15/20) = 5.62 m
            byte[] record = new byte[27];
            System.arraycopy(new byte[] {26, (byte) 0xFF, 0x4C, 0, 2, 21}, 0, record, 0, 6);
            record[26] = -59;
            // The scan result carries the record, a signal of −74 dBm and timestamp 0.
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -74, 0);
            // Hands the result to every callback registered with the shadow scanner.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } finally {
            // The inspection is a singleton, so both listeners are removed even if the test fails.
            inspection.removeTicketInspectionListener(first);
            inspection.removeTicketInspectionListener(second);
        }
        // Each listener reports the same distance once, and neither hears finished.
        assertEquals("[5.62, 5.62]", heard.toString());
    }

    private static BeaconTicketInspectionListener beaconListener(final List<String> heard) {
        return new BeaconTicketInspectionListener() {
            // Distances are recorded with two decimals, so 5.623… reads 5.62.
            public void onTicketInspectionInProgress(BeaconScanResult beacon) { heard.add(String.format("%.2f", beacon.getDistance())); }
            public void onTicketInspectionFinished() { heard.add("finished"); }
        };
    }
}
