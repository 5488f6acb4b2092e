package de.bravito.awt17;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import de.rendavia.mobileshop.ticketmanager.TickeosLibrary;
import de.rendavia.mobileshop.ticketmanager.TickeosLibraryTicketSyncEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.request.HttpResponseStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ticketserver.TicketServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android and the React Native bridge would: MainActivity under MainApplication,
 * then the module named TicketManagerAndroid from the host's packages with MainActivity as the
 * current activity.
 */
public final class App {

    public final MainActivity activity;
    public final ReactTicketManager ticketManager;

    private App(MainActivity activity, ReactTicketManager ticketManager) {
        this.activity = activity;
        this.ticketManager = ticketManager;
    }

    public static App start() throws Exception {
        // Robolectric gives every test a new application and data directory, but static fields
        // live on: drop what holds the database so that this test's database is opened, as in a
        // new process.
        for (Field field : new Field[] {DatabaseProvider.class.getDeclaredField("instance"),
                LogHelper.class.getDeclaredField("logMessageStore")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        SoLoader.setInTestMode();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        reactContext.onHostResume(activity);
        return new App(activity, (ReactTicketManager) findModule(application.getReactNativeHost(), reactContext, "TicketManagerAndroid"));
    }

    /** Starts the stand-in ticket server on port 443 of this machine, signing with the active backend's API key. */
    public static TicketServer startTicketServer(String dataFile) throws Exception {
        TickeosLibrary.init(RuntimeEnvironment.getApplication());
        return TicketServer.start(443, System.getProperty("stub.keystore"), System.getProperty("stub.password"),
                BackendManager.getActiveBackend().getAPIKey(), dataFile);
    }

    /** Starts the stand-in with the stub data as {@code edit} changes it. */
    public static TicketServer startTicketServer(UnaryOperator<String> edit) throws Exception {
        File data = File.createTempFile("tickets", ".json");
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8);
        Files.write(data.toPath(), edit.apply(json).getBytes(StandardCharsets.UTF_8));
        return startTicketServer(data.getPath());
    }

    /** What the library's ticket sync listeners hear from now on: "finished", or "failed" with the status code. */
    public static List<String> syncHeard() {
        final List<String> heard = new ArrayList<>();
        TickeosLibrary.addLibraryEventListener(new TickeosLibraryTicketSyncEventListener() {
            public void onTicketSyncFinished() { heard.add("finished"); }
            public void onTicketSyncFailed(HttpResponseStatus status) { heard.add("failed " + status.getStatusCode()); }
        });
        return heard;
    }

    /** Android's part: runs each service the app started, in order, and delivers their results. */
    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    static void runService(Intent intent) {
        try {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static NativeModule findModule(ReactNativeHost host, ReactApplicationContext reactContext, String name) throws Exception {
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            if (reactPackage instanceof LazyReactPackage) {
                continue; // the bridge creates a lazy package's modules only when JavaScript asks for them
            }
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                if (name.equals(module.getName())) {
                    return module;
                }
            }
        }
        return null;
    }
}
