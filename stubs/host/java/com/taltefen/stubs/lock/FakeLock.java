/*
 * STAND-IN for the real smart lock (a Bluetooth-LE device), which cannot be had here.
 * It runs on Robolectric's Bluetooth shadows (ShadowBluetoothAdapter, ShadowBluetoothDevice,
 * ShadowBluetoothGatt, ShadowBluetoothLeScanner) and plays the device's side only:
 * it advertises under a name holding "TALTEFEN_+-+-", accepts GATT connections, offers the service and
 * characteristics of TaltefenConfigs, and answers the commands that the app writes, computing every
 * answer from its own state (paired key, temporary key, direction, bolt, battery, versions) through the
 * project's own Des4 and HexStringUtil. Its bootloader (firmware update / DFU) is not rebuilt.
 */
package com.taltefen.stubs.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.taltefen.app.TaltefenConfigs;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.HexStringUtil;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in lock. Typical use (on the test's main thread, after Robolectric has set up):
 * <pre>
 *   shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // the phone's Bluetooth is on
 *   FakeLock lock = new FakeLock("C8:FD:19:3A:5B:7E");
 *   lock.setPairedKey(fk);            // optional: a lock already paired with the server's key
 *   lock.putInRange(context);         // advertising and connectable from now on
 *   ... idle the main looper (time must advance: replies and advertising are delayed tasks) ...
 * </pre>
 * Every event of the lock runs on the main looper.
 */
public class FakeLock {

    /** The mark the app's pairing scan looks for in the advertised name. */
    public static final String NAME_MARK = "TALTEFEN_+-+-";

    /** Interval between two advertisements, ms. */
    public static final long ADVERTISE_INTERVAL_MS = 500;
    /** Delay between a connection request and the link being up, ms. */
    public static final long CONNECT_DELAY_MS = 50;
    /** Delay between enabling notifications and the battery report, ms. */
    public static final long BATTERY_DELAY_MS = 20;
    /** Time the lock takes to answer a command, ms. */
    public static final long REPLY_DELAY_MS = 100;
    /** Time between acknowledging a pairing and dropping the link, ms. */
    public static final long PAIRED_DISCONNECT_DELAY_MS = 300;

    public static final int DIRECTION_LEFT = 0x00;
    public static final int DIRECTION_RIGHT = 0x01;

    static final byte CMD_BATTERY = 0x01;
    static final byte CMD_HARDWARE_VERSION = 0x0A;
    static final byte CMD_DIRECTION = 0x0B;
    static final byte CMD_OPEN_CLOSE = 0x0C;
    static final byte CMD_SOFTWARE_VERSION = 0x1A;
    static final byte CMD_FIRMWARE_VERSION = 0x1B;
    static final byte CMD_VERIFY = 0x1C;
    static final byte CMD_PAIR = 0x2A;
    static final byte CMD_TEMPORARY_KEY = 0x2C;
    static final byte CMD_ERROR = (byte) 0xFE;

    private static final UUID SERVICE_UUID = UUID.fromString(TaltefenConfigs.SERVICE1_UUID);
    private static final UUID WRITE_UUID = UUID.fromString(TaltefenConfigs.CHARACTERISTIC_WRITE_UUID);
    private static final UUID NOTIFY_UUID = UUID.fromString(TaltefenConfigs.CHARACTERISTIC_NOTIFY_UUID);
    private static final UUID CHARACTERISTIC3_UUID = UUID.fromString(TaltefenConfigs.CHARACTERISTIC3_UUID);
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TK_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final String mac;
    private final byte[] macTail;
    private final String name;
    private final SecureRandom random = new SecureRandom();

    // ---- the lock's own state ----
    private String foreverKey;
    private String temporaryKey;
    private int direction = DIRECTION_LEFT;
    private boolean open = false;
    private int battery = 80;
    private int hardwareVersion = 0x0001;
    private int firmwareVersion = 0x0101;
    private int softwareVersion = 0x0101;
    private static final int RSSI = -60;

    // ---- radio ----
    private boolean inRange = false;
    private Handler handler;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private Link link;

    /**
     * @param mac the lock's address, 17-character colon form, e.g. "C8:FD:19:3A:5B:7E"
     */
    public FakeLock(String mac) {
        this.mac = mac.toUpperCase();
        String hex = this.mac.replace(":", "");
        this.macTail = HexStringUtil.toBytes(hex.substring(hex.length() - 8));
        this.name = NAME_MARK + hex.substring(hex.length() - 4);
    }

    // =============================================================================================
    // Radio: range, advertising, connections
    // =============================================================================================

    /**
     * Makes the lock visible to scans (it advertises every ADVERTISE_INTERVAL_MS to every active scan
     * whose filters it matches) and connectable (BluetoothDevice.connectGatt on its address).
     */
    public void putInRange(Context context) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                acceptConnection(gatt);
            }
        });
        if (!inRange) {
            inRange = true;
            handler.removeCallbacks(advertiser);
            handler.post(advertiser);
        }
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!inRange) {
                return;
            }
            advertise();
            handler.postDelayed(this, ADVERTISE_INTERVAL_MS);
        }
    };

    private void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        List<ShadowBluetoothLeScanner.ScanParams> scans =
                new ArrayList<ShadowBluetoothLeScanner.ScanParams>(shadowScanner.getActiveScans());
        if (scans.isEmpty()) {
            return;
        }
        ScanResult result = scanResult();
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null || !matches(scan.scanFilters(), result)) {
                continue;
            }
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** One advertisement: flags, complete local name, complete list of 128-bit service UUIDs. */
    private ScanResult scanResult() {
        byte[] nameBytes = name.getBytes();
        byte[] record = new byte[3 + 2 + nameBytes.length + 2 + 16];
        int i = 0;
        record[i++] = 0x02;
        record[i++] = 0x01;                       // flags
        record[i++] = 0x06;                       // LE general discoverable, BR/EDR not supported
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;                       // complete local name
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 0x11;
        record[i++] = 0x07;                       // complete list of 128-bit service UUIDs
        long lsb = SERVICE_UUID.getLeastSignificantBits();
        long msb = SERVICE_UUID.getMostSignificantBits();
        for (int b = 0; b < 8; b++) {
            record[i++] = (byte) (lsb >>> (8 * b));   // little-endian
        }
        for (int b = 0; b < 8; b++) {
            record[i++] = (byte) (msb >>> (8 * b));
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(record);
        int eventType = 0x11;                     // legacy (0x10) | connectable (0x01), data complete
        return new ScanResult(device, eventType, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, RSSI,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, scanRecord, SystemClock.elapsedRealtimeNanos());
    }

    /** Called by ShadowBluetoothDevice for every connectGatt on the lock's address. */
    private void acceptConnection(BluetoothGatt gatt) {
        if (!inRange) {
            return;                               // nothing answers: the connection never comes up
        }
        // One central at a time: a new connection replaces the old link.
        if (link != null) {
            link.dead = true;
            temporaryKey = null;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final Link newLink = new Link(gatt, shadowGatt, shadowGatt.getGattCallback());
        shadowGatt.addDiscoverableService(newLink.service);
        shadowGatt.allowCharacteristicNotification(newLink.notifyCharacteristic);
        shadowGatt.setGattCallback(new LinkCallback(newLink));
        link = newLink;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (link == newLink && inRange && !newLink.dead && !newLink.shadow.isClosed()) {
                    newLink.shadow.notifyConnection(mac);
                }
            }
        }, CONNECT_DELAY_MS);
    }

    /** The lock drops the link; the phone sees STATE_DISCONNECTED. */
    private void dropLink(Link l) {
        if (l.isUp()) {
            l.shadow.notifyDisconnection(mac);
        }
        l.dead = true;
    }

    private void linkDown(Link l) {
        l.notifying = false;
        if (l == link) {
            temporaryKey = null;                  // a temporary key lives for one connection only
        }
    }

    /** One GATT connection with the phone. */
    private static class Link {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;          // the phone app's own callback
        final BluetoothGattService service;
        final BluetoothGattCharacteristic writeCharacteristic;
        final BluetoothGattCharacteristic notifyCharacteristic;
        boolean notifying = false;
        boolean dead = false;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = app;
            service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic third = new BluetoothGattCharacteristic(CHARACTERISTIC3_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            service.addCharacteristic(writeCharacteristic);
            service.addCharacteristic(notifyCharacteristic);
            service.addCharacteristic(third);
        }

        boolean isUp() {
            return !dead && shadow.isConnected() && !shadow.isClosed();
        }
    }

    /**
     * Sits between ShadowBluetoothGatt and the app's callback: it lets the lock see what the phone
     * writes (characteristic and CCC descriptor) and link losses, and passes everything on unchanged.
     */
    private class LinkCallback extends BluetoothGattCallback {
        private final Link l;

        LinkCallback(Link l) {
            this.l = l;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                linkDown(l);
            }
            l.app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            l.app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (CCC_UUID.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == l.notifyCharacteristic) {
                l.notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (l.notifying) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPlain(l, CMD_BATTERY, (byte) battery);
                        }
                    }, BATTERY_DELAY_MS);
                }
            }
            l.app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == l.writeCharacteristic) {
                byte[] v = characteristic.getValue();
                final byte[] data = v == null ? new byte[0] : Arrays.copyOf(v, v.length);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (l.isUp()) {
                            onCommand(l, data);
                        }
                    }
                }, REPLY_DELAY_MS);
            }
            l.app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            l.app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            l.app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            l.app.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            l.app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            l.app.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            l.app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            l.app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            l.app.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            l.app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            l.app.onServiceChanged(gatt);
        }
    }

    // =============================================================================================
    // Protocol
    // =============================================================================================

    /**
     * One write from the phone. Plain frames: pairing "M4 2A key-ascii". Encrypted frames: the
     * 16-hex-character text of one DES block, under the paired key (temporary-key request) or under
     * the current temporary key (every other command; the temporary key is spent by it).
     */
    private void onCommand(Link l, byte[] data) {
        if (!isHexBlock(data)) {
            if (data.length >= 5 && data[4] == CMD_PAIR) {
                pair(l, data);
            } else {
                sendPlain(l, CMD_ERROR, (byte) 0xFF);     // command error
            }
            return;
        }
        byte[] plain = decrypt(foreverKey, data);
        if (plain != null && isOwnFrame(plain) && plain[4] == CMD_TEMPORARY_KEY) {
            issueTemporaryKey(l);
            return;
        }
        String key = temporaryKey;
        plain = decrypt(key, data);
        if (plain == null || !isOwnFrame(plain)) {
            // Nothing the lock holds opens this frame: refusal, in clear.
            sendPlain(l, CMD_TEMPORARY_KEY, (byte) 0x00);
            return;
        }
        temporaryKey = null;
        switch (plain[4]) {
            case CMD_VERIFY:
                sendEncrypted(l, key, CMD_VERIFY, (byte) 0x01, (byte) 0x30);
                break;
            case CMD_OPEN_CLOSE: {
                // d is the turning sense: against the fitted direction it opens, with it it locks.
                boolean opens = plain[5] != (byte) direction;
                open = opens;
                sendEncrypted(l, key, CMD_OPEN_CLOSE, (byte) (opens ? 0x00 : 0x01), (byte) 0x30);
                break;
            }
            case CMD_DIRECTION:
                if (plain[5] == DIRECTION_LEFT || plain[5] == DIRECTION_RIGHT) {
                    direction = plain[5];
                    sendEncrypted(l, key, CMD_DIRECTION, (byte) direction, (byte) 0x30);
                } else {
                    sendEncrypted(l, key, CMD_DIRECTION, (byte) 0x02, (byte) 0x30);
                }
                break;
            case CMD_HARDWARE_VERSION:
                sendEncrypted(l, key, CMD_HARDWARE_VERSION, (byte) (hardwareVersion >> 8), (byte) hardwareVersion);
                break;
            case CMD_FIRMWARE_VERSION:
                sendEncrypted(l, key, CMD_FIRMWARE_VERSION, (byte) (firmwareVersion >> 8), (byte) firmwareVersion);
                break;
            case CMD_SOFTWARE_VERSION:
                sendEncrypted(l, key, CMD_SOFTWARE_VERSION, (byte) (softwareVersion >> 8), (byte) softwareVersion);
                break;
            default:
                sendPlain(l, CMD_ERROR, (byte) 0xFF);
                break;
        }
    }

    /** Pairing: store the key, acknowledge, then drop the link. */
    private void pair(final Link l, byte[] data) {
        byte[] key = Arrays.copyOfRange(data, 5, data.length);
        if (!sameTail(data) || key.length == 0) {
            sendPlain(l, CMD_PAIR, (byte) 0x00);
            return;
        }
        try {
            foreverKey = new String(key, "US-ASCII");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        temporaryKey = null;
        sendPlain(l, CMD_PAIR, (byte) 0x01);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dropLink(l);
            }
        }, PAIRED_DISCONNECT_DELAY_MS);
    }

    /** A fresh 8-character temporary key, sent as one block encrypted under the paired key. */
    private void issueTemporaryKey(Link l) {
        char[] tk = new char[8];
        for (int i = 0; i < tk.length; i++) {
            tk[i] = TK_CHARS.charAt(random.nextInt(TK_CHARS.length()));
        }
        temporaryKey = new String(tk);
        try {
            Des4 des4 = new Des4();
            des4.secretKey = foreverKey;
            notify(l, des4.EncryptAsDevice(temporaryKey.getBytes("US-ASCII")).getBytes("US-ASCII"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isHexBlock(byte[] data) {
        if (data.length != 16) {
            return false;
        }
        for (byte b : data) {
            boolean hex = (b >= '0' && b <= '9') || (b >= 'A' && b <= 'F') || (b >= 'a' && b <= 'f');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static byte[] decrypt(String key, byte[] data) {
        if (key == null) {
            return null;
        }
        try {
            Des4 des4 = new Des4();
            des4.secretKey = key;
            byte[] plain = des4.DecryptAsDevice2(new String(data, "US-ASCII"));
            return plain != null && plain.length == 8 ? plain : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean sameTail(byte[] frame) {
        for (int i = 0; i < 4; i++) {
            if (frame[i] != macTail[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean isOwnFrame(byte[] plain) {
        return plain.length >= 6 && sameTail(plain);
    }

    /** "M4 cmd value 30 30", in clear (battery, pairing answers, refusals, command errors). */
    private void sendPlain(Link l, byte cmd, byte value) {
        notify(l, frame(cmd, value, (byte) 0x30));
    }

    /** "M4 cmd v1 v2 30", encrypted under the given key. */
    private void sendEncrypted(Link l, String key, byte cmd, byte v1, byte v2) {
        try {
            Des4 des4 = new Des4();
            des4.secretKey = key;
            notify(l, des4.EncryptAsDevice(frame(cmd, v1, v2)).getBytes("US-ASCII"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] frame(byte cmd, byte v1, byte v2) {
        return HexStringUtil.byteMergerAll(macTail, new byte[]{cmd, v1, v2, 0x30});
    }

    /** A notification on 0000aaac, only while the link is up and the phone has enabled notifications. */
    private void notify(Link l, byte[] value) {
        if (!l.isUp() || !l.notifying) {
            return;
        }
        l.notifyCharacteristic.setValue(value);
        l.app.onCharacteristicChanged(l.gatt, l.notifyCharacteristic, value);
    }

    // =============================================================================================
    // Public state
    // =============================================================================================

    /** The paired (forever) key; null while unpaired. */
    public String getPairedKey() {
        return foreverKey;
    }

    /** Pairs the lock with the given key without the pairing exchange (e.g. a lock paired earlier). */
    public void setPairedKey(String key) {
        foreverKey = key;
        temporaryKey = null;
    }

    /** True when the last open/close command opened the lock. */
    public boolean isOpen() {
        return open;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /** 16-bit codes; the app shows them as 4 uppercase hex digits. */
    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion & 0xFFFF;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion & 0xFFFF;
    }

    public void setSoftwareVersion(int softwareVersion) {
        this.softwareVersion = softwareVersion & 0xFFFF;
    }
}
