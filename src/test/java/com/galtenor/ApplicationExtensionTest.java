/*
 * Robolectric tests for the ApplicationExtension module, obtained the way the running app gets it:
 * through the packages that MainApplication's host registers. exportLogsToCsv is called with a
 * proxy Promise that records how it was settled. One test checks the CSV file's location, name and
 * content, and the log row noting the export. The other turns the external storage path into a
 * plain file so the write fails and the promise is rejected.
 */
package com.galtenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExtensionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the proxy in call order, so index 0 is the first resolve or reject.
     */
    private final List<String> settled = new ArrayList<>();
    // As React Native's bridge hands one in: records "method:first argument".
    private final Promise promise = (Promise) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Promise.class}, (proxy, method, args) -> settled.add(method.getName() + ":" + args[0]));

    /** The ApplicationExtension module that the packages of MainApplication's host create. */
    @SuppressWarnings("unchecked")
    private NativeModule moduleFromHost() throws Exception {
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // getDeclaredField throws NoSuchFieldException if ReactInstanceManager has no field of
        // this name, failing the helper before any assertion.
        Field packagesField = ReactInstanceManager.class.getDeclaredField("mPackages");
        packagesField.setAccessible(true);
        List<ReactPackage> packages = (List<ReactPackage>) packagesField.get(manager);
        assertTrue(packages.stream().anyMatch(reactPackage -> reactPackage instanceof MainReactPackage));
        ReactPackage extension = packages.stream().filter(reactPackage -> reactPackage instanceof ApplicationExtensionPackage).findFirst().get();
        // Built with a fresh context on each call; only the first element is taken because the
        // package creates exactly one module.
        NativeModule module = extension.createNativeModules(new ReactApplicationContext(app)).get(0);
        assertEquals("ApplicationExtension", module.getName());
        return module;
    }

    @Test
    public void exportLogsToCsvWritesFileAndResolvesWithPath() throws Exception {
        new PersistentLog(app).log("row", ":one", 1);
        ((ApplicationExtension) moduleFromHost()).exportLogsToCsv(promise);

        // The resolved value is the absolute path, so stripping the prefix turns
        // "resolve:/dir/name.csv" into "/dir/name.csv".
        File file = new File(settled.get(0).substring("resolve:".length()));
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        assertTrue(file.getName().matches("ffsecurity\\.\\d{4}\\.logs\\.csv"));
        // The one exported row is a time ending in Z, a semicolon, then data and suffix joined
        // with no separator ("row" + ":one"), ended by CRLF.
        assertTrue(new String(Files.readAllBytes(file.toPath())).matches("[^\r\n]*Z;row:one\r\n"));
        assertTrue(TestApplication.exportedLog(app).contains(":export:success 1, " + file.getAbsolutePath()));
    }

    @Test
    public void exportLogsToCsvRejectsWhenFileCannotBeWritten() throws Exception {
        File notADirectory = File.createTempFile("external", ".storage");
        // With a regular file as the storage directory, creating a file beneath it fails with "Not
        // a directory".
        ShadowEnvironment.setExternalStorageDirectory(notADirectory.toPath());
        new ApplicationExtension(new ReactApplicationContext(app)).exportLogsToCsv(promise);

        assertEquals(1, settled.size());
        assertTrue(settled.get(0), settled.get(0).startsWith("reject:Not a directory"));
    }
}
