// Stand-in for FastBle (com.clj.fastble), which no registry serves: the called members of its
// BleManager, working against the devices in range here (the stand-in earbuds, standin.Earbud).
// Every callback is delivered on the main thread, as FastBle does.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Earbud;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final int MTU_PACKET = 20;

    private Application context;
    private Handler handler;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int operateTimeout = 5000;
    private long connectOverTime = 10000;
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BleGattCallback> gattCallbacks = new HashMap<>();
    private Runnable scanEnd;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Ignored here: this stub never retries a failed connect, unlike FastBle, which reconnects up
     * to count times at the given interval.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public int getOperateTimeout() {
        return operateTimeout;
    }

    /**
     * This stub only checks for an adapter, unlike FastBle, which also asks the package manager
     * for the Bluetooth LE feature.
     */
    public boolean isSupportBle() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth() {
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    private void post(Runnable r, long delay) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(r, delay);
    }

    private boolean matches(Earbud earbud) {
        if (scanRule.getDeviceMac() != null && !scanRule.getDeviceMac().isEmpty() && !scanRule.getDeviceMac().equalsIgnoreCase(earbud.mac)) {
            return false;
        }
        UUID[] uuids = scanRule.getServiceUuids();
        if (uuids != null && uuids.length > 0 && !Arrays.asList(uuids).contains(UUID.fromString(Earbud.SERVICE))) {
            return false;
        }
        String[] names = scanRule.getDeviceNames();
        if (names == null || names.length == 0) {
            return true;
        }
        for (String name : names) {
            if (scanRule.isFuzzy() ? earbud.name.contains(name) : earbud.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private BleDevice toDevice(String mac) {
        Earbud earbud = Earbud.find(mac);
        return new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase()),
                earbud == null ? null : earbud.name, earbud == null ? 0 : earbud.rssi,
                earbud == null ? new byte[0] : earbud.scanRecord());
    }

    public void scan(final BleScanCallback callback) {
        if (scanEnd != null) {
            post(() -> callback.onScanStarted(false), 0);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        post(() -> callback.onScanStarted(true), 0);
        for (Earbud earbud : Earbud.inRange()) {
            if (matches(earbud)) {
                final BleDevice device = toDevice(earbud.mac);
                found.add(device);
                post(() -> {
                    callback.onLeScan(device);
                    callback.onScanning(device);
                }, 0);
            }
        }
        scanEnd = () -> {
            scanEnd = null;
            callback.onScanFinished(found);
        };
        post(scanEnd, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanEnd != null) {
            handler.removeCallbacks(scanEnd);
            post(scanEnd, 0);
        }
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(toDevice(mac), callback);
    }

    /**
     * This stub does not check whether Bluetooth is on before connecting, unlike FastBle, which
     * fails the connect when it is off.
     */
    public BluetoothGatt connect(final BleDevice device, final BleGattCallback callback) {
        post(callback::onStartConnect, 0);
        Earbud earbud = Earbud.find(device.getMac());
        if (earbud == null || !Earbud.inRange().contains(earbud)) {
            post(() -> callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")), connectOverTime);
            return null;
        }
        final BluetoothGatt gatt = device.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
        });
        gatts.put(device.getMac(), gatt);
        gattCallbacks.put(device.getMac(), callback);
        post(() -> callback.onConnectSuccess(device, gatt, BluetoothGatt.GATT_SUCCESS), 0);
        return gatt;
    }

    public boolean isConnected(BleDevice device) {
        return device != null && gatts.containsKey(device.getMac());
    }

    public void disconnect(final BleDevice device) {
        final BluetoothGatt gatt = gatts.remove(device.getMac());
        final BleGattCallback callback = gattCallbacks.remove(device.getMac());
        Earbud earbud = Earbud.find(device.getMac());
        if (earbud != null) {
            earbud.disconnected();
        }
        if (gatt != null && callback != null) {
            post(() -> callback.onDisConnected(true, device, gatt, 0), 0);
        }
    }

    public void disconnectAllDevice() {
        for (String mac : new ArrayList<>(gatts.keySet())) {
            disconnect(toDevice(mac));
        }
    }

    public void destroy() {
        disconnectAllDevice();
    }

    private Earbud connected(BleDevice device) {
        return isConnected(device) ? Earbud.find(device.getMac()) : null;
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    public void write(BleDevice device, String service, String uuid, byte[] data, BleWriteCallback callback) {
        write(device, service, uuid, data, true, callback);
    }

    public void write(BleDevice device, String service, String uuid, byte[] data, boolean split, final BleWriteCallback callback) {
        Earbud earbud = connected(device);
        if (earbud == null) {
            post(() -> callback.onWriteFailure(notConnected()), 0);
            return;
        }
        int size = split ? MTU_PACKET : Math.max(data.length, 1);
        final int total = (data.length + size - 1) / size;
        for (int i = 0; i < total; i++) {
            final int current = i + 1;
            final byte[] packet = Arrays.copyOfRange(data, i * size, Math.min(data.length, (i + 1) * size));
            post(() -> callback.onWriteSuccess(current, total, packet), 0);
            earbud.write(uuid, packet); // what the earbud answers comes after the write's own callback
        }
    }

    public void notify(BleDevice device, String service, String uuid, final BleNotifyCallback callback) {
        Earbud earbud = connected(device);
        if (earbud == null) {
            post(() -> callback.onNotifyFailure(notConnected()), 0);
            return;
        }
        earbud.listen(uuid, data -> post(() -> callback.onCharacteristicChanged(data), 0));
        post(callback::onNotifySuccess, 0);
    }

    public void stopNotify(BleDevice device, String service, String uuid) {
        Earbud earbud = Earbud.find(device.getMac());
        if (earbud != null) {
            earbud.listen(uuid, null);
        }
    }

    public void read(BleDevice device, String service, String uuid, final BleReadCallback callback) {
        Earbud earbud = connected(device);
        if (earbud == null) {
            post(() -> callback.onReadFailure(notConnected()), 0);
            return;
        }
        final byte[] data = earbud.read(uuid);
        post(() -> callback.onReadSuccess(data), 0);
    }
}
