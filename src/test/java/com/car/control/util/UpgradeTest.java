/*
 * These tests run MainActivity under Robolectric against a local HttpServer that stands in for the
 * download host, to check OnlineUpgradeManager. The flow covers the version check at launch and
 * from the upgrade button, the offer of a newer version, a download whose progress dialog can be
 * hidden or cancelled, and an install offer only for an APK signed like the app. The tests steer
 * the server through shared fields: files maps each path to its body, versionRequests counts
 * fetches of the version file, and the slow latch holds back /slow.apk. serve() runs before each
 * test, offer() publishes a version file, and launch() starts the activity. The upgrade work runs
 * on other threads, so the tests poll with waitFor instead of asserting at once.
 */
package com.car.control.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.bcgogo.gszn.R;
import com.car.control.AppTest;
import com.car.control.MainActivity;
import com.car.control.StorageDirs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The version file's host is served here, reached through the JVM's proxy settings. A download
 * of /slow.apk stops after its first bytes until the test lets it go on.
 */
public class UpgradeTest extends AppTest {

    /**
     * The server never checks the host; only the request path picks the response.
     */
    private static final String HOST = "http://downloads.example";
    /**
     * 64 KiB of zero bytes; its length drives the progress and file-size checks.
     */
    private static final byte[] APK = new byte[64 * 1024];

    private HttpServer server;
    /**
     * A concurrent map because server threads read it while the test thread changes it mid-test.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Incremented on server threads and read by the test thread, so it must be atomic.
     */
    private final AtomicInteger versionRequests = new AtomicInteger();
    /**
     * Released once; stopServing() also releases it so that no handler is left waiting after a
     * test.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port; the real one is read back when the proxy port is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so a held /slow.apk response does not block version-file requests handled
        // meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/upgrade/GSZN.txt")) {
                versionRequests.incrementAndGet();
            }
            byte[] body = files.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                // Only /slow.apk is split: its first 1000 bytes go out at once and the rest waits
                // for the latch; every other body is sent whole, leaving zero bytes for the second
                // write.
                int first = path.equals("/slow.apk") ? 1000 : body.length;
                out.write(body, 0, first);
                out.flush();
                try {
                    if (first < body.length) {
                        slow.await();
                    }
                    out.write(body, first, body.length - first);
                } catch (Exception e) {
                    // the app hung up
                }
            }
            // Reached after an aborted write too, so the exchange is always closed.
            exchange.close();
        });
        server.start();
        // Plain HTTP requests to HOST are routed through this port, so they reach the local
        // server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        files.put("/CarAssist.apk", APK);
        files.put("/slow.apk", APK);
        // The host gives each test its own external files folder, which the provider serves.
        StorageDirs.cacheDir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cache").getPath();
        // The folder must exist before the download and the tests write CarAssist.apk into it.
        new File(StorageDirs.cacheDir).mkdirs();
    }

    @After
    public void stopServing() {
        slow.countDown();
        server.stop(0);
        // Points the proxy away from the stopped server so that later requests don't reach it.
        System.setProperty("http.proxyPort", "9");
    }

    private void offer(int versionCode, String apk) {
        // versioncode is what gets compared against the installed app: 2 counts as newer in these
        // tests and 1 does not. The url joins HOST with the given path, so the path decides which
        // body, or a 404, the download gets.
        files.put("/upgrade/GSZN.txt", ("{\"name\":\"CarAssist.apk\",\"versionname\":\"2.0\",\"versioncode\":"
                + versionCode + ",\"url\":\"" + HOST + apk + "\",\"changelog\":\"Faster\"}").getBytes());
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, which is enough to start
        // the launch-time version check.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static AlertDialog shownDialog(String messageStart) throws Exception {
        // Matches on the start of the message only, because the shown text also carries the
        // version name and changelog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(messageStart));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private ProgressDialog startDownload() throws Exception {
        // The positive button of the new-version dialog is what starts the download.
        press(shownDialog(activity.getString(R.string.tip_newversion_message)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File apk() {
        return new File(StorageDirs.cacheDir, "CarAssist.apk");
    }

    private static Signature[] signatures(String hex) {
        return new Signature[]{new Signature(hex)};
    }

    /**
     * Makes the package manager report this package info for the path, so even an empty file
     * passes as an APK with the given version and signatures.
     */
    private static void archive(String path, int versionCode, Signature[] signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bcgogo.gszn";
        info.versionCode = versionCode;
        info.signatures = signatures;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(path, info);
    }

    private void signApp(Signature[] signatures) {
        // Sets the signatures the installed app reports, which installApk compares with those of
        // the archive.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;
    }

    @Test
    public void launchCheckOffersNewerVersionAndCachesIt() throws Exception {
        offer(2, "/CarAssist.apk");
        launch();
        AlertDialog dialog = shownDialog(activity.getString(R.string.tip_newversion_message));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Faster"));
        dialog.dismiss();

        // A second check without forcing reuses the result from launch, so the count stays at 1;
        // the button forces a new fetch and raises it to 2.
        OnlineUpgradeManager.getInstance().checkUpdate(false, false);
        shownDialog(activity.getString(R.string.tip_newversion_message)).dismiss();
        assertEquals(1, versionRequests.get());

        activity.findViewById(R.id.btn_upgrade).performClick();
        shownDialog(activity.getString(R.string.tip_newversion_message));
        assertEquals(2, versionRequests.get());
    }

