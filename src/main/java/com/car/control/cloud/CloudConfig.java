/*
 * Holds the app-wide signed-in cloud user and the per-user CloudStore, which other code reaches
 * through static getters. initialize must run once, before any getter, because getInstance throws
 * otherwise. The private constructor then loads the user from default shared preferences, and that
 * opens a CloudStore when a union id is stored. CloudUser.save persists changes and, when the
 * union id changes, swaps the store and reloads NoticeManager, so login and logout both go through
 * save.
 */
package com.car.control.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.car.cloud.CloudDevice;
import com.car.cloud.CloudStore;
import com.car.common.map.MapTrackView;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

public final class CloudConfig {

    /**
     * Cleared by logout; nothing in this class sets it to true.
     */
    public static boolean loggedIn;
    private static CloudConfig instance;
    private final CloudUser user;
    private Context context;

    private CloudConfig(Context context) {
        // The application context is kept because this singleton lives for the whole process;
        // holding an activity here would keep that activity alive.
        this.context = context.getApplicationContext();
        user = new CloudUser(this.context);
        user.load();
    }

    public static void initialize(Context context) {
        if (instance != null) {
            // A second call would replace the user and its open store, so it is rejected.
            throw new RuntimeException("CloudConfig.initialize already called");
        }

        instance = new CloudConfig(context.getApplicationContext());
    }

    /**
     * Null when no union id is stored, meaning no user is signed in; callers check for this.
     */
    public static CloudStore getStore() {
        return getInstance().user.store;
    }

    public static CloudDevice getCurrentDevice() {
        CloudStore store = getStore();
        if (store != null) {
            return store.getCurrentDevice();
        } else {
            return null;
        }
    }

    /**
     * Returns the device id, not an alias, and "" when there is no store or no current device.
     */
    public static String getCurrentDeviceName(){
        CloudStore store = getStore();
        String name = "";
        if(store != null){
            CloudDevice device = store.getCurrentDevice();
            if(device != null){
                name = device.deviceId;
            }
        }
        return name;
    }

    public static CloudConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("CloudConfig.initialize has not been called");
        }
        return instance;
    }

    public static CloudUser getUser() {
        return getInstance().user;
    }

    public static final class CloudUser {

        public String openId;
        public String imageUrl;
        public String unionId;
        public String nickname;
        public int authorId;
        private Context context;
        private CloudStore store;

        private CloudUser(Context context) {
            this.context = context;
        }

        /**
         * Both union id and nickname must be non-empty; load and logout keep these fields non-null
         * by using "" instead of null.
         */
        public boolean isLoggedIn() {
            if (!unionId.isEmpty() && !nickname.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Like isLoggedIn, but also requires a non-zero author id, which load defaults to 0 when
         * the preference is absent.
         */
        public boolean isComplete() {
            if (!unionId.isEmpty() && !nickname.isEmpty()
                    && authorId != 0) {
                return true;
            } else {
                return false;
            }
        }

        //true if the user logged in with Facebook
        public boolean isFacebook() {
            // Matches the marker anywhere in the union id, only in all-upper or all-lower case, so
            // "Fb:" is not accepted.
            if (!unionId.isEmpty() && (unionId.contains("FB:") || unionId.contains("fb:"))) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Tests bit value 4 of the current device's flags; false when there is no store or no
         * current device.
         */
        public boolean isSubscribed() {
            if (store != null) {
                CloudDevice device = store.getCurrentDevice();
                if (device != null) {
                    return (device.flags & 4) != 0;
                }
            }

            return false;
        }

        /**
         * Any previously opened store is closed before being replaced, and with an empty union id
         * none is opened, which leaves getStore returning null.
         */
        public void load() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            openId = sp.getString("openid", "");
            unionId = sp.getString("unionid", "");
            nickname = sp.getString("nickname", "");
            imageUrl = sp.getString("image_url", "");
            authorId = sp.getInt("authorid", 0);
            if (store != null) {
                store.close();
            }
            store = null;
            if (!unionId.isEmpty()) {
                store = new CloudStore(context, unionId);
            }
        }

        /**
         * The Facebook SDK logout runs only when a Facebook profile is active; clearing every
         * field and calling save then closes the store and reloads NoticeManager with null,
         * emptying its records.
         */
        public void logout() {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                LoginManager.getInstance().logOut();
            }
            imageUrl = "";
            nickname = "";
            unionId = "";
            openId = "";
            authorId = 0;
            save();

            CloudConfig.loggedIn = false;
        }

        /**
         * commit writes synchronously, so the values are stored before the store is swapped below.
         */
        public void save() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("openid", openId);
            editor.putString("unionid", unionId);
            editor.putString("image_url", imageUrl);
            editor.putString("nickname", nickname);
            editor.putInt("authorid", authorId);
            editor.commit();

            // The store is rebuilt only when the union id changed: going from "A" to "B" closes
            // the store for A, opens one for B and reloads notices, while saving with the same id
            // leaves the store and the cached notices alone. NoticeManager.init must have run
            // before this point, because getInstance would otherwise return null.
            if (store == null || !store.getUnionId().equals(unionId)) {
                if (store != null) {
                    store.close();
                }
                store = null;
                if (!unionId.isEmpty()) {
                    store = new CloudStore(context, unionId);
                }
                NoticeManager.getInstance().reload(store);
            }
        }

        public boolean isTrackEnabled() {
            return MapTrackView.isTrackEnabled(context);
        }

        @Override
        public String toString() {
            return "unionid=" + unionId + ",nickname=" + nickname + ",imageurl=" + imageUrl + ",authorid=" + authorId;
        }
    }

}
