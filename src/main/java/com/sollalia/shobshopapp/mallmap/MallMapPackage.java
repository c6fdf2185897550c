/*
 * Gives React Native a single native module and no view managers, because the map appears in its
 * own activity rather than as a view placed by JavaScript.
 */
package com.sollalia.shobshopapp.mallmap;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * What an app adds to its React Native packages, so that JavaScript finds MallMapManager.
 */
public class MallMapPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on each call, bound to that call's context.
        return Collections.<NativeModule>singletonList(new MallMapModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
