/*
 * Declares the contract for a React Native module that JavaScript reaches under the name in NAME,
 * for cluster queries, data reads and per-feature state on a GeoJSON source. Every method is
 * abstract and marked ReactMethod, so the bridge exposes it while a concrete subclass supplies the
 * body. Each call takes a numeric handle first and returns nothing directly; results or errors go
 * back through the trailing Promise.
 */
package org.maplibre.reactnative;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeGeoJSONSourceModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * getName hands this string to the bridge, so the JavaScript side must ask for exactly this
     * name to reach the module.
     */
    public static final String NAME = "MLRNGeoJSONSourceModule";

    public NativeGeoJSONSourceModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Handle and cluster id are doubles because JavaScript numbers cross the bridge as doubles, so
     * any integer use needs an explicit conversion.
     */
    @ReactMethod
    public abstract void getClusterChildren(double handle,
                                            double clusterId,
                                            Promise promise);

    @ReactMethod
    public abstract void getClusterExpansionZoom(double handle,
                                                 double clusterId,
                                                 Promise promise);

    /**
     * Limit and offset also arrive as doubles, for the same bridge reason.
     */
    @ReactMethod
    public abstract void getClusterLeaves(double handle,
                                          double clusterId,
                                          double limit,
                                          double offset,
                                          Promise promise);

    /**
     * args may be null, so a call with no arguments has to be handled.
     */
    @ReactMethod
    public abstract void getData(double handle,
                                 @Nullable ReadableArray args,
                                 Promise promise);

    @ReactMethod
    public abstract void getFeatureState(double handle,
                                         String featureId,
                                         Promise promise);


    /**
     * Unlike setFeatureState, both featureId and key may be null here.
     */
    @ReactMethod
    public abstract void removeFeatureState(double handle,
                                            @Nullable String featureId,
                                            @Nullable String key,
                                            Promise promise);

    @ReactMethod
    public abstract void setFeatureState(double handle,
                                         String featureId,
                                         ReadableMap state,
                                         Promise promise);
}
