/*
 * Small list helpers for ticket and host data: an empty check, wrapping ticket identifications as
 * TicketReference objects, and grouping entries by host.
 */
package de.rendavia.mticket.common;

import de.rendavia.mticket.model.HostIdentification;
import de.rendavia.mticket.model.ticket.TicketIdentification;
import de.rendavia.mticket.model.ticket.TicketReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListUtils {

    private ListUtils() {
    }

    public static boolean isListEmpty(List<?> list) {
        // Treats null the same as a list with no elements.
        return list == null || list.size() <= 0;
    }

    public static <T extends TicketIdentification> ArrayList<TicketReference> getAsTicketReferenceList(
            List<T> ticketIdentList) {
        ArrayList<TicketReference> refList = new ArrayList<TicketReference>();

        // A null input yields an empty, non-null list.
        if (ticketIdentList != null) {
            for (T ticketIdent : ticketIdentList) {
                TicketReference ref = new TicketReference(ticketIdent);
                refList.add(ref);
            }
        }

        return refList;
    }

    public static <T extends HostIdentification> Map<String, List<T>> clusterByHost(List<T> hostList) {
        Map<String, List<T>> map = new HashMap<String, List<T>>();

        if (hostList != null) {
            // Entries keep their input order within each host's list. For hosts a, b, a the map
            // holds a with the first and third entries and b with the second. The key order of the
            // HashMap is unspecified.
            for (T entry : hostList) {
                if (map.containsKey(entry.getHost())) {
                    List<T> list = map.get(entry.getHost());
                    list.add(entry);
                }
                else {
                    ArrayList<T> list = new ArrayList<T>();
                    list.add(entry);
                    map.put(entry.getHost(), list);
                }
            }
        }

        return map;
    }
}
