/*
 * A Backend whose identity values (key, names, host, theme and role) are fixed strings, while the
 * app name and API key start from defaults that their setters can replace for the life of the
 * instance.
 */
package com.github.pxlplnt.androrm.seo.ridb.views;

import de.rendavia.mticket.backend.Backend;

/**
 * The pre-configured backend (AppConfig.BACKENDS). Ticket hosts come from the caller; the API key
 * signs every request.
 */
public class BackendMoovelLive extends Backend
{
	/**
	 * Default only; setAppName overwrites it, and getAppName returns the last value set.
	 */
	private String appName = "awt17";
	/**
	 * Default key, replaced by setAPIKey; getAPIKey returns the current value, not necessarily
	 * this one.
	 */
	private String apiKey = "awt17-live";

	@Override
	public String getKey()
	{
		return "moovel_live";
	}

	@Override
	public String getAppName()
	{
		return appName;
	}

	@Override
	public void setAppName( String appName )
	{
		this.appName = appName;
	}

	@Override
	public String getHost()
	{
		return "localhost";
	}

	@Override
	public String getAPIKey()
	{
		return apiKey;
	}

	@Override
	public void setAPIKey( String key )
	{
		this.apiKey = key;
	}

	@Override
	public String getTheme()
	{
		return "ThemeDefault";
	}

	@Override
	public String getName()
	{
		return "moovel";
	}

	@Override
	public String getVuName()
	{
		return "moovel";
	}

	@Override
	public String getVuRole()
	{
		return "vu";
	}
}
