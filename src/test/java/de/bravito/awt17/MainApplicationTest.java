/*
 * Checks that App.start yields a MainApplication, a ReactRootView as MainActivity's content and
 * the module named TicketManagerAndroid. It also checks that the backend keys are loaded and that
 * an unknown key leaves the active backend as it was.
 */
package de.bravito.awt17;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void mainActivityStartsAndTheModuleIsHandedToReactNative() throws Exception {
        App app = App.start();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        android.view.ViewGroup content = app.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ReactRootView);
        assertNotNull(app.ticketManager);
        assertEquals("TicketManagerAndroid", app.ticketManager.getName());
    }

    @Test
    public void backendIsLoadedAndAnUnknownKeyKeepsTheActiveOne() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertTrue(TickeosLibrary.getBackendKeys(context).contains("moovel_live"));
        TickeosLibrary.init(context);
        // setBackend refuses the unknown key with false, and the active backend's key stays
        // "moovel_live".
        assertFalse(TickeosLibrary.setBackend(context, "unknown"));
        assertEquals("moovel_live", BackendManager.getActiveBackend().getKey());
    }
}
