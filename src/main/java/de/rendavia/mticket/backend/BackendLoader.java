/*
 * Reads the comma-separated backend class names from AppConfig.BACKENDS and prefixes each with a
 * fixed package. It instantiates each one by reflection through a no-argument constructor and
 * registers it with BackendManager. Once the loop finishes, a static flag records that loading has
 * run.
 */
package de.rendavia.mticket.backend;

import android.content.Context;

import de.rendavia.mticket.response.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class BackendLoader
{
	/**
	 * The package of the pre-configured backend classes.
	 */
	private static final String backendPackage = "com.github.pxlplnt.androrm.seo.ridb.views"; 
	private static final String logTag = BackendLoader.class.getSimpleName();
	
	/**
	 * Set after the loop even when some classes failed to load. Calling loadBackends again
	 * re-registers each backend under its key.
	 */
	private static boolean backendsLoaded = false;
	
	public static void loadBackends(Context context)
	{
		List<String> backendClassNames = getKnownBackendClassNames();
		for (String backendClassName : backendClassNames) {
			// A class that fails to load yields null, which addBackend ignores.
			Backend backend = instantiateBackend(backendClassName);
			BackendManager.addBackend(backend);
		}
		
		backendsLoaded = true;
	}
	
	public static boolean hasLoadedBackends()
	{
		return backendsLoaded;
	}
	
	private static Backend instantiateBackend(String backendClassName)
	{
		Backend b = null;
		
		try
		{
			// This needs an accessible no-argument constructor. A loaded class that is not a
			// Backend throws ClassCastException, which none of these catches handle.
			b = (Backend) Class.forName(backendClassName).newInstance();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		
		return b;
	}

	/**
	 * Builds the qualified class names of the pre-configured backends.
	 */
	private static List<String> getKnownBackendClassNames()
	{
		List<String> result = new java.util.ArrayList<String>();
		
		// Example: "A, B" becomes the package name plus ".A" and ".B" after trimming. An empty
		// string yields one empty name, which fails as ClassNotFoundException and is skipped.
		String[] backends = AppConfig.BACKENDS.split(",");
		
		for (int i = 0; i < backends.length; i++) {
			result.add(backendPackage + "." + backends[i].trim());
		}
		
		return result;
	}
}
