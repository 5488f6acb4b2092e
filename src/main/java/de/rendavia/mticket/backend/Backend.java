/*
 * Describes one server backend. Subclasses supply its identity, host, API key, theme and display
 * names, and this class supplies fixed feature flags, TLS and crash-report settings, currency and
 * time zone. Endpoint URLs are built from the shared scheme and route plus one path constant each,
 * using the subclass's host. isValid decides whether BackendManager accepts an instance, and
 * getKey is the identity used there and in the user agent. The private flags are assigned only at
 * their declarations in this class.
 */
package de.rendavia.mticket.backend;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.TimeZone;

/**
 * Provides information about the backend this app is running with.
 */
public abstract class Backend
{
	protected static final String logTag = Backend.class.getSimpleName();
	/**
	 * This stays false here, so isDefault never marks a backend as default unless it is
	 * overridden; BackendManager reads it to pick its default key.
	 */
	private boolean defaultBackend = false;

	/**
	 * Serves as the registry key in BackendManager, as the value saved as the active backend, and
	 * as part of the user agent. It must be non-empty for isValid.
	 */
	public abstract String getKey();
	public abstract String getAppName();
	public abstract void setAppName( String appName );
	public abstract String getHost();
	public abstract String getAPIKey();
	public abstract void setAPIKey( String key );
	public abstract String getTheme();
	public abstract String getName(); // the name that will be listed for the backend selection
	public abstract String getVuName();
	public abstract String getVuRole();
	
	/**
	 * Both versions are fixed non-empty strings, so isValid's version check passes unless a
	 * subclass overrides this.
	 */
	public String getAppVersion()
	{
		return "3.4";
	}
	
	public String getAPIVersion()
	{
		return "3.4";
	}
	
	public boolean isDefault()
	{
		return defaultBackend;
	}

	/**
	 * By default, certificate verification is on, no custom keystore is used, and the keystore
	 * name and password are empty.
	 */
	private boolean verifyCertificates = true;
	private boolean customKeystore = false;
	private String keystoreName = "";
	private String keystorePassword = "";
		
	public String getUserAgent()
	{
		final String device = Build.MANUFACTURER + " " + Build.DEVICE + " - '" + Build.MODEL + "'";
		final String device_version = Build.VERSION.RELEASE + ", SDK: " + Build.VERSION.SDK_INT;
		// Produces appName/3.4/3.4/key, followed in parentheses by the manufacturer, device and
		// quoted model, then "Android", then the OS release and the SDK level, all taken from
		// Build at call time.
		return getAppName() + "/" + getAppVersion() + "/" + getAPIVersion() + "/" + getKey() + " (" + device + "; Android; " + device_version + ")";
	}
	
	public boolean shouldVerifyCertificates()
	{
		return verifyCertificates;
	}
	
	public boolean hasCustomKeystore()
	{
		return customKeystore;
	}
	
	public String getKeystoreName()
	{
		return keystoreName;
	}
	
	public String getKeystorePassword()
	{
		return keystorePassword;
	}
	
	/**
	 * Crash reporting is off, but getCrashReportUrl still returns the configured address.
	 */
	private boolean reportCrash = false;
	private String crashReportUrl = "https://reports.example/crashreport.php/crashreport/newCrashReport.json";
	
	public boolean shouldReportCrash()
	{
		return reportCrash;
	}
	
	public String getCrashReportUrl(){
		return crashReportUrl;
	}

	private boolean sortTicketZones = true;

	public boolean shouldSortTicketZones()
	{
		return sortTicketZones;
	}

	private boolean inflateOptionsMenu = true;

	public boolean shouldInfalteOptionsMenu()
	{
		return inflateOptionsMenu;
	}

	/**
	 * Hard-wired to false, with no backing field.
	 */
	public boolean shouldVerifyTicketSignature()
	{
		return false;
	}
	
