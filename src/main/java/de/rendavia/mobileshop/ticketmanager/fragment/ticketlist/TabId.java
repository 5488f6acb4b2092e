/*
 * Ties the three ticket-list tabs to page indices 0, 1 and 2; fromInt returns VALID for any index
 * without a matching tab, such as -1.
 */
package de.rendavia.mobileshop.ticketmanager.fragment.ticketlist;

public enum TabId {
    VALID(0),
    FUTURE(1),
    EXPIRED(2);

    private final int page;

    TabId(int page) {
        this.page = page;
    }

    public static TabId fromInt(int page) {
        for (TabId id : TabId.values()) {
            if (id.toInt() == page) {
                return id;
            }
        }
        return VALID;
    }

    public int toInt() {
        return this.page;
    }
}
