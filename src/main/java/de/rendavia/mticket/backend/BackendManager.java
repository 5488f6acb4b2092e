/*
 * Keeps a static, insertion-ordered registry of backends keyed by getKey and tracks which one is
 * active. Callers are expected to register backends first (as BackendLoader does), then call
 * loadActiveBackend, and only then getActiveBackend. loadActiveBackend picks the saved preference,
 * then the default key, then the first registered backend. saveActiveBackend only writes the
 * preference.
 */
package de.rendavia.mticket.backend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.mticket.common.SharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendManager {
    private static final String logTag = BackendManager.class.getSimpleName();

    /**
     * If several backends report isDefault, the last one added wins; the key stays null if none
     * does.
     */
    private static String defaultBackendKey;
    /**
     * Insertion order sets the dialog order and the first-entry fallback. A duplicate key replaces
     * the value but keeps its original position.
     */
    private static LinkedHashMap<String, Backend> backendsByKey = new LinkedHashMap<>();
    /**
     * Stays null until loadActiveBackend succeeds.
     */
    private static Backend activeBackend;

    public static void addBackend(final Backend backend) {
        // Null or invalid backends are dropped silently.
        if (backend != null && backend.isValid()) {
            backendsByKey.put(backend.getKey(), backend);
            if (backend.isDefault()) {
                defaultBackendKey = backend.getKey();
            }
        }
    }

    public static int getBackendCount() {
        return backendsByKey.size();
    }

    public static AlertDialog getChooseBackendDialog(final Context context, final String title, boolean isCancelable,
            final DialogInterface.OnClickListener listener) {
        // Names follow map order, and the listener's index refers to this same order. An index of
        // -1 leaves nothing checked; matching uses equals, which Backend does not override here.
        List<Backend> backends = BackendManager.getBackends();
        CharSequence[] backendNames = new CharSequence[backends.size()];
        int selected_backend = -1;
        for (int i = 0; i < backends.size(); ++i) {
            Backend b = backends.get(i);
            backendNames[i] = b.getName();
            if (b.equals(activeBackend)) {
                selected_backend = i;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(isCancelable);
        builder.setSingleChoiceItems(backendNames, selected_backend, listener);

        return builder.create();
    }

    public static Set<String> getBackendKeys() {
        // A read-only live view, so later additions show up in it.
        return Collections.unmodifiableSet(backendsByKey.keySet());
    }

    public static List<Backend> getBackends() {
        // A snapshot copy; changing it does not affect the registry.
        return new ArrayList<Backend>(backendsByKey.values());
    }

    public static boolean isBackendKeyValid(String key) {
        return backendsByKey.containsKey(key);
    }

    public static Backend getBackend(String key) {
        return backendsByKey.get(key);
    }

    public static String getActiveBackendKey(final Context context) {
        // Falls back to the default key when no choice is saved, and can return null if neither
        // exists.
        return SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, defaultBackendKey);
    }

    public static boolean isActiveBackendSelected(final Context context) {
        // Checks only whether a choice was explicitly saved, ignoring the default.
        String selectedKey = SharedPrefs.readString(context, MobileShopPrefKey.ACTIVE_BACKEND, null);
        return selectedKey != null;
    }

    /**
     * Example: if the saved key is no longer registered, the default is used; without a default,
     * the first inserted backend is used. It throws only when nothing is registered.
     */
    public static void loadActiveBackend(final Context context) {
        final String activeBackendKey = BackendManager.getActiveBackendKey(context);

        // load active backend
        if (backendsByKey.containsKey(activeBackendKey)) {
            activeBackend = backendsByKey.get(activeBackendKey);
        } else if (backendsByKey.containsKey(defaultBackendKey)) {
            activeBackend = backendsByKey.get(defaultBackendKey);
        } else if (backendsByKey.size() > 0) {
            // No default backend specified and no active backend set. Take first one.
            Iterator<Map.Entry<String, Backend>> iterator = backendsByKey.entrySet().iterator(); // Grab the first entry.

            // The size check above guarantees that an entry exists here.
            if (iterator.hasNext()) {
                activeBackend = iterator.next().getValue();
            }
        } else {
            throw new RuntimeException("No active backend found. Please check backend configuration.");
        }
    }

    public static void saveActiveBackend(final Context context, final Backend backend) {
        // Only persists the key; activeBackend changes only at the next loadActiveBackend call.
        SharedPrefs.saveString(context, MobileShopPrefKey.ACTIVE_BACKEND, backend.getKey());
    }

    public static boolean isBackendInitialized() {
        if (activeBackend != null) {
            return true;
        }

        return false;
    }

    public static Backend getActiveBackend() {
        if (activeBackend != null) {
            return activeBackend;
        }

        // Reached whenever loadActiveBackend has not yet run successfully.
        throw new IllegalStateException("Backend is not initialized.");
    }
}
