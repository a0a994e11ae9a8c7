/*
 * Drives the device dialogs through MainActivity's buttons and checks their rows, their picks and
 * the state these change. Devices are announced over real UDP to the app's listener on loopback
 * and bound by writing the store directly. Because the listener is static and keeps every device
 * heard in earlier tests, assertions find heard rows by serial or count searched devices instead
 * of fixing positions past the bound ones. ShadowAlertDialog supplies the latest dialog, whose
 * view is the list.
 */
package com.car.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bcgogo.gszn.R;
import com.car.cloud.CloudStore;
import com.car.control.AppTest;
import com.car.control.MainActivity;
import com.car.control.dvr.DvrManager;
import com.car.control.util.NetworkListener;
import com.car.control.util.NetworkListener.NetworkDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CloudDialogsTest extends AppTest {

    private MainActivity activity;

    @Before
    public void startApp() {
        // Each test gets a new Application whose onCreate calls DvrManager.start again, which
        // changes nothing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Announces a dashcam to the app's listener, as the dashcam does, and waits until it is heard.
     */
    private static void hear(String serial) throws Exception {
        announce("{\"name\":\"cam " + serial + "\",\"serial\":\"" + serial + "\",\"model\":\"X9\"}");
        // The datagram is handled on the listener thread, so this waits until the LAN list has it.
        waitFor(() -> serials(DvrManager.getInstance().getLanDevices()).contains(serial));
    }

    private static void announce(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Sends from an ephemeral port; the socket is closed right after.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(),
                    NetworkListener.PORT));
        }
    }

    private static List<String> serials(List<NetworkDevice> devices) {
        List<String> serials = new ArrayList<>();
        for (NetworkDevice device : devices) {
            serials.add(device.serial);
        }
        return serials;
    }

    private ListView open(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The dialog's view is taken as a ListView, so open only suits list dialogs.
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void click(ListView lv, int position) {
        // Builds a fresh row for the click and passes the position as id, as getItemId does.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static String text(ListView lv, int position) {
        // Header rows are TextViews and device rows CheckBoxes, which extend TextView, so this
        // reads both.
        return ((TextView) lv.getAdapter().getView(position, null, lv)).getText().toString();
    }

    /**
     * Logs in and binds SN-A (model X1, current) and SN-B (model X2).
     */
    private static void bindTwoDevices(String unionId) {
        login(unionId);
        bindDevice("SN-A", "X1", 0);
        bindDevice("SN-B", "X2", 0);
        CloudStore store = CloudConfig.getStore();
        // get(0) is SN-A because getDevices keeps insertion order.
        store.setCurrentDevice(store.getDevices().get(0));
    }

    @Test
    public void pickerListsBoundAndHeardDevicesAndSelectsOne() throws Exception {
        bindTwoDevices("u1");
        // Stores an alias for SN-B under its id in the default preferences; the row below shows
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("SN-B", "Garage").commit();
        // Not JSON at all, so the listener skips it.
        announce("not json");
        // Lacks serial, so getString throws and nothing is stored; the assertion below checks that
        // no null serial got in.
        announce("{\"name\":\"no serial\"}");
        hear("SN-B");
        hear("SN-C");
        assertFalse(serials(DvrManager.getInstance().getSearchedDevices()).contains(null));

        ListView lv = open(R.id.btn_device_select);
        ListAdapter adapter = lv.getAdapter();
        assertEquals(activity.getString(R.string.title_bond_device), text(lv, 0));
        assertFalse(adapter.isEnabled(0));
        // Bound rows follow the header in rowid order: SN-A at 1, SN-B at 2.
        CheckBox current = (CheckBox) adapter.getView(1, null, lv);
        CheckBox onLan = (CheckBox) adapter.getView(2, null, lv);
        assertEquals("SN-A\nX1", current.getText().toString());
        assertSame(Typeface.DEFAULT_BOLD, current.getTypeface());
        // SN-B is heard but not current, so its row is not bold.
        assertNotSame(Typeface.DEFAULT_BOLD, onLan.getTypeface());
        assertEquals("Garage\nX2", onLan.getText().toString());
        // SN-B is on the LAN, so its row takes the LAN colour.
        assertNotEquals(current.getCurrentTextColor(), onLan.getCurrentTextColor());
        // The second header comes after the two bound rows.
        assertFalse(adapter.isEnabled(3));
        int heard = -1;
        // Heard rows start at 4; SN-B is left out since it is bound, and other tests' devices may
        // sit among them.
        for (int i = 4; i < adapter.getCount(); i++) {
            String serial = ((NetworkDevice) adapter.getItem(i)).serial;
            assertNotEquals("SN-B", serial);
            if (serial.equals("SN-C")) {
                heard = i;
            }
        }
        assertEquals("cam SN-C\nSN-C", text(lv, heard));

        // Picking a heard device selects it and closes the dialog.
        click(lv, heard);
        assertEquals("SN-C", DvrManager.getSelectedDevice().serial);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Row 2 is SN-B: it becomes current, and being on the LAN it also becomes the selected
        // device.
        click(open(R.id.btn_device_select), 2);
        // The current name is the id, not the alias shown in the row.
        assertEquals("SN-B", CloudConfig.getCurrentDeviceName());
        assertEquals("SN-B", DvrManager.getSelectedDevice().serial);
    }

    @Test
    public void pickerWithoutStoreListsEveryHeardDevice() throws Exception {
        hear("SN-D");
        ListView lv = open(R.id.btn_device_select);
        // With no logged-in store, row 1 is the header of heard devices.
        assertEquals(activity.getString(R.string.title_available_device), text(lv, 1));
        // The two leading rows plus every device ever heard, silent ones included.
        assertEquals(2 + DvrManager.getInstance().getSearchedDevices().size(), lv.getAdapter().getCount());
    }

    @Test
    public void pickerShowsPlaceholderWhenEveryHeardDeviceIsBound() throws Exception {
        hear("SN-E");
        login("u2");
        List<String> heard = serials(DvrManager.getInstance().getSearchedDevices());
        for (String serial : heard) {
            // Binding all searched serials leaves no heard device unbound.
            bindDevice(serial, "X9", 0);
        }
        CloudConfig.getStore().setCurrentDevice(CloudConfig.getStore().getDevices().get(0));

        ListView lv = open(R.id.btn_device_select);
        // Header, N bound rows, header, placeholder: N + 3.
        assertEquals(heard.size() + 3, lv.getAdapter().getCount());
        assertEquals(activity.getString(R.string.tip_no_searched_device) + "\n"
                + activity.getString(R.string.no_recorder), text(lv, heard.size() + 2));
        NetworkDevice selected = DvrManager.getSelectedDevice();
        // The placeholder changes no selection.
        click(lv, heard.size() + 2);
        assertSame(selected, DvrManager.getSelectedDevice());
    }

    @Test
    public void deviceLeavesTheLanWhenItFallsSilent() throws Exception {
        hear("SN-F");
        // Ten seconds passes the five-second window of getLanDevices.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertFalse(serials(DvrManager.getInstance().getLanDevices()).contains("SN-F"));
        assertTrue(serials(DvrManager.getInstance().getSearchedDevices()).contains("SN-F"));
        // With SN-F off the LAN nothing matches, and the selection is cleared.
        DvrManager.getInstance().selectBondDevice("SN-F");
        assertNull(DvrManager.getSelectedDevice());
    }

    @Test
    public void boundListMakesAnotherDeviceCurrent() throws Exception {
        bindTwoDevices("u3");

        // This list has no header: positions 0 and 1 are SN-A and SN-B.
        click(open(R.id.btn_bond_devices), 1);
        assertEquals("SN-B", CloudConfig.getCurrentDeviceName());

        final List<String> told = new ArrayList<>();
        CloudDialogs.BondDeviceListener listener = item -> told.add(item.getDeviceId());
        CloudDialogs.showDeviceSelectList(activity, 0, listener);
        // SN-B is already current, so the listener hears nothing.
        click((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 1);
        CloudDialogs.showDeviceSelectList(activity, 0, listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Changing to SN-A tells the listener once and closes the dialog.
        click((ListView) shadowOf(dialog).getView(), 0);
        assertEquals("SN-A", CloudConfig.getCurrentDeviceName());
        assertEquals(1, told.size());
        assertEquals("SN-A", told.get(0));
        assertTrue(CloudDialogs.bondMode);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void listDialogHandsOnThePickAfterClosing() {
        final int[] picked = {-1};
        // The callback gets the picked position.
        CloudDialogs.showListDialog(activity, "t", new String[]{"one", "two"},
                (parent, view, position, id) -> picked[0] = position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) shadowOf(dialog).getView();
        assertEquals("two", text(lv, 1));
        click(lv, 1);
        assertEquals(1, picked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unreadBadgeWrapsTheButtonInPlace() {
        View button = activity.findViewById(R.id.btn_upgrade);
        ViewGroup parent = (ViewGroup) button.getParent();
        int index = parent.indexOfChild(button);
        ViewGroup.LayoutParams params = button.getLayoutParams();

        // Moves the button into a FrameLayout together with a badge ImageView.
        CloudDialogs.showUnreadBadge(activity, R.id.btn_upgrade);

        // The frame takes the button's index and reuses its LayoutParams object.
        FrameLayout frame = (FrameLayout) parent.getChildAt(index);
        assertEquals(3, parent.getChildCount());
        assertSame(params, frame.getLayoutParams());
        assertSame(button, frame.getChildAt(0));
        assertTrue(frame.getChildAt(1) instanceof ImageView);
    }

}
