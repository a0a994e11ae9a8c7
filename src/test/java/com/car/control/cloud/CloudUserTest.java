/*
 * These tests check how CloudConfig keeps the signed-in user and the current device. A saved login
 * and the chosen device must come back after restart(). With no login there is no store, so the
 * user details answer false, null or an empty string. CloudUser reads its answers from the store
 * and from the default shared preferences, and logout() clears the Facebook profile, the store and
 * the notice records. The tests share state only through static singletons (CloudConfig,
 * NoticeManager, Profile), and each one prepares it with the AppTest helpers login, bindDevice and
 * restart.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.car.cloud.CloudStore;
import com.car.control.AppTest;
import com.car.control.CarControlApplication;
import com.facebook.Profile;

import org.junit.Test;

public class CloudUserTest extends AppTest {

    @Test
    public void savedUserAndCurrentDeviceComeBackAfterRestart() throws Exception {
        login("fb:1001");
        bindDevice("SN1", "X1", 0);
        bindDevice("SN2", "X2", 4);
        // Index 1 picks the second device bound, so this relies on getDevices() keeping binding
        // order; the SN2 checks after the restart confirm it.
        CloudConfig.getStore().setCurrentDevice(CloudConfig.getStore().getDevices().get(1));

        // The checks below pass only if the login and the current device were written to storage
        // rather than held in memory.
        restart();

        CloudConfig.CloudUser user = CloudConfig.getUser();
        assertEquals("fb:1001", CloudConfig.getStore().getUnionId());
        assertTrue(user.isLoggedIn());
        assertTrue(user.isComplete());
        assertTrue(user.isFacebook());
        assertTrue(user.isSubscribed());
        assertEquals("SN2", CloudConfig.getCurrentDevice().deviceId);
        // The name reported is the serial SN2, not the model X2 given to bindDevice.
        assertEquals("SN2", CloudConfig.getCurrentDeviceName());
    }

    @Test
    public void withoutSavedUserThereIsNoStore() {
        CloudConfig.CloudUser user = CloudConfig.getUser();
        assertNull(CloudConfig.getStore());
        assertFalse(user.isLoggedIn());
        assertFalse(user.isSubscribed());
        assertNull(CloudConfig.getCurrentDevice());
        // With no device the name is an empty string, never null, so callers can show it directly.
        assertEquals("", CloudConfig.getCurrentDeviceName());
    }

    @Test
    public void userDetailsAnswerFromTheStore() {
        login("wx:2002");
        CloudConfig.CloudUser user = CloudConfig.getUser();
        assertFalse(user.isFacebook());
        // No current device is kept yet, and one that is no longer bound counts as none.
        bindDevice("SN1", "X1", 4);
        assertFalse(user.isSubscribed());
        CloudStore store = CloudConfig.getStore();
        store.setCurrentDevice(store.getDevices().get(0));
        assertTrue(user.isSubscribed());
        // The rows are removed through the raw database, so the store is never told of the
        // unbinding; the null below shows the current device is looked up again on each call.
        store.getWritableDatabase().delete("devices", null, null);
        assertNull(store.getCurrentDevice());

        // Zeroing authorId makes the user incomplete but leaves it logged in, so the two checks
        // depend on different fields.
        user.authorId = 0;
        assertFalse(user.isComplete());
        assertTrue(user.isLoggedIn());

        assertFalse(user.isTrackEnabled());
        // commit() writes synchronously, so the next isTrackEnabled call already sees the flag;
        // the value is read again on each call, not cached.
        PreferenceManager.getDefaultSharedPreferences(CarControlApplication.getInstance())
                .edit().putBoolean("track_enabled", true).commit();
        assertTrue(user.isTrackEnabled());
    }

    @Test
    public void logoutClearsUserStoreAndNotices() throws Exception {
        login("fb:3003");
        // The one-element array lets the anonymous listener change a counter that the enclosing
        // method reads later.
        final int[] refreshed = {0};
        NoticeManager.getInstance().addListener(new NoticeManager.NoticeListener() {
            @Override
            public void onSystem() {
                refreshed[0]++;
            }
        });
        // The system record gives NoticeManager something that logout must remove, and it produces
        // one onSystem call.
        NoticeManager.getInstance().addRecord(NoticeManagerTest.message(1, "system", "k", 0));
        // The profile is set so the test can see that logout() drops it.
        Profile.setCurrentProfile(new Profile());

        CloudConfig.getUser().logout();

        assertNull(Profile.getCurrentProfile());
        assertFalse(CloudConfig.getUser().isLoggedIn());
        assertNull(CloudConfig.getStore());
        assertTrue(NoticeManager.getInstance().getRecordsByType().isEmpty());
        // Counts every onSystem call since the listener was registered, including the one from the
        // system record above.
        assertEquals(3, refreshed[0]);
        restart();
        // After restart there is still no store, so logout removed the saved user from storage,
        // not just from memory.
        assertNull(CloudConfig.getStore());
    }

}
