/*
 * Base for the Robolectric tests: it points HTTP at a local proxy, resets CloudConfig after each
 * test, and offers helpers to restart the app, log in, bind devices and wait for work on other
 * threads.
 */
package com.car.control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.car.control.cloud.CloudConfig;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Robolectric makes a new Application for each test while the app's statics live on: the
 * CloudConfig of the last test is dropped so that the next start can initialize it. The
 * version file's host is reached through a proxy on this machine, none unless a test serves one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // Set once when the class loads, before any app code opens a connection.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
    }

    @After
    public void dropConfig() throws Exception {
        // Reached by reflection; setting it to null below lets the next onCreate initialize
        // afresh.
        Field instance = CloudConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The store is closed first so its database is not left open, and getStore is asked only
        // once the config exists.
        if (instance.get(null) != null && CloudConfig.getStore() != null) {
            CloudConfig.getStore().close();
        }
        instance.set(null, null);
    }

    /**
     * Starts the app's own state anew from what was saved, as a new process would.
     */
    protected void restart() throws Exception {
        dropConfig();
        // Reruns onCreate on the same Application, which leaves the already started LAN listener
        // as it is.
        CarControlApplication.getInstance().onCreate();
    }

    protected static void login(String unionId) {
        CloudConfig.CloudUser user = CloudConfig.getUser();
        user.unionId = unionId;
        user.nickname = "driver";
        user.authorId = 7;
        user.save();
    }

    /**
     * Binds a device to the saved user, as the cloud sync does.
     */
    protected static void bindDevice(String deviceId, String model, int flags) {
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("model", model);
        values.put("status", 1);
        values.put("flags", flags);
        // insertOrThrow throws on a repeated device_id, which is the primary key; status is always
        // 1.
        CloudConfig.getStore().getWritableDatabase().insertOrThrow("devices", null, values);
    }

    /**
     * Runs the main looper until the condition holds, for the work of other threads.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms sleep give about ten seconds before failing.
        for (int i = 0; i < 500; i++) {
            // idle runs what other threads have posted, such as HttpClient and DownloadTask
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

}
