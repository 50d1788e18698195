/*
 * Holds the state of one Bluetooth key device: its advertised name and address, GATT handles, key
 * material, settings and fob button scripts. All three constructors go through init, which sets
 * the defaults. assign copies only the settings fields from another instance. encode_qr and
 * decode_qr convert between a device and a text code made of nine comma-separated fields, a colon,
 * then a hex key string, with fob scripts turned into numbers through CustomFobsTable.
 */
package com.calritec.k_4g_m_key.models;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calritec.k_4g_m_key.db.CustomFobsTable;
import com.calritec.k_4g_m_key.utils.StringUtils;
import com.ederdoski.simpleble.interfaces.BleCallback;

public class device_t {
    @Override
    public String toString () { return name + " mac: " + macaddr; }
    
    /**
     * Copies identity and preference fields only; the Bluetooth handles, MAC address, keys, state,
     * rssi and fob stay as they were on this instance.
     */
    public void assign (device_t device) {
	manuf_id   = device.manuf_id;
	model_id   = device.model_id;
	name       = device.name;
	custom_name = device.custom_name;
	auto_connect = device.auto_connect;
	paired = device.paired;
	custom_fob_id = device.custom_fob_id;
	root_user  = device.root_user;
	id = device.id;
    }
    
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public String name;
    public String custom_name;
    public String macaddr;
    public int custom_fob_id;
    public byte[] initial_key;
    public byte[][] keys;
    public boolean auto_connect;
    public boolean paired;
    public short secret;
    public boolean root_user;
    public int manuf_id;
    public int model_id;
    public int id;
    public int curr_fw_ver;
    public int valle_timeout;
    public int temperature;
    /**
     * init never sets this, so it starts at 0, which equals STATE_DISCONNECTED; setConnectionState
     * stores any int, not just the two constants below.
     */
    private int connectionState;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    private BleCallback callbacks;
    private int rssi;
    /**
     * init sets this to state_idle_e, and nothing in this class changes it afterwards.
     */
    public state_e state;
    public enum state_e { state_idle_e, state_advertising_e, state_connecting_e, state_connected_e }
    
    private void init (String name, String macaddr, int rssi) {
	this.name         = name;
	this.macaddr      = macaddr;
	auto_connect = true;
	paired       = false;
	this.state = state_e.state_idle_e;
	initial_key = null;
	// -1 marks manufacturer, model and id as unset.
	manuf_id = model_id = id = -1;
	curr_fw_ver = 0;
	this.rssi = rssi;
	valle_timeout = 0;
	temperature = -1;
	custom_fob_id = -1;
	root_user = false;
	fob = null;
    }
    
    /**
     * Empty name and address, rssi -1.
     */
    public device_t () {
	init ("", "", -1);
    }
    
    public device_t (String name, String macaddr, int rssi) {
	init (name, macaddr, rssi);
    }
    
    public device_t (String name, String macaddr, int rssi, BluetoothDevice device) {
	init (name, macaddr, rssi);
	this.device = device;
    }
    
    public String getName() {
	return name;
    }
    
    public void setName(String name) {
	this.name = name;
    }
    
    public String getMacAddress() {
	return macaddr;
    }
    
    public void setMacAddress(String macaddr){
	this.macaddr = macaddr;
    }
    
    public int getRssi() {
	return rssi;
    }
    
    public void setRssi(int rssi) {
	this.rssi = rssi;
    }
    
    public BluetoothDevice getDevice() {
	return device;
    }
    
    public void setDevice(BluetoothDevice device) {
	this.device = device;
    }
    
    public void setGatt(BluetoothGatt gatt) {
	this.gatt = gatt;
    }
    
    public BluetoothGatt getGatt() {
	return this.gatt;
    }
    
    public void setConnectionState(int connectionState) {
	this.connectionState = connectionState;
    }
    
    public int getConnectionState() {
	return connectionState;
    }
    
    public void setCallback(BleCallback callbacks) {
	this.callbacks = callbacks;
    }
    
    public BleCallback getCallback() {
	return callbacks;
    }
    
    public BluetoothGattCharacteristic rx_char, tx_char;
    public cars_database.car_fob_t fob;
    
    /**
     * Builds the QR text and needs device.fob to be non-null, because every script field is read
     * from it; a null custom_name falls back to name. Example: manuf 3, model 7, name K, mac
     * AA:BB, no custom name, scripts mapping to 1, 2, 3, 4 and key 0a0b give
     * 3,7,K,AA:BB,K,1,2,3,4:0a0b.
     */
    public static String encode_qr (device_t device, String long_key_str) {
	int lock = CustomFobsTable.from_script (device.fob.lock);
	int unlock = CustomFobsTable.from_script (device.fob.unlock);
	int trunk = CustomFobsTable.from_script (device.fob.trunk);
	int sos = CustomFobsTable.from_script (device.fob.sos);
	//               0  1  2    3    4    5   6   7    8
	String code = device.manuf_id + "," + device.model_id + "," + device.name + "," + device.macaddr + "," + (device.custom_name != null ? device.custom_name : device.name) + "," +
		lock +"," + unlock + "," + trunk + "," + sos;
	return code + ":" + long_key_str;
    }
    
    /**
     * Returns null when the text has no colon. With commas, only exactly nine fields fill the
     * device; any other count returns a device still at init defaults with no key.
     */
    public static device_t decode_qr (String str) {
	device_t device = null;
	if (str.contains (":")) {
	    // The split uses the last colon because the MAC address itself contains colons. For
	    // 3,7,K,AA:BB,K,1,2,3,4:0a0b the code part ends after the 4 and the key is 0a0b.
	    String code = str.substring (0, str.lastIndexOf (':'));
	    String long_key = str.substring (str.lastIndexOf (':') + 1);
	    device = new device_t ();
	    if (code.contains (","))  {
		String[] parts = code.trim().split (",");
		if (parts.length == 9) {
		    device.manuf_id = StringUtils.atoi(parts[0], 0);
		    device.model_id = StringUtils.atoi(parts[1], 0);
		    device.name         = parts[2];
		    device.macaddr      = parts[3];
		    device.custom_name  = parts[4];
		    int lock = StringUtils.atoi(parts[5], 0);
		    int unlock = StringUtils.atoi(parts[6], 0);
		    int trunk = StringUtils.atoi(parts[7], 0);
		    int sos = StringUtils.atoi(parts[8], 0);
		    // The numeric codes are turned back into scripts with CustomFobsTable.from_val,
		    // matching the from_script calls in encode_qr.
		    device.fob = new cars_database.car_fob_t (CustomFobsTable.from_val (lock),
		                                              CustomFobsTable.from_val (unlock),
		                                              CustomFobsTable.from_val (trunk),
		                                              CustomFobsTable.from_val (sos));
		    device.initial_key = StringUtils.hex_str2buf(long_key);
		}
	    } else {
		// Short form with no commas: the whole code part becomes the name, and manufacturer, model
		// and fob keep their defaults.
		device.name = code;
		device.initial_key = StringUtils.hex_str2buf(long_key);
	    }
	}
	return device;
    }
}
