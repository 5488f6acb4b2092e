/*
 * Drives the ticket manager library's public calls under Robolectric against a TicketServer on
 * this machine: ticket sync and download, backend credentials, the error dialog,
 * NavigationViewController, HttpRequestTask, BaseHttpResponse and ReflectionHelper. Before each
 * test, App.start clears the library's statics and starts MainActivity, and a server is started
 * with the stub data named by the stub.data property. One Listener is registered for both sync and
 * download events. It, the HttpRequestTask listener in run and the navigation click handler all
 * append to the shared heard list, so a test can assert the whole order of events as one string.
 */
package de.bravito.awt17;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.rendavia.mobileshop.ticketmanager.CustomErrorDialog;
import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketSyncEventListener;
import de.rendavia.mobileshop.ticketmanager.TicketManagerLibrary;
import de.rendavia.mobileshop.ticketmanager.view.NavigationViewController;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticketlist.TicketRequestBody;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.response.TicketListRequest;
import de.rendavia.ticketkauf.helper.ReflectionHelper;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.HttpTaskResult;
import de.tickeos.mobileshop.ticketmanager.moovel.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ticketserver.TicketServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by every callback in this class and read by the assertions through
     * its toString, e.g. "[sync finished, started 100002, ...]".
     */
    private final List<String> heard = new ArrayList<>();
    private final Listener listener = new Listener();
    private TicketServer server;
    private App app;

    @Before
    public void setUp() throws Exception {
        // Must run first: it nulls the database and log statics, so this test opens its own
        // database, and it gives the MainActivity that dialog() uses.
        app = App.start();
        server = App.startTicketServer(System.getProperty("stub.data"));
        // The casts pick the overload for each listener kind; Listener implements both interfaces,
        // so it is registered twice, once for sync and once for download events.
        TicketManagerLibrary.addLibraryEventListener((TickeosLibraryTicketSyncEventListener) listener);
        TicketManagerLibrary.addLibraryEventListener((TickeosLibraryTicketDownloadEventListener) listener);
    }

    @After
    public void tearDown() {
        // The registration goes through a static call, so it is removed again; otherwise a later
        // test's events would also land in this instance's list.
        TicketManagerLibrary.removeLibraryEventListener((TickeosLibraryTicketSyncEventListener) listener);
        TicketManagerLibrary.removeLibraryEventListener((TickeosLibraryTicketDownloadEventListener) listener);
        server.stop();
    }

    @Test
    public void theLibrarySyncsListsAndReportsTheTickets() {
        // Nothing has been synced yet in this test's fresh database.
        assertTrue(TickeosLibrary.isFirstTicketSync(context));
        // The call only starts services. runStartedServices runs them and idles the main looper,
        // so every event has reached heard before the asserts.
        assertTrue(TicketManagerLibrary.syncTickets(context, ticket("100002", "K7Q2-1002"), true));
        App.runStartedServices();

        // The sync finishes before the single download is reported, and the last entry comes from
        // onTicketDownloadFinished with a null ticket, which the listener writes as "null".
        assertEquals("[sync finished, started 100002, finished 100002, finished null]", heard.toString());
        assertEquals("Monatskarte", TicketManagerLibrary.getTickets(context).get(0).getTitle());
        assertEquals("100002", TickeosLibrary.getTickets(context).get(0).getPurchaseId());
        assertTrue(TickeosLibrary.hasSyncedTickets());
        assertFalse(TickeosLibrary.isFirstTicketSync(context));
        assertTrue(TickeosLibrary.getLastTicketSyncDate(context) > 0);
        assertEquals("Europe/Berlin", TickeosLibrary.getTimezone(context).getID());
        // A known backend key is accepted; MainApplicationTest shows that an unknown one returns
        // false.
        assertTrue(TickeosLibrary.setBackend(context, "moovel_live"));
    }

    @Test
    public void updatedCredentialsSignTheNextRequest() {
        // Name and key are saved so the finally block can restore them. App.startTicketServer
        // signs with the active backend's API key, so later servers depend on it.
        Backend backend = BackendManager.getActiveBackend();
        String appName = backend.getAppName();
        String apiKey = backend.getAPIKey();
        try {
            assertTrue(TicketManagerLibrary.updateBackendCredentials(context, "awt17", "another-key"));
            // This request is signed with "another-key", while this test's server was started with
            // the original key.
            assertTrue(TicketManagerLibrary.downloadTicketTemplates(context, ticket("100001", "K7Q2-1001")));
            App.runStartedServices();
        } finally {
            TickeosLibrary.updateBackend(context, backend.getKey(), appName, apiKey);
        }
        // the stand-in knows only the old key
        assertEquals("[started 100001, failed 100001 401 Invalid API signature, finished null]", heard.toString());
    }

    /**
     * dialog() reports "title: message [neutral|positive]". The network error gets only the OK
     * button on the neutral side and an empty positive one.
     */
    @Test
    public void theErrorDialogPicksItsTextsByStatusAndPrefersTheServers() {
        assertEquals("Verbindungsfehler: Der Server ist nicht erreichbar. Bitte versuchen Sie es später erneut. [OK|]",
                dialog(new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE)));
        // no server message: the local text stays
        assertEquals("Anmeldung fehlgeschlagen: Benutzername oder Passwort ist falsch. [OK|]",
                dialog(new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED)));

        // The status has a server message and an ErrorDialogInfo. The result shows that the dialog
        // info's message wins over "Server-Text", and that its two actions fill the neutral and
        // positive buttons in the order given.
        HttpResponseStatus status = new HttpResponseStatus(HttpResponseStatus.SYSTEM_MAINTENANCE);
        status.setServerMessage("Server-Text");
        status.setErrorDialog(GsonUtils.getGson().fromJson("{\"message\":\"Wartung bis 12 Uhr\",\"actions\":["
                + "{\"label\":\"Später\",\"type\":\"cancel\"},{\"label\":\"Erneut\",\"type\":\"cancel\"}]}", ErrorDialogInfo.class));
        assertEquals("Wartungsarbeiten: Wartung bis 12 Uhr [Später|Erneut]", dialog(status));
    }

    @Test
    public void theNavigationViewControllerDrivesTheHostsViews() {
        // Setting up the host creates the navigation, button and divider views that the controller
        // looks up by id.
        ActivityController<TicketListHost> controller = Robolectric.buildActivity(TicketListHost.class).setup();
        TicketListHost host = controller.get();
        NavigationViewController navigation = new NavigationViewController(host);
        navigation.setHeadline("Meine Tickets");
        navigation.updateButton("Kaufen", v -> heard.add("clicked"));
        // The click goes through the real button, so "clicked" is in heard only if updateButton
        // attached the listener to that view.
        host.findViewById(R.id.tickeos_navigation_button).performClick();
        navigation.hideDivider();
        // Title, button text, heard and divider visibility are joined into one string; after
        // hideDivider the divider must be View.GONE.
        assertEquals("Meine Tickets Kaufen [clicked] " + View.GONE, host.getSupportActionBar().getTitle() + " "
                + TicketListHost.text(host.getWindow().getDecorView(), R.id.tickeos_navigation_button) + " " + heard
                + " " + host.findViewById(R.id.tickeos_divider).getVisibility());
        navigation.hide();
        assertEquals(View.GONE, host.findViewById(R.id.tickeos_navigation).getVisibility());
        // show makes the divider visible again after the earlier hideDivider.
        navigation.show();
        assertEquals(View.VISIBLE, host.findViewById(R.id.tickeos_divider).getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * The first body identifies the ticket by id and customer code and yields a list whose first
     * title is "Tagesticket". The second names only the purchase id and ends in onAuthRequired,
     * recorded as "login".
     */
    @Test
    public void httpRequestTaskHandsOverTheResultOrAsksForALogin() throws Exception {
        TicketRequestBody anonymous = new TicketRequestBody();
        anonymous.addTicketIdentifications(ticket("100001", "K7Q2-1001"));
        run(TicketListRequest.create(context, "localhost", anonymous));
        TicketRequestBody customers = new TicketRequestBody();
        customers.addTicket("100001");
        run(TicketListRequest.create(context, "localhost", customers));

        assertEquals("[result Tagesticket, login]", heard.toString());
    }

    @Test
    public void aResponseWithoutDateHeaderKeepsNoOffsetAndAFailedRequestsResponseParcels() throws Exception {
        // A connection that answers 200 with no headers and the body "{}"; connect and disconnect
        // do nothing, so no network is used.
        HttpURLConnection noDate = new HttpURLConnection(new URL("https://localhost/")) {
            public int getResponseCode() { return HttpURLConnection.HTTP_OK; }
            public Map<String, List<String>> getHeaderFields() { return Collections.emptyMap(); }
            public InputStream getInputStream() { return new ByteArrayInputStream("{}".getBytes()); }
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
        };
        // With no Date header there is no server time to compare with, and the offset stays 0 for
        // the local time 1000.
        assertEquals(0, new BaseHttpResponse(noDate).getServerTimeOffset(1000));

        // Round-trip through a Parcel: the write leaves the position at the end, so it is reset to
        // 0 before CREATOR reads it back.
        Parcel parcel = Parcel.obtain();
        new BaseHttpResponse(context, new ConnectException()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The ConnectException given to the constructor must come back as
        // NETWORK_CONNECTION_TIMEOUT after unparcelling.
        assertEquals(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT,
                BaseHttpResponse.CREATOR.createFromParcel(parcel).getHttpResponseStatus().getStatusCode());
    }

    @Test
    public void theCallingElementIsTheCallersCaller() {
        // The lookup happens inside callingMethod, so the caller's caller is this test method;
        // moving the call into the test would change which frame is reported.
        assertEquals("theCallingElementIsTheCallersCaller", callingMethod());
    }

    private static String callingMethod() {
        return ReflectionHelper.getCallingElement().getMethodName();
    }

    private String dialog(HttpResponseStatus status) {
        // Builds and shows the dialog on MainActivity so its shadow can read the title and
        // message.
        AlertDialog dialog = CustomErrorDialog.build(app.activity, status).show();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + " ["
                + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "|" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]";
    }

    @SuppressWarnings("unchecked")
    private void run(TicketListRequest request) throws Exception {
        // get() waits for the task's background work; idling the main looper afterwards runs the
        // callbacks queued on the main thread before the caller reads heard.
        new HttpRequestTask<Object>(context, new HttpRequestTask.OnRequestResultListener<Object>() {
            public void onRequestResult(HttpTaskResult<Object> result) {
                // Takes the first ticket of the response list; an empty list would throw here
                // instead of recording a result.
                heard.add("result " + ((List<Ticket>) result.getResponseObject()).get(0).getMetaObject().getTitle());
            }

            public void onAuthRequired() {
                heard.add("login");
            }
        }).execute(request).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps one identification in a list; Host is "localhost", so requests go to the TicketServer
     * on this machine.
     */
    static List<TicketIdentification> ticket(String id, String customerCode) {
        MyTicketIdentification ticket = new MyTicketIdentification();
        ticket.TicketId = id;
        ticket.CustomerCode = customerCode;
        ticket.Host = "localhost";
        return Collections.<TicketIdentification>singletonList(ticket);
    }

    private class Listener implements TickeosLibraryTicketSyncEventListener, TickeosLibraryTicketDownloadEventListener {
        public void onTicketSyncFinished() {
            heard.add("sync finished");
        }

        public void onTicketSyncFailed(HttpResponseStatus status) {
            heard.add("sync failed");
        }

        public void onTicketDownloadStarted(TicketIdentification ticket) {
            heard.add("started " + ticket.getTicketId());
        }

        public void onTicketDownloadFinished(TicketIdentification ticket) {
            heard.add("finished " + (ticket == null ? null : ticket.getTicketId()));
        }

        public void onTicketDownloadFailed(TicketIdentification ticket, HttpResponseStatus status) {
            // the download hands the request's status over inside its exception
            HttpResponseStatus cause = ((HttpResponseStatusException) status.getException()).getHttpResponseStatus();
            // Relies on the cause carrying an error dialog; its message, e.g. "Invalid API
            // signature", becomes part of the heard entry.
            heard.add("failed " + ticket.getTicketId() + " " + cause.getStatusCode() + " " + cause.getErrorDialog().getMessage());
        }
    }
}
