/*
 * Exchanges a short address string with nearby phones over Bluetooth Low Energy: each side
 * publishes its own string as a readable GATT characteristic, advertises the service, and scans
 * for others advertising it, then connects and reads theirs. start checks size and runtime
 * permissions and may hand off to permissions(); begin opens the GATT server and adds the service,
 * and startRadio begins advertising and scanning only once the stack confirms the service was
 * added. Every Bluetooth callback is reposted onto the main-thread handler and dropped unless the
 * session is active and its captured generation still matches, so callbacks from a stopped or
 * restarted session have no effect. Results and failures leave only through Events.emit.
 */
package uk.garvaro.wallet;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Explicit Bluetooth Low Energy nearby-contact exchange. */
final class NearbyWallets {
  /**
   * Receives each outcome as a type string plus a message or address; this class emits error,
   * started, stopped and contact.
   */
  interface Events { void emit(String type, String text); }

  static final UUID SERVICE = UUID.fromString("9fa850bc-3804-4f71-81c4-b16b650c4a01");
  static final UUID CONTACT = UUID.fromString("9fa850bc-3804-4f71-81c4-b16b650c4a02");
  /**
   * Upper bound, in UTF-8 bytes, for the string this phone publishes and for any value read from a
   * peer.
   */
  private static final int MAX = 512;
  final Activity activity;
  final Events events;
  /**
   * Main-looper handler onto which Bluetooth callbacks are reposted, so the callback paths change
   * the fields below on the main thread rather than on Bluetooth binder threads.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Maps a device address to the time of its last connection attempt; it is emptied, not trimmed,
   * once it holds more than 100 entries, and again on stop.
   */
  final Map<String, Long> attempted = new HashMap<>();
  BluetoothAdapter adapter;
  BluetoothGattServer server;
  /**
   * The single outbound connection in flight; while it is non-null, new scan results are ignored,
   * so at most one peer is read at a time.
   */
  BluetoothGatt reading;
  BluetoothLeScanner scanner;
  BluetoothLeAdvertiser advertiser;
  ScanCallback scan;
  AdvertiseCallback advertise;
  String pending;
  volatile boolean active = false;
  byte[] contact;
  boolean permissionPrompt = false;
  /**
   * Bumped by every begin and stop; callbacks capture the value current at begin and compare it,
   * discarding anything left from an earlier session. It is volatile because the GATT client
   * callbacks read it off the main thread.
   */
  volatile int generation = 0;

  NearbyWallets(Activity activity, Events events) {
    this.activity = activity;
    this.events = events;
  }

  /**
   * Always tears down any previous session first. A null address or one over MAX bytes is
   * rejected; for example, a 600-byte address only emits an error. If any permission is missing,
   * the whole set is requested with request code 174 and the address is parked in pending for
   * permissions() to resume.
   */
  void start(String address) {
    stop();
    if (address == null || address.getBytes(StandardCharsets.UTF_8).length > MAX) {
      events.emit("error", "Nearby contact is too large.");
      return;
    }
    ArrayList<String> needed = new ArrayList<>();
    // API 31 and later use the dedicated Bluetooth runtime permissions; older versions need fine
    // location for BLE scanning.
    if (Build.VERSION.SDK_INT >= 31) {
      needed.add(android.Manifest.permission.BLUETOOTH_SCAN);
      needed.add(android.Manifest.permission.BLUETOOTH_ADVERTISE);
      needed.add(android.Manifest.permission.BLUETOOTH_CONNECT);
    } else needed.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
    for (String permission : needed) {
      if (activity.checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        pending = address; permissionPrompt = true;
        activity.requestPermissions(needed.toArray(new String[0]), 174);
        return;
      }
    }
    begin(address);
  }

