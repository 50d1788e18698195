/*
 * Stand-in for the mKey box (not the app's code; the real box is hardware that can't be had here).
 * A plain stand-in that advertises under its name, accepts the app's GATT connection through
 * Robolectric's Bluetooth shadows, serves the UART service (the app writes RX ...0002, the box
 * notifies on TX ...0003) and answers the frames of core/protocol.java as a box would. Its frame
 * handling (handleFrame) is also what the gateway stand-in relays 4G commands to.
 */
package box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.calritec.k_4g_m_key.core.protocol;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Box {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID DFU_CONTROL = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Boxes by name, for the gateway stand-in's relay. */
    private static final Map<String, Box> BOXES = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String name;
    public final String mac;
    public int fwVersion = 40;
    public int valetTimer = 0;
    public short temperature = 23;
    public final short secret = (short) (RANDOM.nextInt(0x7FFF) + 1);
    /** The key a phone pairs with (from the QR code); replaced by each share, sell and invalidate. */
    public volatile byte[] initialKey = random(protocol.CONFIG_KEY_LEN);
    public volatile byte[][] keys;

    /** Hands out no keys (seed -1). */
    public volatile boolean refuseKeys;
    /** Answers share requests with status 0 (the car switch is off). */
    public volatile boolean refuseShare;
    /** Answers nothing. */
    public volatile boolean silent;

    /** What the box decoded, one line a frame, e.g. "hello", "button pin=1 high=300 repeats=1". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private volatile boolean advertising;
    private volatile boolean dfu;
    private volatile BluetoothGatt gatt;
    private volatile boolean linked;
    private volatile BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic tx;

    public Box(String name, String mac) {
        this.name = name;
        this.mac = mac;
        BOXES.put(name, this);
    }

    public static Box named(String name) {
        return BOXES.get(name);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /**
     * The pairing QR text (device_t.encode_qr format). A box that does not know its car gives
     * car_entry_id_invalid_e and model -1.
     */
    public String qrText(cars_database.car_manuf_id_e manufacturer, int model) {
        device_t d = new device_t(name, mac, 0);
        d.manuf_id = manufacturer.get_id();
        d.model_id = model;
        d.fob = model >= 0 ? cars_database.get_car_entry(d).fob : cars_database.car_fob_custom;
        return device_t.encode_qr(d, StringUtils.buf2hex_str(initialKey));
    }

    //---------------------------------------------------------------------
    // radio: advertising and the GATT link
    //

    /** Starts advertising (and again after each disconnect) to the phone's scans. */
    public void powerOn(BluetoothAdapter adapter) {
        this.adapter = adapter;
        advertising = true;
        radio.scheduleAtFixedRate(() -> safely(this::beacon), 0, 100, TimeUnit.MILLISECONDS);
    }

    public void powerOff() {
        advertising = false;
        BluetoothGatt g = gatt;
        if (g != null)
            shadowOf(g).notifyDisconnection(currentMac());
        radio.shutdownNow();
        BOXES.remove(name, this);
    }

    public boolean isConnected() {
        return linkUp();
    }

    /**
     * The phone may drop the link through either of the shadow's paths, so the link counts as
     * down once the phone closed it or the shadow no longer reports it connected.
     */
    private synchronized boolean linkUp() {
        BluetoothGatt g = gatt;
        if (g != null && linked && (shadowOf(g).isClosed() || !shadowOf(g).isConnected())) {
            gatt = null;
            linked = false;
        }
        return gatt != null;
    }

    public boolean isInDfuMode() {
        return dfu;
    }

    /** In DFU mode the box is the bootloader: "DfuTarg", its MAC's last character changed. */
    public String currentMac() {
        if (!dfu)
            return mac;
        char last = mac.charAt(mac.length() - 1);
        return mac.substring(0, mac.length() - 1) + (last == 'F' ? '0' : Character.toUpperCase(Character.forDigit(Character.digit(last, 16) + 1, 16)));
    }

    /** The bootloader has written the new firmware: the link drops and the box advertises under its name again. */
    public synchronized void restartUpdated(int version) {
        BluetoothGatt g = gatt;
        String dfuMac = currentMac();
        dfu = false;
        fwVersion = version;
        if (g != null)
            shadowOf(g).notifyDisconnection(dfuMac);
    }

    public String currentName() {
        return dfu ? "DfuTarg" : name;
    }

    private void beacon() {
        // Not received by a phone whose Bluetooth is off.
        if (!advertising || linkUp() || !adapter.isEnabled())
            return;
        main.post(this::advertise);
    }

    /** One advertisement to the phone's running scans (on the main thread, as scan results come). */
    private synchronized void advertise() {
        if (linkUp())
            return;
        BluetoothDevice device = adapter.getRemoteDevice(currentMac());
        shadowOf(device).setName(currentName());
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        byte[] nameBytes = currentName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -55, System.nanoTime());
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** A task on the box's radio thread; what it throws is printed, not lost in the executor. */
    private static void safely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private synchronized void onConnect(BluetoothGatt newGatt) {
        BluetoothGattService service;
        if (dfu) {
            service = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(DFU_CONTROL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        } else {
            service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            shadowOf(newGatt).allowCharacteristicNotification(tx);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(appCallback));
        gatt = newGatt;
        linked = false;
        radio.schedule(() -> safely(() -> {
            shadowOf(newGatt).notifyConnection(currentMac());
            linked = true;
        }), 20, TimeUnit.MILLISECONDS);
    }

    /** The box's end of the link: sees the app's writes and hands everything else on. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == g)
                gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(g, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (RX.equals(characteristic.getUuid()))
                radio.schedule(() -> safely(() -> answer(g, frame)), 5, TimeUnit.MILLISECONDS);
        }
    }

    private void answer(BluetoothGatt g, byte[] frame) {
        byte[] reply = handleFrame(frame);
        if (reply != null && linkUp() && gatt == g) {
            tx.setValue(reply);
            app_notify(g);
        }
        if (bootloaderRequested) {
            bootloaderRequested = false;
            // The box restarts into its bootloader: the link drops and "DfuTarg" advertises.
            dfu = true;
            shadowOf(g).notifyDisconnection(mac);
        }
    }

    private void app_notify(BluetoothGatt g) {
        BluetoothGattCallback cb = appCallback;
        if (cb != null)
            cb.onCharacteristicChanged(g, tx);
    }

    //---------------------------------------------------------------------
    // protocol: the box's side of core/protocol.java
    //

    private volatile boolean bootloaderRequested;

    /** Decrypts one frame the app wrote and gives the box's encrypted answer, or null for none. */
    public byte[] handleFrame(byte[] frame) {
        if (silent)
            return null;
        int keyIndex = frame[0] & 0xFF;
        byte[][] k = keys;
        byte[] key = (keyIndex == 0xFF || k == null || keyIndex >= k.length) ? initialKey : k[keyIndex];
        byte[] plain;
        try {
            plain = crypt(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOfRange(frame, 1, frame.length));
        } catch (Exception e) {
            received.add("undecodable key=" + keyIndex);
            return null;
        }
        byte type = plain[0];
        int idx = 2;
        if (fwVersion >= protocol.PACKET_INJECT_FW_MIN_VER && type != protocol.ctrl_msg_type_hello_e) {
            short s = protocol.byteArrToShort(plain, idx);
            idx += 2;
            if (s != secret) {
                received.add("wrong secret type=" + type);
                return null;
            }
        }
        switch (type) {
            case protocol.ctrl_msg_type_hello_e: {
                received.add("hello key=" + keyIndex + " power_on_connect=" + plain[idx]);
                byte[] body = new byte[12];
                protocol.intToByteArray(body, 0, fwVersion);
                protocol.intToByteArray(body, 4, valetTimer);
                protocol.shortToByteArray(body, 8, temperature);
                protocol.shortToByteArray(body, 10, secret);
                return reply(keyIndex, key, type, body);
            }
            case protocol.ctrl_msg_type_keys_request_e: {
                received.add("keys key=" + keyIndex);
                byte[] body = new byte[protocol.CONFIG_TOTAL_KEYS_NUM * protocol.CONFIG_KEY_LEN + 1];
                if (refuseKeys) {
                    body[body.length - 1] = -1;
                } else {
                    byte[][] fresh = new byte[protocol.CONFIG_TOTAL_KEYS_NUM][];
                    for (int i = 0; i < fresh.length; i++) {
                        fresh[i] = random(protocol.CONFIG_KEY_LEN);
                        System.arraycopy(fresh[i], 0, body, i * protocol.CONFIG_KEY_LEN, protocol.CONFIG_KEY_LEN);
                    }
                    body[body.length - 1] = (byte) RANDOM.nextInt(100);
                    byte[] r = reply(keyIndex, key, protocol.ctrl_msg_type_keys_response_e, body);
                    keys = fresh;
                    return r;
                }
                return reply(keyIndex, key, protocol.ctrl_msg_type_keys_response_e, body);
            }
            case protocol.ctrl_msg_type_button_ctrl_e: {
                int high = protocol.byteArrToShort(plain, idx + 1);
                int repeats = plain[plain[1] == 6 ? idx + 5 : idx + 3];
                received.add("button pin=" + plain[idx] + " high=" + high + " repeats=" + repeats);
                return ack(keyIndex, key);
            }
            case protocol.ctrl_msg_type_pin_script_ctrl_e: {
                StringBuilder sb = new StringBuilder("script");
                int n = plain[idx];
                for (int i = 0; i < n; i++) {
                    int e = idx + 1 + i * 7;
                    sb.append(" pin=").append(plain[e + 1]).append(" on=").append(protocol.byteArrToShort(plain, e + 2))
                            .append(" repeats=").append(plain[e + 6]);
                }
                received.add(sb.toString());
                return ack(keyIndex, key);
            }
            case protocol.ctrl_msg_type_valle_req_e:
                valetTimer = protocol.byteArrToInt(plain, idx);
                received.add("valet " + valetTimer);
                return ack(keyIndex, key);
            case protocol.ctrl_msg_type_share_req_e: {
                byte shareType = plain[idx];
                received.add("share type=" + shareType);
                byte[] body = new byte[2 + protocol.CONFIG_KEY_LEN];
                body[0] = shareType;
                body[1] = (byte) (refuseShare ? 0 : 1);
                byte[] r;
                if (refuseShare) {
                    r = reply(keyIndex, key, protocol.ctrl_msg_type_share_rsp_e, body);
                } else {
                    byte[] volatileKey = random(protocol.CONFIG_KEY_LEN);
                    System.arraycopy(volatileKey, 0, body, 2, volatileKey.length);
                    r = reply(keyIndex, key, protocol.ctrl_msg_type_share_rsp_e, body);
                    // The next phone (or this one, for invalidate and revert) pairs with it.
                    initialKey = volatileKey;
                }
                return r;
            }
            case protocol.ctrl_msg_type_fw_upgrade_e:
                received.add("bootloader");
                bootloaderRequested = true;
                return null;
            case protocol.ctrl_msg_type_ack_e:
                received.add("ack");
                return null;
            default:
                received.add("unknown type=" + type);
                return null;
        }
    }

    private byte[] ack(int keyIndex, byte[] key) {
        return reply(keyIndex, key, protocol.ctrl_msg_type_ack_e, new byte[] {0});
    }

    private byte[] reply(int keyIndex, byte[] key, byte type, byte[] body) {
        boolean inject = fwVersion >= protocol.PACKET_INJECT_FW_MIN_VER && type != protocol.ctrl_msg_type_hello_e;
        byte[] plain = new byte[2 + (inject ? 2 : 0) + body.length];
        plain[0] = type;
        plain[1] = (byte) body.length;
        if (inject)
            protocol.shortToByteArray(plain, 2, secret);
        System.arraycopy(body, 0, plain, plain.length - body.length, body.length);
        try {
            byte[] enc = crypt(Cipher.ENCRYPT_MODE, key, plain);
            byte[] out = new byte[enc.length + 1];
            out[0] = (byte) keyIndex;
            System.arraycopy(enc, 0, out, 1, enc.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
