/*
 * Declares the React Native module contract, registered under NAME, for querying features and
 * managing per-feature state on a vector source. Each abstract ReactMethod takes a numeric handle
 * and a source layer name and reports its outcome through the trailing Promise rather than a
 * return value, while a concrete subclass provides the bodies.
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

public abstract class NativeVectorSourceModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "MLRNVectorSourceModule";

    public NativeVectorSourceModuleSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * A feature here is addressed by its source layer and feature id together.
     */
    @ReactMethod
    public abstract void getFeatureState(double handle,
                                         String sourceLayer,
                                         String featureId,
                                         Promise promise);


    @ReactMethod
    public abstract void querySourceFeatures(double handle,
                                             String sourceLayer,
                                             ReadableArray args,
                                             Promise promise);

    /**
     * Parameter order differs from the other methods, with featureId before sourceLayer, so
     * JavaScript callers must pass arguments in this order; featureId and key may be null.
     */
    @ReactMethod
    public abstract void removeFeatureState(double handle,
                                            @Nullable String featureId,
                                            String sourceLayer,
                                            @Nullable String key,
                                            Promise promise);

    @ReactMethod
    public abstract void setFeatureState(double handle,

                                         String sourceLayer,
                                         String featureId,
                                         ReadableMap state,
                                         Promise promise);
}
