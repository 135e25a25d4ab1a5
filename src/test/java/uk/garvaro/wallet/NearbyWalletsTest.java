/*
 * Drives MainActivity's Find nearby wallets button under Robolectric's Bluetooth shadows. The
 * tests check NearbyWallets through the screen's event list and its server, reading and active
 * fields. Each test sets the address field and clicks Find, then plays the system's part: it
 * invokes the captured GATT server, scan and GATT client callbacks, or dispatches a permission
 * result. It idles the main looper so that whatever those callbacks post has run before it
 * asserts.
 */
package uk.garvaro.wallet;

import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NearbyWalletsTest {
  static final String MINE = "wallet_1mine", PEER = "wallet_3peer";
  ActivityController<MainActivity> screen;
  MainActivity activity;
  BluetoothAdapter adapter;

  @Before public void open() {
    // Bluetooth is switched on before the screen is built, since with it off Find only reports
    // Turn Bluetooth on.
    adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    activity = screen.get();
  }

  /**
   * Granting all three Bluetooth permissions lets Find start without the dialog; the permission
   * test leaves this out so that Find asks.
   */
  void grant() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT); }

  void find(String address) {
    ((EditText) activity.findViewById(R.id.address)).setText(address);
    activity.findViewById(R.id.find).performClick();
    shadowOf(getMainLooper()).idle();
  }

  String shown() { return ((TextView) activity.findViewById(R.id.events)).getText().toString(); }

  @Test public void exchangesAddressesWithANearbyPhone() {
    grant();
    find(MINE);
    BluetoothGattServerCallback server = shadowOf(activity.nearby.server).getGattServerCallback();
    server.onServiceAdded(BluetoothGatt.GATT_SUCCESS, null);
    shadowOf(getMainLooper()).idle();
    assertTrue(shown(), shown().contains("Visible to nearby"));

    // A peer reads this phone's characteristic from offset 7.
    BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    // MINE is 12 bytes, so a read from offset 7 skips wallet_ and the response asserted below
    // holds the remaining 1mine.
    server.onCharacteristicReadRequest(peer, 1, 7, new BluetoothGattCharacteristic(NearbyWallets.CONTACT, 0, 0));
    shadowOf(getMainLooper()).idle();
    assertArrayEquals("1mine".getBytes(StandardCharsets.UTF_8), shadowOf(activity.nearby.server).getResponses().get(0));

    // This phone scans the peer, connects and reads its address.
    shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
        .onScanResult(0, new ScanResult(peer, null, 0, 0));
    shadowOf(getMainLooper()).idle();
    // The scan result for the peer makes this phone open a GATT client, kept in reading until the
    // peer's address has arrived.
    BluetoothGatt gatt = activity.nearby.reading;
    BluetoothGattService service = new BluetoothGattService(NearbyWallets.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic contact = new BluetoothGattCharacteristic(NearbyWallets.CONTACT,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    contact.setValue(PEER);
    service.addCharacteristic(contact);
    // Registering the service on the shadow GATT lets the discovery after connecting find CONTACT
    // with PEER as its value.
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    shadowOf(getMainLooper()).idle();
    assertTrue(shown(), shown().contains("Nearby wallet: " + PEER));
    assertNull(activity.nearby.reading);
  }

  @Test public void refusesOversizedAddressAndBluetoothOff() {
    grant();
    // An address of 513 characters is refused before any GATT server is opened.
    find("x".repeat(513));
    assertTrue(shown().contains("too large"));
    assertNull(activity.nearby.server);
    shadowOf(adapter).setEnabled(false);
    find(MINE);
    assertTrue(shown().contains("Turn Bluetooth on"));
  }

  /** Hands the dialog's answer to the screen as the system does. */
  void answer(int[] results) {
    // Robolectric routes a result for the requestPermissions target with code 174 to
    // onRequestPermissionsResult. A null Intent means the dialog was dismissed. The names are left
    // null because MainActivity hands only the results to NearbyWallets.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 174, Activity.RESULT_OK,
        results == null ? null : new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
            new String[results.length]).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  @Test public void asksForPermissionsAndResumesOnlyWhenAllAreGranted() {
    find(MINE);
    // Without granted permissions, Find requests them with code 174, the only code that
    // MainActivity forwards.
    assertEquals(174, shadowOf(activity).getLastRequestedPermission().requestCode);
    screen.pause().resume(); // the dialog pauses the screen; the parked address stays
    int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
    // One denied entry among the three is enough for the refusal message.
    answer(new int[] {granted, denied, granted});
    assertTrue(shown().contains("Bluetooth Nearby permission is needed"));
    find(MINE);
    answer(null); // the dialog was dismissed
    assertTrue(shown().contains("Nearby permission was cancelled"));
    find(MINE);
    grant();
    screen.pause().resume();
    answer(new int[] {granted, granted, granted});
    assertNotNull(activity.nearby.server);
  }

  @Test public void sessionEndsAfterTwoMinutesOrWhenTheScreenPauses() {
    grant();
    find(MINE);
    shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
    assertTrue(shown().contains("Nearby session ended"));
    assertFalse(activity.nearby.active);
    find(MINE);
    assertTrue(activity.nearby.active);
    // With permissions already granted, no dialog is pending, so onPause stops the session and the
    // server field goes back to null.
    screen.pause();
    assertFalse(activity.nearby.active);
    assertNull(activity.nearby.server);
  }
}
