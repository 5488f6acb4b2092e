package de.bravito.awt17;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.ticket.TickeosTicketActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketIdentification;

import java.util.ArrayList;
import java.util.List;

public class ReactTicketManager extends ReactContextBaseJavaModule {

    public ReactTicketManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so renaming it breaks the JS callers.
        return "TicketManagerAndroid";
    }

    @ReactMethod
    public void SyncTickets(String ticketId, String customerCode, String host) throws TickeosTicketActivity.TicketNotFoundException{
        MyTicketIdentification myTicketIdentification = new MyTicketIdentification();
        myTicketIdentification.TicketId = ticketId;
        myTicketIdentification.CustomerCode = customerCode;

        myTicketIdentification.Host = host;
        // Holds exactly one ticket, so each call syncs only the given ticket.
        List<TicketIdentification> tickets = new ArrayList<>();
        tickets.add(myTicketIdentification);
        // getCurrentActivity() returns null when no activity is attached; the value is passed on
        // as is.
        Activity activity = getCurrentActivity();
        TickeosLibrary.syncTickets(activity,tickets,true, true);
    }

    @ReactMethod
    public void ShowTicket(String ticketId, String customerCode, String host) {

        MyTicketIdentification myTicketIdentification = new MyTicketIdentification();
        myTicketIdentification.TicketId = ticketId;
        myTicketIdentification.CustomerCode = customerCode;
        myTicketIdentification.Host = host;

        Activity activity = getCurrentActivity();
        // Host is set here as well, so the ticket is looked up with all three identifying values.
        // An unknown ticket opens nothing and is logged: thrown out of here, the bridge would
        // rethrow it as a runtime error and crash the app.
        try {
            TickeosLibrary.showTicket(activity, myTicketIdentification);
        } catch (TickeosTicketActivity.TicketNotFoundException e) {
            LogCat.e(getName(), e.getClass().getSimpleName() + " in ShowTicket: " + e.getMessage());
        }
    }


}
