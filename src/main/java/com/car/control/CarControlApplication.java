/*
 * Brings up app-wide state in a fixed order: storage folders, cloud configuration, notices, then
 * the LAN listener, and keeps the running Application in a static.
 */
package com.car.control;

import android.app.Application;

import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.NoticeManager;
import com.car.control.dvr.DvrManager;

public class CarControlApplication extends Application {

    private static CarControlApplication instance;

    public static CarControlApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPaths.rootPath = getExternalFilesDir(null).getPath();
        StorageDirs.ensureDirectories();
        CloudConfig.initialize(this);
        // CloudUser.save() reloads NoticeManager, so it must exist before any save.
        NoticeManager.init();
        // Starting again, as AppTest.restart does, keeps the listener's first socket.
        DvrManager.getInstance().start();
    }

}
