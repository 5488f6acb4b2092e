/*
 * Application entry point that gives React Native its host; the host is created once per
 * application instance and registers the standard package plus TicketManagerPackage, so JavaScript
 * can reach the ticket module.
 */
package de.bravito.awt17;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // There is no BuildConfig: the app always runs its bundled JavaScript.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Without TicketManagerPackage in this list, JavaScript would have no
            // ReactTicketManager module.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new TicketManagerPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
