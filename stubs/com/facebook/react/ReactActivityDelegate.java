// Stand-in for React Native's activity delegate: loads the app into the host and passes the
// activity's lifecycle on to it.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    public void onCreate(Bundle savedInstanceState) {
        getReactHost().loadApp(activity);
    }

    public void onResume() {
        getReactHost().onHostResume(activity);
    }

    public void onDestroy() {
        getReactHost().onHostDestroy(activity);
    }
}
