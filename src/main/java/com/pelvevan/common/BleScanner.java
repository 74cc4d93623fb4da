/*
 * Scans for Bluetooth LE advertisements and keeps one BluetoothSession per device address for
 * devices whose name starts with "pelvevan", reporting them to a ScanListener. Scan callbacks feed
 * onDeviceFound, which creates or refreshes sessions in a concurrent map. Two HandlerThread
 * timers, each ticking every two seconds while scanning, compute a trimmed-average RSSI and
 * distance, and flag devices that stopped advertising. startScanning starts the scan and both
 * timers. stopScanning clears the scanning flag and tears them down.
 */
package com.pelvevan.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelvevan.main.R;
import com.pelvevan.model.BluetoothSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleScanner {
    private static String TAG = "BleScanner";

    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private ScanCallback scanCallback;
    /**
     * Volatile because the two timer threads read it to decide whether to reschedule themselves.
     */
    public volatile boolean scanning = false;
    private BluetoothAdapter bluetoothAdapter;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    public ScanListener listener;
    private Context context;
    /**
     * Keyed by device address. A ConcurrentHashMap lets the timer threads iterate while scan
     * callbacks add or update entries.
     */
    private Map<String, BluetoothSession> devices = new ConcurrentHashMap<>();
    private HandlerThread rssiThread = null, outrangeThread = null;
    private Handler rssiHandler, outrangeHandler;

    @SuppressLint("NewApi")
    public BleScanner(Context activity) {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        context = activity;
        // The context must implement ScanListener, or this cast throws ClassCastException.
        listener = (ScanListener) context;

    }

    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device != null && scanRecord != null) {
            // A known address only refreshes its session. Resetting attempts and setting seen is
            // what keeps the out-of-range check from firing.
            if (devices != null && devices.containsKey(device.getAddress())) {
                BluetoothSession session = devices.get(device.getAddress());
                session.setRssi(rssi);
                session.getRssiValues().add(rssi);
                session.setSeen(true);
                session.setAttempts(0);
                session.setScanRecord(bytesToHex(trimTrailingZeros(scanRecord)));
                // Add-then-trim keeps the window at most ten readings, dropping the oldest. The
                // RSSI timer waits for exactly ten.
                if (session.getRssiValues() != null && session.getRssiValues().size() > 10)
                    session.getRssiValues().remove(0);
            } else {
                String name = device.getName();
                // Matching ignores case, so "PELVEVAN-x" qualifies. The type is Remote only when
                // the whole name equals the pelvevan_remot string resource.
                if (name != null && !name.equalsIgnoreCase("") && !name.equalsIgnoreCase("null") && name.toLowerCase().startsWith("pelvevan")) {
                    addDevice(device, rssi, false, scanRecord, name.equalsIgnoreCase(context.getString(R.string.pelvevan_remot))
                            ? DeviceType.Pelvevan_Remote : DeviceType.Pelvevan_Lite);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    /**
     * Strips zero padding from the raw advertisement: [1, 2, 0, 0] becomes [1, 2], and an all-zero
     * array becomes empty.
     */
    static byte[] trimTrailingZeros(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            --i;
        }

        return Arrays.copyOf(data, i + 1);
    }

    protected static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF stops negative bytes from sign-extending. For example, (byte)0xAB
            // gives v = 171 and the characters "AB".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Creates the thread and handler lazily, then posts one message due in two seconds.
     * rssiCallback posts the next one, which makes it a repeating tick.
     */
    private void scheduleRssiTimer() {
        if (rssiThread == null) {
            rssiThread = new HandlerThread("rssiTimerHandlerThread");
            rssiThread.start();
        }

        if (rssiHandler == null) {
            rssiHandler = new Handler(rssiThread.getLooper(), rssiCallback);
        }
        rssiHandler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Nulling both fields makes the next scheduleRssiTimer start a fresh thread, since a quit
     * thread cannot be restarted.
     */
    private void stopRssiTimer() {
        if (rssiHandler != null) {
            rssiHandler.removeCallbacksAndMessages(null);
            rssiHandler = null;
        }
        if (rssiThread != null) {
            rssiThread.quit();
            rssiThread = null;
        }
    }

    Handler.Callback rssiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Runs on rssiThread, so listener calls from here arrive off the main thread.
            if (devices != null && devices.size() > 0) {
                Iterator<Map.Entry<String, BluetoothSession>> iterator = devices.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, BluetoothSession> item = iterator.next();
                    BluetoothSession session = item.getValue();
                    try {
                        // Sessions with fewer than ten readings are still passed to
                        // onDeviceUpdated, with their previous averages.
                        if (session.getRssiValues() != null && session.getRssiValues().size() >= 10) {
                            ArrayList<Integer> cloneValues = new ArrayList<>();
                            cloneValues.addAll(session.getRssiValues());

                            Collections.sort(cloneValues);
                            int size = cloneValues.size();
                            if (size > 0) {
                                // With ten readings: 200 / 100 = 2, so the two lowest and two
                                // highest are dropped and six are averaged. For readings -70 to
                                // -61, that leaves -68 to -63, sum -393, and -393 / 6 = -65 after
                                // integer truncation.
                                int possiblePercentage = size * 20;
                                int highTrimCount = possiblePercentage / 100;
                                int lowTrimCount = possiblePercentage / 100;
                                for (int i = 0; i < lowTrimCount; ++i) {
                                    cloneValues.remove(0);
                                }
                                for (int i = 0; i < highTrimCount; ++i) {
                                    cloneValues.remove(cloneValues.size() - 1);
                                }
                            }
                            int sum = 0;
                            for (int i = 0; i < cloneValues.size(); i++) {
                                sum += cloneValues.get(i);
                            }
                            session.setRssiSum(sum);
                            final int rssi = sum / cloneValues.size();
                            session.setAverageRssi(rssi);


                            // -60 serves as the reference RSSI. For an average of -65 the result
                            // is about 1.78, so distance becomes 1 and preciseDistance 1.77. Both
                            // are truncated through the string form, not rounded.
                            double distance = CommonUtils.calculateDistance(-60, rssi);
                            String distanceStr =String.valueOf(distance);
                            String wholeDistance=distanceStr.substring(0,distanceStr.indexOf("."));
                            float preciseDistance =Float.valueOf(distanceStr.substring(0,distanceStr.indexOf(".")+3));

                            session.setDistance(Integer.valueOf(wholeDistance));
                            session.setPreciseDistance(preciseDistance);

                            listener.onDeviceUpdated(session);
                        } else {
                            listener.onDeviceUpdated(session);
                        }
                    } catch (Exception exception) {
                        Log.e(TAG, "exe 1 : " + exception.getMessage());
                    }
                }
            }
            if (scanning) scheduleRssiTimer();
            return false;
        }
    };

    Handler.Callback outrangeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (devices != null && devices.size() > 0) {
                Iterator<Map.Entry<String, BluetoothSession>> iterator = devices.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, BluetoothSession> item = iterator.next();
                    BluetoothSession session = item.getValue();
                    try {
                        // attempts counts ticks since the last sighting, because onDeviceFound
                        // resets it to 0. A silent device is reported on its fifth tick, about ten
                        // seconds later, and on every tick after that until it is seen again or
                        // removed.
                        int attempts = session.getAttempts() + 1;
                        session.setAttempts(attempts);
                        if (!session.isSeen() && attempts > 4) {
                            listener.onDeviceOutOfRange(session);
                        }
                        // Clearing seen each tick means only an advertisement before the next tick
                        // counts as a sighting.
                        session.setSeen(false);
                    } catch (Exception exception) {
                        Log.e(TAG, "exe 2 : " + exception.getMessage());
                    }
                }
            }
            if (scanning) scheduleOutrangeCheck();
            return false;
        }
    };

    private void createScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only built on Lollipop and later. Older releases use leScanCallback instead.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    final byte[] scanRecord = result.getScanRecord().getBytes();
                    onDeviceFound(device, rssi, scanRecord);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }
            };
        }
    }

    @SuppressLint("NewApi")
    public void startScanning() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            // Low-latency mode with an empty filter list delivers every advertisement. Name
            // filtering happens in onDeviceFound.
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            scanSettings = builder.build();
            leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            createScanCallback();
            // getBluetoothLeScanner returns null when Bluetooth is off. scanning then stays false,
            // so each timer below runs a single tick and does not reschedule.
            if (leScanner != null) {
                scanning = true;
                leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }
        }

        scheduleRssiTimer();

        scheduleOutrangeCheck();
    }

    /**
     * Builds a fresh session seeded with one RSSI reading and a distance worked out as in
     * rssiCallback. It replaces any session already stored for the address, then reports
     * onDeviceDiscovered.
     */
    public void addDevice(BluetoothDevice device, int rssi, boolean isConnected, byte[] advertisement, DeviceType deviceType) {
        String address = device.getAddress();
        BluetoothSession session = new BluetoothSession();
        session.setAddress(address);
        session.setDeviceType(deviceType);
        session.setConnected(isConnected);
        session.setSeen(true);
        session.setAttempts(0);
        session.setName(device.getName() != null ? device.getName() : "Unknown");
        session.setRssi(rssi);
        session.setRssiSum(rssi);
        session.setScanRecord(bytesToHex(trimTrailingZeros(advertisement)));
        ArrayList<Integer> values = new ArrayList<>();
        values.add(rssi);
        session.setRssiValues(values);
        session.setDevice(device);
        session.setAttempts(0);
        session.setSeen(true);

        double distance = CommonUtils.calculateDistance(-60, rssi);
        String distanceStr =String.valueOf(distance);
        String wholeDistance=distanceStr.substring(0,distanceStr.indexOf("."));
        float preciseDistance =Float.valueOf(distanceStr.substring(0,distanceStr.indexOf(".")+3));

        session.setDistance(Integer.valueOf(wholeDistance));
        session.setPreciseDistance(preciseDistance);


        devices.put(address, session);
        listener.onDeviceDiscovered(session);

    }

    /**
     * After removal, a later advertisement from that address goes through addDevice again and is
     * reported as discovered.
     */
    public void removeDevice(BluetoothSession session) {
        if (devices != null && devices.size() > 0 && session != null && devices.containsKey(session.getAddress())) {
            devices.remove(session.getAddress());
        }
    }

    /**
     * Same lazy start and two-second self-rescheduling pattern as scheduleRssiTimer, driven by
     * outrangeCallback.
     */
    public void scheduleOutrangeCheck() {

        if (outrangeThread == null) {
            outrangeThread = new HandlerThread("outrangeThread");
            outrangeThread.start();
        }

        if (outrangeHandler == null) {
            outrangeHandler = new Handler(outrangeThread.getLooper(), outrangeCallback);
        }

        outrangeHandler.sendEmptyMessageDelayed(0, 2000);
    }

    public void stopOutrangeCheck() {
        if (outrangeHandler != null) {
            outrangeHandler.removeCallbacksAndMessages(null);
            outrangeHandler = null;
        }
        if (outrangeThread != null) {
            outrangeThread.quit();
            outrangeThread = null;
        }
    }

    @SuppressLint("NewApi")
    public void stopScanning() {
        // Cleared first, so a tick that is already running does not post another message. The
        // device map is kept, so sessions survive a stop and restart.
        scanning = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } else {
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            }
            stopRssiTimer();
            stopOutrangeCheck();
        } catch (Exception ex) {
            Log.e("StopScanning", ex.getMessage());
        }
    }
}
