/*
 * Exposes ApplicationExtension to React Native as this package's only native module, and adds no
 * view managers; MainApplication's host lists it beside MainReactPackage.
 */
package com.galtenor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ApplicationExtension so that JavaScript can call it as "ApplicationExtension".
 */
public class ApplicationExtensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is built for each React context passed in, and the returned list
        // is immutable with exactly one element.
        return Collections.<NativeModule>singletonList(new ApplicationExtension(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
