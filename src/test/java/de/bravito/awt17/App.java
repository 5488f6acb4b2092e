package de.bravito.awt17;

import com.facebook.react.LazyReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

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
        SoLoader.setInTestMode();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        reactContext.onHostResume(activity);
        return new App(activity, (ReactTicketManager) findModule(application.getReactNativeHost(), reactContext, "TicketManagerAndroid"));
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
