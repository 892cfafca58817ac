// Stand-in for React Native's default activity delegate; the architecture flag changes nothing here.
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
        super(activity, mainComponentName);
    }
}