	/**
	 * Of the field-backed features, only favorites is enabled. The hard-coded features further
	 * down always return false.
	 */
	private boolean featureFavorites = true;
	public boolean hasFeatureFavorites()
	{
		return featureFavorites;
	}
	
	private boolean featureForgotPassword = false;
	public boolean hasFeatureForgotPassword()
	{
		return featureForgotPassword;
	}
	
	private boolean featureTicketControlNfc = false;
	public boolean hasFeatureTicketControlNfc()
	{
		return featureTicketControlNfc;
	}
	
	private boolean featureTicketControlBrightness = false;
	public boolean hasFeatureTicketControlBrightness()
	{
		return featureTicketControlBrightness;
	}
	
	private boolean featureTicketNotifications = false;
	public boolean hasFeatureTicketNotifications()
	{
		return featureTicketNotifications;
	}
	
	private boolean featureAnonymousPurchase = false;
	public boolean hasFeatureAnonymousPurchase()
	{
		return featureAnonymousPurchase;
	}

	public boolean hasFeatureGeolocationStation()
	{
		return false;
	}

	public boolean hasFeatureMajorCustomer()
	{
		return false;
	}

	public boolean hasFeatureBeaconTicketInspection()
	{
		return false;
	}

	public boolean hasFeatureShoppingCart()
	{
		return false;
	}

	/**
	 * Static, so every backend instance shares the same scheme and route.
	 */
	private static String scheme = "https";
	private static String route = "/index.php/mobileService/";
	
	public String getProtocol()
	{
		return scheme;
	}
	
	public boolean hasHost()
	{
		// Calls getHost twice; a null or empty host counts as no host.
		if (getHost() == null || getHost().length() <= 0)
		{
			return false;
		}
		
		return true;
	}
	
	public String getRoute()
	{
		return route;
	}
	
	/**
	 * Each path is appended to the route. Example: "payment_method/list" becomes
	 * "/index.php/mobileService/payment_method/list" on this backend's host.
	 */
	public static String webservice_path_manifest = "manifest";
	public static String webservice_path_product = "product";
	public static String webservice_path_product_price = "productPrice";
	public static String webservice_path_cart_price = "cartPrice";
	public static String webservice_path_buy = "buy";
	public static String webservice_path_sync = "sync";
	public static String webservice_path_ticket = "ticket";
	public static String webservice_path_log = "log";
	public static String webservice_path_resource_list = "resource_list";
	public static String webservice_path_payment_method_list = "payment_method/list";
	public static String webservice_path_payment_method_add = "payment_method/add";
	public static String webservice_path_payment_method_remove = "payment_method/remove";
	public static String webservice_path_payment_method_set_default = "payment_method/set_default";
	public static String webservice_path_customer_data_fields = "customer/fields";
	public static String webservice_path_customer_data_save = "customer/save";
	public static String webservice_path_customer_credit = "customer/credit";
	public static String webservice_path_customer_forgot_password = "customer/password/reset";
	public static String webservice_path_customer_password_fields = "customer/password/fields";
	public static String webservice_path_customer_password_save = "customer/password/save";
	public static String webservice_path_customer_confirmation_send = "customer/confirmation/email/send";
	
	/**
	 * Each endpoint getter goes through here, reading getHost afresh on every call rather than
	 * caching the URL.
	 */
	private URL buildUrl( String path )
	{	
		return getURL(getHost(), path);
	}
	
	public URL getURL(final String host, final String path)
	{
		URL url = null;
		
		try 
		{
			url = new URL(scheme, host, getRoute() + path);
		} catch (MalformedURLException e) 
		{
			// an invalid URL results in null
		}
		
		return url;
	}
	
	public URL getManifestUrl()
	{	
		return buildUrl(webservice_path_manifest);
	}
	
	public URL getProductUrl()
	{	
		return buildUrl(webservice_path_product);
	}
	
	public URL getProductPriceUrl()
	{	
		return buildUrl(webservice_path_product_price);
	}
	