    @Test
    public void olderMalformedOrMissingVersionIsTheLatest() throws Exception {
        offer(1, "/CarAssist.apk");
        launch();
        // Waits for the launch fetch first, so the count ends at 4: one at launch plus one for
        // each of the three clicks.
        waitFor(() -> versionRequests.get() == 1);
        activity.findViewById(R.id.btn_upgrade).performClick();
        shownDialog(activity.getString(R.string.lastest_version)).dismiss();
        // A malformed version file, and then a missing one (404), are both reported as the latest
        // version, like an older versioncode.
        files.put("/upgrade/GSZN.txt", "{oops".getBytes());
        activity.findViewById(R.id.btn_upgrade).performClick();
        shownDialog(activity.getString(R.string.lastest_version)).dismiss();
        files.remove("/upgrade/GSZN.txt");
        activity.findViewById(R.id.btn_upgrade).performClick();
        shownDialog(activity.getString(R.string.lastest_version));
        assertEquals(4, versionRequests.get());
    }

    @Test
    public void quietDownloadGoesOnAndOffersInstall() throws Exception {
        offer(2, "/slow.apk");
        launch();
        ProgressDialog progress = startDownload();
        // After the first 1000 bytes the progress is 1000 * 100 / 65536, which is 1 in integer
        // division.
        waitFor(() -> progress.getProgress() == 1000 * 100 / APK.length);
        // The negative button only hides the dialog; the download goes on, and the install offer
        // then appears with the full 65536 bytes on disk.
        press(progress, ProgressDialog.BUTTON_NEGATIVE);
        assertFalse(progress.isShowing());
        slow.countDown();

        shownDialog(activity.getString(R.string.install_message));
        assertEquals(APK.length, apk().length());
    }

    @Test
    public void cancelledOrFailedDownloadLeavesNoFile() throws Exception {
        offer(2, "/slow.apk");
        launch();
        // The positive button of the progress dialog cancels the download; afterwards neither the
        // APK nor its .part file may remain.
        press(startDownload(), ProgressDialog.BUTTON_POSITIVE);
        slow.countDown();
        String failed = activity.getString(R.string.tip_newversion_download_fail);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk().exists());
        assertFalse(new File(StorageDirs.cacheDir, "CarAssist.apk.part").exists());

        ShadowToast.reset();
        // A URL that gives 404 must fail the same way, with the same toast and no file.
        offer(2, "/missing.apk");
        activity.findViewById(R.id.btn_upgrade).performClick();
        press(shownDialog(activity.getString(R.string.tip_newversion_message)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk().exists());
    }

    @Test
    public void closingTheAppStopsTheDownload() throws Exception {
        offer(2, "/slow.apk");
        launch();
        ProgressDialog progress = startDownload();
        // Destroying the activity must hide the dialog and clear the manager instance; once the
        // held download is released, the 500 ms wait lets its thread finish, and it leaves no file
        // and shows no toast.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        assertNull(OnlineUpgradeManager.getInstance());
        slow.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk().exists());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void releasedManagerShowsNothingMore() throws Exception {
        offer(2, "/slow.apk");
        launch();
        startDownload();
        // After release() the download still completes and writes the file, but no dialog may
        // appear on the main thread.
        OnlineUpgradeManager.getInstance().release();
        slow.countDown();
        waitFor(() -> apk().exists());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        OnlineUpgradeManager.init(activity);
        // A forced check released at once still reaches the server, raising the count to 2, but
        // its answer must not show a dialog.
        OnlineUpgradeManager.getInstance().checkUpdate(false, true);
        OnlineUpgradeManager.getInstance().release();
        waitFor(() -> versionRequests.get() == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadedNewerApkIsOfferedForInstall() throws Exception {
        offer(2, "/CarAssist.apk");
        // An empty file is enough, because archive() supplies its package info; a cached APK with
        // versioncode 2 makes launch offer the install instead of the download.
        new FileOutputStream(apk()).close();
        archive(apk().getPath(), 2, null);
        launch();
        shownDialog(activity.getString(R.string.install_message));
    }

    @Test
    public void installNeedsTheAppsSignature() throws Exception {
        // No version file is offered, so the launch check finds nothing and only installApk is
        // tested.
        launch();
        new FileOutputStream(apk()).close();
        signApp(signatures("a1b2"));

        archive(apk().getPath(), 2, signatures("c3d4"));
        // With a signature that does not match, installApk deletes the file and starts nothing.
        OnlineUpgradeManager.getInstance().installApk();
        assertFalse(apk().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        new FileOutputStream(apk()).close();
        archive(apk().getPath(), 2, signatures("a1b2"));
        OnlineUpgradeManager.getInstance().installApk();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // With a matching signature the APK is opened through the file provider's content URI for
        // the cache folder.
        assertEquals("content://com.bcgogo.gszn.fileprovider/cache/CarAssist.apk", intent.getDataString());
    }

    @Test
    public void upgradeManagerOffersInstallAfterDownload() throws Exception {
        launch();
        signApp(signatures("a1b2"));
        File file = new File(StorageDirs.baseDir, "CarAssist.apk");
        archive(file.getPath(), 2, signatures("a1b2"));
        UpgradeManager.init(activity);
        DownloadManager.getInstance().start(new DownloadTask("CarAssist.apk", UpgradeManager.getInstance(),
                HOST + "/CarAssist.apk", StorageDirs.baseDir));

        press(shownDialog(activity.getString(R.string.install_message)), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file://" + file.getPath(), intent.getDataString());
        assertEquals(APK.length, file.length());
    }

}
