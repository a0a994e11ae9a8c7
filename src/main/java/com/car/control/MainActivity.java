/*
 * Main screen with three buttons: the device picker, the bound-device list and a manual upgrade
 * check. On creation it also initializes the upgrade manager with this activity and runs one
 * automatic check; on destruction it stops any upgrade and releases the manager.
 */
package com.car.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bcgogo.gszn.R;
import com.car.control.cloud.CloudDialogs;
import com.car.control.util.OnlineUpgradeManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_device_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No listener is passed; CloudDialogsTest shows a pick here still updates
                // DvrManager's selection and the current device.
                CloudDialogs.showDeviceSelectDialog(MainActivity.this, 0, null);
            }
        });
        findViewById(R.id.btn_bond_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudDialogs.showDeviceSelectList(MainActivity.this, 0, null);
            }
        });
        findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnlineUpgradeManager.getInstance().checkUpdate(true, true);
            }
        });
        // init must run before the check below, which goes through getInstance.
        OnlineUpgradeManager.init(this);
        OnlineUpgradeManager.getInstance().checkUpdate(false, false);
    }

    @Override
    protected void onDestroy() {
        OnlineUpgradeManager.stopUpgrade();
        OnlineUpgradeManager.getInstance().release();
        super.onDestroy();
    }

}