	public URL getCartPriceUrl()
	{
		return buildUrl(webservice_path_cart_price);
	}

	public URL getBuyUrl()
	{	
		return buildUrl(webservice_path_buy);
	}
	
	public URL getSyncUrl()
	{	
		return buildUrl(webservice_path_sync);
	}
	
	public URL getTicketUrl()
	{	
		return buildUrl(webservice_path_ticket);
	}
	
	public URL getLogUrl()
	{
		return buildUrl(webservice_path_log);
	}
	
	public URL getResourceListUrl()
	{
		return buildUrl(webservice_path_resource_list);
	}
	
	public URL getPaymentMethodListUrl()
	{
		return buildUrl(webservice_path_payment_method_list);
	}
	
	public URL getPaymentMethodAddUrl()
	{
		return buildUrl(webservice_path_payment_method_add);
	}
	
	public URL getPaymentMethodRemoveUrl()
	{
		return buildUrl(webservice_path_payment_method_remove);
	}
	
	public URL getPaymentMethodSetDefaultUrl()
	{
		return buildUrl(webservice_path_payment_method_set_default);
	}
	
	public URL getCustomerDataFieldsUrl()
	{
		return buildUrl(webservice_path_customer_data_fields);
	}
	
	public URL getCustomerDataSaveUrl()
	{
		return buildUrl(webservice_path_customer_data_save);
	}
	
	public URL getCustomerCreditUrl()
	{
		return buildUrl(webservice_path_customer_credit);
	}
	
	public URL getCustomerForgotPasswordUrl()
	{
		return buildUrl(webservice_path_customer_forgot_password);
	}
	
	
	public URL getCustomerPasswortChangeFieldsUrl() 
	{
		return buildUrl(webservice_path_customer_password_fields);
	}
	
	public URL getCustomerPasswortChangeSaveUrl() 
	{
		return buildUrl(webservice_path_customer_password_save);
	}
	
	public URL getCustomerConfirmationSendUrl()
	{ 
		return buildUrl(webservice_path_customer_confirmation_send);
	}
	
	/**
	 * Webview registration is disabled, its URL and done path stay null, and the username key
	 * defaults to "username".
	 */
	private boolean webviewRegistrationEnabled = false;
	private String webviewRegistrationUrl;
	private String webviewRegistrationDonePath;
	private String webviewRegistrationKeyUsername = "username";

	public boolean usesWebviewRegistration()
	{
		return webviewRegistrationEnabled;
	}
	
	public String getWebviewRegistrationUrl()
	{
		return webviewRegistrationUrl;
	}
	
	public String getWebviewRegistrationDonePath()
	{
		return webviewRegistrationDonePath;
	}
	
	public String getWebviewRegistrationKeyUsername()
	{
		return webviewRegistrationKeyUsername;
	}
	
	/**
	 * Names of the info and service option files, fixed per instance.
	 */
	private String infoOptionsFilename = "info_options";

	public String getInfoOptionsFilename()
	{
		return infoOptionsFilename;
	}
	
	private String serviceOptionsFilename = "service_options";
	public String getServiceOptionsFilename()
	{
		return serviceOptionsFilename;
	}

	public Currency getCurrency()
	{
		// Currency and time zone are fixed to EUR and Europe/Berlin for every backend unless
		// overridden.
		return Currency.getInstance("EUR");
	}
	
	public TimeZone getTimeZone()
	{
		return TimeZone.getTimeZone( "Europe/Berlin" );
	}
	
	public boolean isValid()
	{
		// Requires a non-null, non-empty key, name, theme and app version; host and API key are
		// not checked. Example: a subclass whose getTheme returns "" fails, and
		// BackendManager.addBackend drops it.
		boolean valid = 
			getKey() != null      	   && getKey().length() != 0 &&
			getName() != null          && getName().length() != 0 &&
			getTheme() != null         && getTheme().length() != 0 &&
			getAppVersion() != null    && getAppVersion().length() != 0;
		
		return valid;
	}	
}