  /**
   * Clears the prompt state and pending before checking, so a second call does nothing further. An
   * empty array means the dialog was dismissed, and any single denial aborts; begin runs only when
   * every result is granted and an address was parked.
   */
  void permissions(int[] results) {
    permissionPrompt = false;
    String address = pending; pending = null;
    if (results.length == 0) { events.emit("error", "Nearby permission was cancelled."); return; }
    for (int result : results) {
      if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        events.emit("error", "Bluetooth Nearby permission is needed. On older Android versions, scanning also requires Location permission and Location enabled.");
        return;
      }
    }
    if (address != null) begin(address);
  }

  /**
   * Marks the session active and claims a new generation before opening the server, so the server
   * callbacks capture the right gen. An IllegalStateException message is shown as it stands; any
   * other exception, such as a SecurityException, becomes a generic message. Both go through
   * error(), which also closes a server that was already opened.
   */
  void begin(String address) {
    try {
      BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = manager == null ? null : manager.getAdapter();
      if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Turn Bluetooth on, then try again.");
      // Advertising is required, so phones that can only scan are refused rather than running a
      // one-way session.
      if (!adapter.isMultipleAdvertisementSupported()) throw new IllegalStateException("This phone cannot advertise a nearby wallet. Use your QR code instead.");
      scanner = adapter.getBluetoothLeScanner(); advertiser = adapter.getBluetoothLeAdvertiser();
      if (scanner == null || advertiser == null) throw new IllegalStateException("Bluetooth discovery is unavailable.");
      contact = address.getBytes(StandardCharsets.UTF_8); active = true;
      final int gen = ++generation;
      server = manager.openGattServer(activity, new BluetoothGattServerCallback() {
        @Override public void onServiceAdded(int status, BluetoothGattService service) {
          // Radio work waits for this confirmation, so a peer that connects finds the
          // characteristic already in place.
          handler.post(() -> {
            if (!active || gen != generation) return;
            if (status != BluetoothGatt.GATT_SUCCESS) { error("Unable to publish nearby contact."); return; }
            startRadio(gen);
          });
        }
        @Override public void onCharacteristicReadRequest(BluetoothDevice device, int request,
            int offset, BluetoothGattCharacteristic characteristic) {
          handler.post(() -> {
            if (!active || gen != generation || server == null) return;
            try {
              // Reads are served by offset: a 30-byte contact read at offset 22 returns the last 8
              // bytes, and offset 30 returns an empty value. A different characteristic or an
              // offset outside 0 to length is answered with GATT_INVALID_OFFSET.
              if (!CONTACT.equals(characteristic.getUuid()) || offset < 0 || offset > contact.length)
                server.sendResponse(device, request, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
              else server.sendResponse(device, request, BluetoothGatt.GATT_SUCCESS, offset,
                  Arrays.copyOfRange(contact, offset, contact.length));
            } catch (SecurityException ignored) { error("Bluetooth permission was removed."); }
          });
        }
      });
      if (server == null) throw new IllegalStateException("Unable to open Bluetooth contact service.");
      BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      service.addCharacteristic(new BluetoothGattCharacteristic(CONTACT,
          BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
      if (!server.addService(service)) throw new IllegalStateException("Unable to add Bluetooth contact service.");
      // Two-minute session limit; the gen check keeps a timer from an older session from stopping
      // a newer one.
      handler.postDelayed(() -> { if (active && gen == generation) { stop();
        events.emit("stopped", "Nearby session ended. Tap Find nearby wallets to start again."); } },
        120_000L);
    } catch (Exception e) {
      error(e instanceof IllegalStateException ? e.getMessage()
          : "Unable to start Bluetooth discovery. Check Bluetooth and permissions.");
    }
  }

  /**
   * Starts advertising and scanning under the same gen. The advertisement carries only the service
   * UUID and no device name, is connectable so peers can read the characteristic, and times out
   * after 120000 ms, in line with the session limit.
   */
  void startRadio(final int gen) {
    try {
      advertise = new AdvertiseCallback() {
        @Override public void onStartFailure(int code) { handler.post(() -> { if (active && gen == generation) error("Bluetooth advertising failed (" + code + "). Try again or use QR."); }); }
        @Override public void onStartSuccess(AdvertiseSettings settings) { handler.post(() -> { if (active && gen == generation) events.emit("started", "Visible to nearby Chash wallets for two minutes. Keep this screen open."); }); }
      };
      advertiser.startAdvertising(new AdvertiseSettings.Builder()
          .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
          .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_LOW).setConnectable(true)
          .setTimeout(120_000).build(), new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(SERVICE))
          .setIncludeDeviceName(false).build(), advertise);
      scan = new ScanCallback() {
        @Override public void onScanFailed(int code) { handler.post(() -> { if (active && gen == generation) error("Bluetooth scan failed (" + code + "). Try again shortly."); }); }
        @Override public void onScanResult(int callbackType, ScanResult result) { handler.post(() -> {
          // Ignores results while a read is in flight. Each device is tried at most once per 15
          // seconds: a device first tried at t=0 is skipped at t=10 s and tried again at t=16 s.
          if (!active || gen != generation || reading != null) return;
          try {
            String address = result.getDevice().getAddress(); long now = System.currentTimeMillis();
            if (now - attempted.getOrDefault(address, 0L) < 15_000) return;
            if (attempted.size() > 100) attempted.clear(); attempted.put(address, now);
            read(result.getDevice(), gen);
          } catch (SecurityException ignored) { error("Bluetooth permission was removed."); }
        }); }
      };
      // The filter on the service UUID means only devices advertising this exchange are reported.
      scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
          new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
    } catch (Exception ignored) { error("Unable to scan nearby wallets. Check Bluetooth permissions."); }
  }

  /**
   * Opens a direct, non-auto-connect LE link and walks connect, service discovery and
   * characteristic read; every failing step calls done, which closes the connection on the main
   * thread and clears reading only if it still points at this one.
   */
  void read(BluetoothDevice device, final int gen) {
    reading = device.connectGatt(activity, false, new BluetoothGattCallback() {
      void done(BluetoothGatt gatt) { handler.post(() -> { if (reading == gatt) reading = null; gatt.close(); }); }
      @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        // Runs on a Bluetooth thread, hence the volatile active and generation; a failed link or a
        // stale session just closes.
        if (status != BluetoothGatt.GATT_SUCCESS || state != BluetoothProfile.STATE_CONNECTED || !active || gen != generation) { done(gatt); return; }
        try { gatt.discoverServices(); } catch (SecurityException ignored) { done(gatt); }
      }
      @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (!active || gen != generation) { done(gatt); return; }
        BluetoothGattService service = gatt.getService(SERVICE); BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CONTACT);
        try { if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !gatt.readCharacteristic(characteristic)) done(gatt); }
        catch (SecurityException ignored) { done(gatt); }
      }
      @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Below API 33 the value comes from the characteristic object; the version check keeps
        // this overload from duplicating the byte-array overload on newer releases.
        if (Build.VERSION.SDK_INT < 33) value(gatt, characteristic, characteristic.getValue(), status);
      }
      @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) { value(gatt, characteristic, value, status); }
      void value(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        // Accepts a successful read of the contact characteristic of at most MAX bytes and emits
        // it only if the session is still current; the connection is closed whatever the outcome.
        if (status == BluetoothGatt.GATT_SUCCESS && CONTACT.equals(characteristic.getUuid()) && value != null && value.length <= MAX) {
          final String address = new String(value, StandardCharsets.UTF_8); handler.post(() -> { if (active && gen == generation) events.emit("contact", address); });
        } done(gatt);
      }
    }, BluetoothDevice.TRANSPORT_LE);
    // Captures this connection so the 6-second watchdog closes it only if no later read has
    // replaced it, which frees reading so scan results are handled again.
    final BluetoothGatt current = reading;
    handler.postDelayed(() -> { if (reading == current) { reading = null; current.close(); } }, 6_000L);
  }

  /**
   * Stops first, so every error event reports a session that is already torn down.
   */
  void error(String message) { stop(); events.emit("error", message); }

  /**
   * Marks the session inactive and bumps the generation before anything else, so later callbacks
   * fail their gen check; removeCallbacksAndMessages drops queued posts and timers. Clearing
   * pending means a permission result arriving after stop starts nothing. The stop calls are
   * wrapped because they may throw, for example once permissions are revoked, and every release
   * checks for null, so repeated calls or calls before any start are fine.
   */
  void stop() {
    active = false; ++generation; pending = null; handler.removeCallbacksAndMessages(null);
    try { if (scanner != null && scan != null) scanner.stopScan(scan); } catch (Exception ignored) {}
    try { if (advertiser != null && advertise != null) advertiser.stopAdvertising(advertise); }
    catch (Exception ignored) {}
    if (reading != null) { reading.close(); reading = null; }
    if (server != null) { server.close(); server = null; }
    scan = null; advertise = null; contact = null; attempted.clear();
  }
}
