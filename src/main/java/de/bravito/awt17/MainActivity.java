/*
 * Hosts the React Native UI, rendering the JavaScript component registered as awt17.
 */
package de.bravito.awt17;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "awt17";
    }
}
