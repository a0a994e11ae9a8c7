/*
 * Serves the version file from a local HttpServer reached through the JVM proxy, launches
 * MainActivity and waits for its one start-up version check. Then it checks the state onCreate
 * sets up and the labels of the main buttons, and renders the decor view to a PNG. The finally
 * block restores the proxy port so later tests reach no server.
 */
package com.car.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.bcgogo.gszn.R;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.NoticeManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app as its launcher does and draws the main screen into target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTest {

    @Test
    public void appStartsAndShowsTheMainScreen() throws Exception {
        AtomicInteger versionChecks = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Counts hits and answers 404 with no body, so the app's check gets null.
        server.createContext("/upgrade/GSZN.txt", exchange -> {
            versionChecks.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // setup runs create, start and resume, which triggers the automatic check.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The request comes from another thread, so waitFor idles the main looper until the
            // count arrives.
            waitFor(() -> versionChecks.get() == 1);

            assertTrue(new File(StorageDirs.cacheDir).isDirectory());
            assertNotNull(CloudConfig.getUser());
            assertNotNull(NoticeManager.getInstance());
            assertEquals(activity.getString(R.string.ip_setting),
                    ((Button) activity.findViewById(R.id.btn_device_select)).getText().toString());
            assertEquals(activity.getString(R.string.upgrade),
                    ((Button) activity.findViewById(R.id.btn_upgrade)).getText().toString());

            View screen = activity.getWindow().getDecorView();
            assertTrue(activity.findViewById(R.id.btn_bond_devices).isShown());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop(0);
            // Back to the value AppTest sets.
            System.setProperty("http.proxyPort", "9");
        }
    }

}
