/*
 * Supplies the ReactNativeHost that React Native asks a ReactApplication for, built once per
 * Application instance. The host has developer support off and the main module name "index". It
 * registers the core package followed by ApplicationExtensionPackage, so JavaScript sees both the
 * core modules and ApplicationExtension.
 */
package com.galtenor;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the ReactNativeHost that MainActivity and FetchService ask the application for.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // No packager: the JavaScript bundle is loaded from the app's assets.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // These packages are handed to the instance manager in this order, and
            // ApplicationExtensionTest reads the list back from the manager.
            return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new ApplicationExtensionPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
