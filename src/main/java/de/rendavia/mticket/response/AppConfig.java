/*
 * Holds fixed build-time constants as public static fields: the selected backend set, shop
 * version, revision markers, and switches for logging, user backend choice and showing the initial
 * screen after a purchase.
 */
package de.rendavia.mticket.response;

/**
 * Build configuration constants.
 */
public class AppConfig {

    public static final String BACKENDS = "BackendMoovelLive";

    public static final String MOBILE_SHOP_VERSION = "3.4";
    public static final boolean SHOW_INITIAL_FRAGMENT_AFTER_PURCHASE = false;

    public static final String SVN_REVISION_MTICKET = "54520";
    public static final String SVN_REVISION_TICKETKAUF = "54695";
    
    public static final boolean BACKEND_SELECTABLE_BY_USER = false;
    public static final boolean LOGGING = false;
    public static final String BUILD_DATE_TIME = "2016-06-07 16:57";

}
