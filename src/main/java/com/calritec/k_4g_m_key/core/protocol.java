/*
 * Builds and parses the AES-encrypted command frames exchanged with a car device. Each command
 * body is a class implementing app_prot_msg_body_i. generate() frames it as message type, body
 * length, an optional 2-byte secret and then the body. It encrypts that frame and prefixes the
 * encrypted bytes with a clear key-index byte; the static request helpers hand the result to
 * AppEngine.bleDeviceWrite, or, for hello in 4G mode, to a REST call. decode() reverses this: it
 * picks the key from the first byte and decrypts the rest, then app_prot_msg_body_t chooses the
 * body class from the message type. The firmware version, pairing state, keys and secret held in
 * device_t decide both layout and key, so they must be current before either call, and every
 * multi-byte field is little-endian.
 */
package com.calritec.k_4g_m_key.core;

import android.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.common.MyBaseFragment;
import com.calritec.k_4g_m_key.models.cars_database;
import com.calritec.k_4g_m_key.models.device_t;
import com.calritec.k_4g_m_key.services.SendOpenConnectionRequest;
import com.calritec.k_4g_m_key.services.ValidateSendOpenConnectionResponse;
import com.calritec.k_4g_m_key.ui.DashboardFragment;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static members apart from the empty instance ack(); every frame operation goes
 * through the static methods and nested body classes.
 */
public class protocol {
    private static final String TAG = "protocol";

    /**
     * Message type codes written as the first plaintext byte of a frame; app_prot_msg_body_t
     * switches on these values to choose the body class when decoding.
     */
    public static final byte ctrl_msg_type_nop_e              = 0;
    public static final byte ctrl_msg_type_pin_script_ctrl_e  = 1;
    public static final byte ctrl_msg_type_button_ctrl_e      = 2;
    /**
     * Cast keeps 0xFF in a signed byte, so it compares equal to a received 0xFF type byte;
     * keysRequest also passes this constant as its key index.
     */
    public static final byte ctrl_msg_type_ack_e              = (byte)0xFF;
    public static final byte ctrl_msg_type_hello_e            = 10;
    public static final byte ctrl_msg_type_configure_e        = 11;
    public static final byte ctrl_msg_type_keys_request_e     = 12;
    public static final byte ctrl_msg_type_keys_response_e    = 13;
    public static final byte ctrl_msg_type_factory_reset_e    = 14;
    public static final byte ctrl_msg_type_fw_upgrade_e       = 15;
    public static final byte ctrl_msg_type_share_req_e        = 16;
    public static final byte ctrl_msg_type_share_rsp_e        = 32;
    public static final byte ctrl_msg_type_valle_req_e        = 48;

    /**
     * Firmware version thresholds compared against device.curr_fw_ver; PACKET_INJECT_FW_MIN_VER
     * decides whether a 2-byte secret follows the length byte in non-hello frames.
     */
    public static final int PIN_SCRIPT_MIN_VER = 25;
    public static final int PACKET_INJECT_FW_MIN_VER = 39;

    /**
     * Values for the type byte of a share request body; shareRequest casts its int argument
     * straight into that byte.
     */
    public static final byte share_type_share_e         = 0;
    public static final byte share_type_sell_e          = 1;
    public static final byte share_type_invalidate_e    = 2;

    /**
     * Used by buttonControl as the low pulse length on firmware 35 and later, which makes the
     * button body grow from 4 to 6 bytes.
     */
    public static final int DEFAULT_LOW_PERIOD_MS = 100;
    public static final int DEVICE_TICK_LENGTH = 100;

    /**
     * Layout of a keys response: 5 keys of 32 bytes each, so the key index byte on the wire
     * normally ranges 0..4 for paired devices.
     */
    public static final int CONFIG_TOTAL_KEYS_NUM = 5;
    public static final int CONFIG_KEY_LEN = 32;

    /**
     * Math.random() is in [0,1), so multiplying by 5 and truncating yields 0..4, a valid index
     * into a 5-key table.
     */
    private static  int generate_key_num() {
        return (int) (Math.random() * CONFIG_TOTAL_KEYS_NUM);
    }

    /**
     * encode writes at offset and returns the bytes written; get_length must report the same
     * count, because generate() sizes the frame from it before encode runs. decode reads at offset
     * and returns the bytes consumed.
     */
    public interface app_prot_msg_body_i {
        public abstract int encode(byte[] buf, int offset);
        public abstract int get_length();
        public abstract int decode(byte[] buf, int offset);
    }

    /**
     * Keys request body: a single generate byte; keysRequest fills it with 0xAA.
     */
    public static class app_prot_msg_body_keys_request_t implements app_prot_msg_body_i {
        public byte generate;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_keys_request_t");
            int idx = offset;

            buf[idx++] = generate;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            return 0;
        }

        @Override
        public int get_length() {
            int len = 1;
            return  len;
        }
    }

    /**
     * Valet request body: one 4-byte little-endian duration, for example 3600 is written as 10 0E
     * 00 00.
     */
    public static class app_prot_msg_valle_request_t implements app_prot_msg_body_i {
        public int duration;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_valle_request_t");
            int idx = offset;
            idx += protocol.intToByteArray(buf, idx, duration);

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            return 0;
        }

        @Override
        public int get_length() {
            int len = 4;

            return  len;
        }
    }

    /**
     * Share request body of two bytes, type then status, in that order both ways.
     */
    public static class app_prot_msg_body_share_req_t implements app_prot_msg_body_i {
        public byte type;
        public byte status;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_share_req_t");
            int idx = offset;

            buf[idx++] = type;
            buf[idx++] = status;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            type = buf[idx++];
            status = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            int len = 2;
            return  len;
        }
    }

    /**
     * Button body: button id, 2-byte high pulse, optional 2-byte low pulse, repeat count, giving 4
     * bytes, or 6 when pulse_low is positive.
     */
    public static class app_prot_msg_body_button_ctrl_t implements app_prot_msg_body_i {
        public byte button_id;
        public short pulse_high;
        public short pulse_low;
        public byte repeats;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_button_ctrl_t");
            int idx = offset;

            buf[idx++] = button_id;
            idx += shortToByteArray(buf, idx, pulse_high);
            // pulse_low is written only when positive, so zero or negative values produce the
            // shorter 4-byte body; get_length applies the same test so the two stay in step.
            if (pulse_low > 0) {
                idx += shortToByteArray(buf, idx, pulse_low);
            }
            buf[idx++] = repeats;

            return idx - offset;
        }

        /**
         * Reads the 6-byte layout, always taking a low pulse.
         */
        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            button_id = buf[idx++];
            pulse_high = byteArrToShort(buf, idx);
            idx += 2;
            pulse_low = byteArrToShort(buf, idx);
            idx += 2;
            repeats = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            // Example: id 2, high 500, low 100, repeats 1 gives 02 F4 01 64 00 01, six bytes; with
            // low 0 it is 02 F4 01 01.
            int len = 1 + 2 + 1;
            if (pulse_low > 0) {
                len += 2;
            }
            return  len;
        }
    }

    /**
     * Acknowledge body holding one status byte; ack(device) sends it with status 0.
     */
    public static class app_prot_msg_body_ack_t implements app_prot_msg_body_i {
        public byte status;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_ack_t");
            int idx = offset;

            buf[idx++] = status;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_ack_t");
            int idx = offset;

            status = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            int len = 1;
            return  len;
        }
    }

    /**
     * Pin script body: a count byte followed by fixed 7-byte elements, each either an output pulse
     * step or an input wait step.
     */
    public static class app_prot_msg_body_pin_script_t implements app_prot_msg_body_i {
        /**
         * One signed byte, so the count matches the loop only for up to 127 elements; the array
         * constructor truncates elements.length into it.
         */
        public byte script_len = 0;
        /**
         * Defaults to an empty script, so a body made with the no-arg constructor encodes as the
         * single byte 00.
         */
        public cars_database.pin_script_element_t [] elements = {};

        public app_prot_msg_body_pin_script_t(){}
        public app_prot_msg_body_pin_script_t(cars_database.pin_script_element_t  [] elements){
            this.script_len = (byte)elements.length;
            this.elements = elements;
        }

        public app_prot_msg_body_pin_script_t(cars_database.pin_script_element_t el) {
            this.script_len = 1;
            this.elements = new cars_database.pin_script_element_t[] { el };
        }

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_pin_script_t");
            int idx = offset;

            buf[idx++] = script_len;
            // Iterates script_len, not elements.length, so the count field and the elements
            // actually written always agree.
            for (int v = 0; v < script_len; v++) {
                cars_database.pin_script_element_t el = elements[v];
                buf[idx++] = el.stage;
                buf[idx++] = (byte)el.pin.get_id();
                // Output elements: stage, pin id, on period, off period, repeats, which is
                // 1+1+2+2+1 = 7 bytes; on and off periods are truncated to 16 bits.
                if (el.direction == true) {
                    idx += shortToByteArray(buf, idx, (short)el.output.on_period);
                    idx += shortToByteArray(buf, idx, (short)el.output.off_period);
                    buf[idx++] = el.output.repeats;
                } else {
                    // Input elements write stage, pin id, the awaited state and a zero byte; the
                    // 3-byte gap that follows is left as whatever the buffer holds, which is zero
                    // in a freshly allocated frame.
                    buf[idx++] = el.input.wait_for_state;
                    buf[idx++] = 0x0;
                    // input elements are padded to the 7-byte element size
                    idx += 3;
                }
            }

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            return 0;
        }

        @Override
        public int get_length() {
            // Example: a 2-element script is 1 + 2*7 = 15 bytes, matching what encode writes for
            // any mix of input and output elements.
            return 1 + script_len * 7;
        }
    }

    /**
     * Single-byte output control body that is encoded and decoded symmetrically;
     * app_prot_msg_body_t never selects it.
     */
    public static class app_prot_msg_body_output_ctrl_t implements app_prot_msg_body_i {
        public byte output_ctrl;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_output_ctrl_t");
            int idx = offset;

            buf[idx++] = output_ctrl;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            output_ctrl = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            return 1;
        }
    }

    /**
     * Keys response: the device's 5 x 32-byte key table followed by one seed byte, 161 bytes in
     * all.
     */
    public static class app_prot_msg_body_keys_response_t implements app_prot_msg_body_i {
        public byte [][] keys;
        public byte seed;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_keys_response_t");
            int idx = offset;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_keys_response_t");
            int idx = offset;

            // A fresh table is allocated on each decode; the buffer must hold at least 161 bytes
            // from offset or arraycopy throws.
            keys = new byte[CONFIG_TOTAL_KEYS_NUM][CONFIG_KEY_LEN];
            // Both i and idx advance per key, so key i is read from offset + 32*i.
            for (int i = 0; i < CONFIG_TOTAL_KEYS_NUM; i++, idx += CONFIG_KEY_LEN) {
                System.arraycopy(buf, idx, keys[i], 0, CONFIG_KEY_LEN);
            }
            seed = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            int len = CONFIG_TOTAL_KEYS_NUM * CONFIG_KEY_LEN + 1;

            return  len;
        }
    }

    /**
     * Configuration body of three bytes in fixed order: persistent, lock timeout, normally-high.
     */
    public static class app_prot_msg_body_configure_t implements app_prot_msg_body_i {
        public byte persistent;
        public byte car_lock_timeout;
        public byte normally_high;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_configure_t");
            int idx = offset;

            buf[idx++] = persistent;
            buf[idx++] = car_lock_timeout;
            buf[idx++] = normally_high;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            persistent = buf[idx++];
            car_lock_timeout = buf[idx++];
            normally_high = buf[idx++];

            return idx - offset;
        }

        @Override
        public int get_length() {
            return 1 + 1 + 1;
        }
    }

    /**
     * Share response: type, status and a 32-byte volatile key, 34 bytes read by decode.
     */
    public static class app_prot_msg_body_share_rsp_t implements app_prot_msg_body_i {
        public byte type;
        public byte status;
        public byte [] volatile_key;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_share_rsp_t");
            int idx = offset;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_share_rsp_t");
            int idx = offset;

            type = buf[idx++];
            status = buf[idx++];
            // The key is copied into a new 32-byte array, so it does not alias the decrypted
            // buffer.
            volatile_key = new byte [32];
            System.arraycopy(buf, idx, volatile_key, 0, 32);
            idx+=32;
            return idx - offset;
        }

        @Override
        public int get_length() {
            return 1;
        }
    }

    /**
     * Hello body sent on connect: one flag byte, optionally followed by a full pin script body.
     */
    public static class app_prot_msg_hello_request_t implements app_prot_msg_body_i
    {
        private boolean power_on_connect;
        /**
         * May be null; then encode and get_length both leave the script out, so the body is a
         * single byte.
         */
        private app_prot_msg_body_pin_script_t disconnect_script;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_hello_request_t");
            int idx = offset;
            // Flag is encoded as 0x01 for true and 0x00 for false.
            buf[idx++] = (byte) (power_on_connect == true ? 0x01 : 0x00);
            if (disconnect_script != null) {
                idx += disconnect_script.encode(buf, idx);
            }

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            return 0;
        }

        /**
         * Example: a hello carrying a 1-element disconnect script is 1 + (1 + 7) = 9 bytes.
         */
        @Override
        public int get_length() {
            int len = 1;
            if (disconnect_script != null) {
                len += disconnect_script.get_length();
            }
            return len;
        }
    }


    /**
     * Hello reply from the device; fields start at -1, so a value left unread stays -1.
     */
    public static class app_prot_msg_hello_response_t implements app_prot_msg_body_i {
        public int sw_version = -1;
        public int valle_timer = -1;
        public short temperature = -1;
        public short secret = -1;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_hello_response_t");
            int idx = offset;

            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            // Software version and valet timer are each 4-byte little-endian ints, always read.
            sw_version = byteArrToInt(buf, idx);
            idx += 4;

            valle_timer = byteArrToInt(buf, idx);
            idx += 4;

            // Temperature and secret are read only when 4 more bytes remain in the whole buffer;
            // shorter replies keep their -1 defaults.
            if (idx + 4 <= buf.length) {
                temperature = byteArrToShort(buf, idx);
                idx += 2;

                secret = byteArrToShort(buf, idx);
                idx += 2;

            }

            return idx - offset;
        }

        @Override
        public int get_length() {
            int len = 4 + 4 + 2 + 2;
            return  len;
        }
    }

    /**
     * Firmware-upgrade body holding one status byte; bootloaderRequest sends it with status 0.
     */
    public static class app_prot_msg_body_fw_req_t implements app_prot_msg_body_i {
        public byte status;

        @Override
        public int encode(byte[] buf, int offset) {
            Log.d(protocol.TAG, "app_prot_msg_body_fw_req_t");
            int idx = offset;

            buf[idx++] = status;


            return idx - offset;
        }

        @Override
        public int decode(byte[] buf, int offset) {
            int idx = offset;

            status = buf[idx++];
            return idx - offset;
        }

        @Override
        public int get_length() {
            return  1;
        }
    }

    /**
     * Parses a decrypted frame header and body: type, length, 2-byte secret on newer firmware
     * except for hello, then the body chosen by type.
     */
    public static class app_prot_msg_body_t {
        public byte msg_type;
        public byte body_len;
        public short secret;
        public app_prot_msg_body_i v;

        public app_prot_msg_body_t(int fw_version, byte[] buf, int offset) {
            int idx = offset;

            msg_type = buf[idx++];
            body_len = buf[idx++];
            // Mirrors generate(): hello frames never carry the secret, so the body starts right
            // after the length byte for them.
            if(fw_version>=PACKET_INJECT_FW_MIN_VER && msg_type != ctrl_msg_type_hello_e){
                secret = byteArrToShort(buf, idx);
                idx+=2;
            }

            // Types not listed below, such as share request or valet request, leave v null and
            // nothing past the header is parsed.
            v = null;
            switch (msg_type) {
                case ctrl_msg_type_pin_script_ctrl_e:
                    v = new app_prot_msg_body_pin_script_t();
                    break;
                case ctrl_msg_type_button_ctrl_e:
                    v = new app_prot_msg_body_button_ctrl_t();
                    break;
                case ctrl_msg_type_ack_e:
                    v = new app_prot_msg_body_ack_t();
                    break;
                case ctrl_msg_type_share_rsp_e:
                    v = new app_prot_msg_body_share_rsp_t();
                    break;
                // A hello type maps to the response layout, since incoming hello frames are
                // replies from the device.
                case ctrl_msg_type_hello_e:
                    v = new app_prot_msg_hello_response_t();
                    break;
                case ctrl_msg_type_fw_upgrade_e:
                    v = new app_prot_msg_body_fw_req_t();
                    break;
                case ctrl_msg_type_keys_response_e:
                    v = new app_prot_msg_body_keys_response_t();
                    break;
                case ctrl_msg_type_configure_e:
                    v = new app_prot_msg_body_configure_t();
                    break;
                case ctrl_msg_type_keys_request_e:
                    v = new app_prot_msg_body_keys_request_t();
                    break;
            }
            // body_len is stored but not used to bound parsing; each body's decode consumes its
            // own fixed layout from idx.
            if (v != null) {
                v.decode(buf, idx);
            }
        }
    }

    /**
     * Wraps a decrypted frame; decode() sets key_num afterwards from the unencrypted index byte.
     */
    public static class app_prot_msg_t {
        public byte key_num;
        public short secret;
        public app_prot_msg_body_t body;
        public app_prot_msg_t(int fw_version, byte[] buf, int offset) {
            int idx = offset;
            // Reads the first plaintext byte, which is the message type; decode() replaces it with
            // the real key index.
            key_num = buf[idx];
            // The body parser starts at the same offset, because the decrypted buffer begins with
            // the message type.
            body = new app_prot_msg_body_t(fw_version,buf, idx);
        }
    }

    /**
     * Little-endian 16-bit read: F4 01 gives 500, and FF FF gives 65535 truncated to the short -1.
     */
    public static short byteArrToShort(byte[] buf, int offset) {
        int idx = offset;
        return  (short)((buf[idx++] & 0xff) + ((buf[idx++] & 0xff) << 8));
    }

    /**
     * Writes the low byte first; 0x01020304 becomes 04 03 02 01. Always returns 4 so callers can
     * add it to their index.
     */
    public static int intToByteArray(byte[] buf, int offset, int value) {
        int idx = offset;
        buf[idx++] = (byte) (value >> 0);
        buf[idx++] = (byte) (value >> 8);
        buf[idx++] = (byte) (value >> 16);
        buf[idx++] =  (byte) (value >> 24);
        return 4;
    }

    /**
     * Little-endian 16-bit write returning 2; -2 becomes FE FF.
     */
    public static int shortToByteArray(byte[] buf, int offset, short value) {
        int idx = offset;
        buf[idx++] = (byte) (value >> 0);
        // The short is widened with its sign before shifting, so >>> and >> give the same byte
        // after the cast.
        buf[idx++] = (byte) (value >>> 8);
        return 2;
    }

    /**
     * Little-endian 32-bit read; a top byte of 0x80 or more makes the result negative.
     */
    public static int byteArrToInt(byte[] buf, int offset) {
        int idx = offset;
        return  (buf[idx++] & 0xff) + ((buf[idx++] & 0xff) << 8) +
                ((buf[idx++] & 0xff) << 16) + ((buf[idx++] & 0xff) << 24);
    }


    /**
     * Returns the wire packet: one clear key index byte followed by the AES-encrypted frame, or
     * null if encryption throws.
     */
    public static byte[] generate(device_t device, byte key_num, byte msg_type, app_prot_msg_body_i body) {
        byte[] frame;

        int secret_offset = ((device.curr_fw_ver>=protocol.PACKET_INJECT_FW_MIN_VER)? 2:0);//secret injection from fw version 39 on

        // Two header bytes plus the secret allowance plus the body; on newer firmware the 2-byte
        // allowance is added even for hello, where no secret is written, leaving two zero bytes at
        // the end.
        int len = 2 + secret_offset;
        if (body != null) {
            len += body.get_length();
        }
        // A new array is zero-filled, which also fills gaps bodies skip, such as input pin script
        // padding.
        frame = new byte[len];

        int idx = 0;
        frame[idx++] = msg_type;
        if (body != null) {
            // The length is cast to one byte, so bodies up to 255 bytes fit; larger lengths wrap.
            frame[idx++] = (byte) body.get_length();
            if(device.curr_fw_ver>=protocol.PACKET_INJECT_FW_MIN_VER && msg_type != ctrl_msg_type_hello_e){
                idx += shortToByteArray(frame, idx, device.secret);
            }
            // Body bytes start after the header and, when present, the secret, so idx is 2 or 4
            // here.
            body.encode(frame, idx);
        }

        try
        {
            // Unpaired devices use the initial key; paired ones use keys[key_num] when the index
            // is in range, otherwise the initial key stays selected while key_num is sent
            // unchanged.
            byte [] key = device.initial_key;
            if (device.paired)
            {
                // key_num is a signed byte, so 0xFF arrives as -1 and fails this test.
                if (key_num >= 0 && key_num < device.keys.length)
                {
                    key = device.keys[key_num];
                }
            }
            else
            {
                // Unpaired frames always advertise index 0xFF, which decode() on this side also
                // maps to the initial key since it is out of table range.
                key_num = (byte)0xFF;
            }

            // Encrypted length is a whole number of AES blocks, so a 7-byte frame becomes 16 bytes
            // and the packet 17.
            byte[] encrypted = Encrypt.encrypt(frame, key,  /*ivBytes=*/null);
            len = 1 + encrypted.length;
            frame = new byte[len];
            idx = 0;
            // The index byte stays unencrypted so the receiver can pick the key before decrypting.
            frame[idx++] = key_num;
            System.arraycopy(encrypted, 0, frame, idx, encrypted.length);

            dumpPacket("tx", frame, 0, frame.length);
        }
        catch (Exception e)
        {
            // Nothing is sent unencrypted: the caller gets null.
            Log.d("", String.valueOf(e));
            return null;
        }

        return frame;
    }

    /**
     * Inverse of generate(): returns the parsed message, or null if no key is available or
     * decryption or parsing throws.
     */
    public static app_prot_msg_t decode(device_t device, byte[] raw) {
        int idx = 0;
        // Masked to 0..255, so 0xFF is 255 and falls outside a 5-key table, selecting the initial
        // key.
        int key_num = raw[idx++] & 0xff;
        byte[] key = device.initial_key;
        // When the device has no key table yet, the initial key is used for every index.
        if (device.keys != null && key_num >= 0 && key_num < device.keys.length) {
            key = device.keys[key_num];
        }

         app_prot_msg_t msg = null;
        if (key != null) {
            // Strips the clear index byte; raw must hold at least one byte or the array size is
            // negative.
            byte[] buf = new byte[raw.length-1];
            System.arraycopy(raw, 1, buf,0, raw.length-1);

            try {
                buf = decrypt(buf, key, null);

                // Parsing uses the device's current firmware version to know whether a secret
                // precedes the body.
                msg = new app_prot_msg_t(device.curr_fw_ver, buf, 0);
                msg.key_num = (byte) key_num;

            } catch (Exception e) {
                // Bad padding or a wrong key ends here, and the caller sees null.
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * AES decryption with an explicit ECB mode and PKCS7 padding, throwing on any failure;
     * decode() relies on the exception to reject bad frames.
     */
    public static byte[] decrypt(byte[] encrypted, byte[] keyBytes, byte[] ivBytes) throws Exception {
        // Wrap the key into a SecretKey object
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // Create the cipher instance
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");

        // Initialize the cipher for decryption in ECB mode
        cipher.init(Cipher.DECRYPT_MODE, key);

        // Decrypt the message
        return cipher.doFinal(encrypted);
    }

    /**
     * Counterpart of decrypt() used by generate(); the key length chooses AES-128, -192 or -256,
     * so 32-byte keys give AES-256.
     */
    public static  class Encrypt {
        public static byte[] encrypt(byte[] raw, byte[] keyBytes, byte[] iv)
                throws Exception {
            SecretKey secretKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
            // Plain "AES" resolves to ECB with PKCS5 padding on the standard providers, which is
            // byte-compatible with the PKCS7 padding decrypt() asks for on 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES");

            secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
            //ECB Mode does not require an Iv.
            if(iv != null){
                cipher.init(Cipher.ENCRYPT_MODE,secretKey, new IvParameterSpec(iv));
            }else{
                cipher.init(Cipher.ENCRYPT_MODE,secretKey);
            }
            return cipher.doFinal(raw);
        }
    }
    /**
     * Decryption variant that returns null instead of throwing; it builds the cipher the same way
     * as Encrypt, adding the IV only when one is given.
     */
    public static  class Decrypt {
        public static byte[] decrypt(byte[] encrypted, byte[] keyBytes, byte[] iv) {
            try {
                if(iv != null) {
                    SecretKey secretKey = new SecretKeySpec(keyBytes, 0,
                            keyBytes.length, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    IvParameterSpec ivParams = new IvParameterSpec(iv);
                    secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
                    return cipher.doFinal(encrypted);

                } else {
                    SecretKey secretKey = new SecretKeySpec(keyBytes, 0,
                            keyBytes.length, "AES");
                    Cipher cipher = Cipher.getInstance("AES");
                    secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey);
                    return cipher.doFinal(encrypted);
                }

            } catch(Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    public void ack() {
    }

    /**
     * Sends the hello frame, either through the server when the dashboard's 4G switch is on, or
     * directly with bleDeviceWrite otherwise; in 4G mode the reply is decoded here and drives the
     * dashboard UI.
     */
    public static void helloRequest(device_t device, app_prot_msg_body_pin_script_t disconnect_script, boolean power_on_connect) {
        final protocol.app_prot_msg_hello_request_t body = new protocol.app_prot_msg_hello_request_t();
        body.power_on_connect = power_on_connect;
        body.disconnect_script = disconnect_script;

        // Uses a random key index 0..4; if generate() fails, nothing is sent in either mode.
        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_hello_e, body);
        if (raw == null)
            return;

        // The 4G path is taken only when a dashboard instance exists and its switch is checked at
        // send time.
        if (DashboardFragment.getInstance() != null && DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
            String payload = Base64.encodeToString(raw, Base64.DEFAULT);
            String mk4g_id = Configuration.getString(Configuration.BaseConfig.mk4g_id);
            SendOpenConnectionRequest sendOpenConnectionRequest = new SendOpenConnectionRequest(mk4g_id, payload);
            // The pending call is stored on the fragment; a canceled call reaches onFailure and
            // only logs.
            DashboardFragment.getInstance().sendOpenConnectionResponseCall = AppEngine.getInstance().apiService.sendOpenConnection(sendOpenConnectionRequest);
            // Connected is cleared before the request and set again only after a valid hello
            // reply.
            DashboardFragment.getInstance().is_mkey_4g_connected = false;
            Log.v("Send open connection", "send open connection");

            // The switch stays disabled while the request is pending; both callbacks re-enable it
            // as their last step.
            MyBaseFragment.m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(false);
                }
            });

            DashboardFragment.getInstance().sendOpenConnectionResponseCall.enqueue(new Callback<ValidateSendOpenConnectionResponse>() {
                @Override
                public void onResponse(Call<ValidateSendOpenConnectionResponse> call, Response<ValidateSendOpenConnectionResponse> response) {
                    DashboardFragment.getInstance().progressBar.setVisibility(View.GONE);

                    // If the user turned 4G mode off while waiting, the reply is ignored apart
                    // from hiding progress and re-enabling the switch.
                    if (DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
                        if (response.isSuccessful()) {
                            ValidateSendOpenConnectionResponse sendOpenConnectionResponse = response.body();
                            if ("success".equals(sendOpenConnectionResponse.getStatus())) {
                                String result_code = sendOpenConnectionResponse.getMessage();

                                if (result_code != null) {
                                    // Only result code "901" carries a device payload to decode;
                                    // any other message stops the keep-alive timer and shows that
                                    // code.
                                    if (result_code.equals("901")) {
                                        final byte[] rawResponse = Base64.decode(sendOpenConnectionResponse.getPayload(), Base64.DEFAULT);
                                        // An empty payload skips decoding and leads to the same
                                        // error path as an undecodable one.
                                        protocol.app_prot_msg_t msg = rawResponse.length > 0 ? protocol.decode(device, rawResponse) : null;

                                        // Any reply other than a decoded hello response falls to
                                        // the branch showing error code 1000.
                                        if (msg != null && msg.body.v instanceof protocol.app_prot_msg_hello_response_t) {
                                            if (DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
                                                // Keep-alive starts only if 4G mode is still on
                                                // after decoding.
                                                AppEngine.getInstance().startKeep4gAliveTimer();
                                            }

                                            String custom_name = device.custom_name;

                                            DashboardFragment.getInstance().m_devices_textView.setText(custom_name);

                                            DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                            DashboardFragment.getInstance().m_fourg_scan_anim.stop();

                                            DashboardFragment.getInstance().m_buttons_container_linearLayout.setVisibility(View.VISIBLE);
                                            DashboardFragment.getInstance().mkey_control_type_switch_imageView.setImageResource(R.drawable.switch_4g_on_top_icon);
                                            DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                            cars_database.car_entry_t car = cars_database.get_car_entry(device);
                                            if (car != null) {
                                                DashboardFragment.getInstance().m_car_imageView.setImageResource(car.model_image_res_id);
                                                DashboardFragment.getInstance().m_car_imageView.setVisibility(View.VISIBLE);

                                                // Trunk and SOS buttons show only when the fob
                                                // defines that script and its first element has a
                                                // defined pin.
                                                if (device.fob != null) {
                                                    DashboardFragment.getInstance().m_trunk_button.setVisibility((device.fob.trunk != null &&
                                                            device.fob.trunk.elements[0].pin != cars_database.pin_num_e.pin_und_e)
                                                            ? View.VISIBLE : View.GONE);
                                                    DashboardFragment.getInstance().m_sos_button.setVisibility((device.fob.sos != null &&
                                                            device.fob.sos.elements[0].pin != cars_database.pin_num_e.pin_und_e)
                                                            ? View.VISIBLE : View.GONE);
                                                }
                                            }

                                            protocol.dumpPacket("rx", rawResponse, 0, rawResponse.length);
                                            // Secret and software version from the reply are
                                            // copied onto the fragment, and only then is the 4G
                                            // link marked connected.
                                            DashboardFragment.getInstance().mk4gDeviceSecret = ((protocol.app_prot_msg_hello_response_t) msg.body.v).secret;
                                            DashboardFragment.getInstance().mk4gSwVersion = ((protocol.app_prot_msg_hello_response_t) msg.body.v).sw_version;
                                            DashboardFragment.getInstance().is_mkey_4g_connected = true;
                                            Log.v("Send open connection", "open connection success");
                                            Log.d(TAG, String.format("device connected: %s", device.name));
                                        } else {
                                            DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                            DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                                            DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                            DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                                            String message = DashboardFragment.getInstance().getString(R.string.server_error) + " " + DashboardFragment.getInstance().getString(R.string.error_code) + " " + "1000";
                                            Log.v("Send open connection", "open connection error " + result_code);
                                            new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                                    .setMessage(message)
                                                    .setPositiveButton(R.string.ok, null)
                                                    .show();
                                        }
                                    } else {
                                        // A "success" status with a non-"901" message stops
                                        // keep-alive and shows the message as the error code.
                                        AppEngine.getInstance().stopKeep4gAliveTimer();
                                        DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                        DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                                        DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                        DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                                        String message = DashboardFragment.getInstance().getString(R.string.server_error) + " " + DashboardFragment.getInstance().getString(R.string.error_code) + " " + result_code;
                                        Log.v("Send open connection", "open connection error " + result_code);
                                        new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                                .setMessage(message)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    }
                                } else {
                                    // A null message reaches here and is shown as the text "null"
                                    // through string concatenation.
                                    AppEngine.getInstance().stopKeep4gAliveTimer();
                                    DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                    DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                                    DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                    DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                                    String message = DashboardFragment.getInstance().getString(R.string.server_error) + " " + DashboardFragment.getInstance().getString(R.string.error_code) + " " + result_code;
                                    Log.v("Send open connection", "open connection error " + result_code);
                                    new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                            .setMessage(message)
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                }
                            } else {
                                // A non-"success" status shows its message but, unlike the
                                // branches above, leaves the keep-alive timer running.
                                Log.v("Send open connection", "open connection error " + response.code());
                                String result_code = sendOpenConnectionResponse.getMessage();
                                DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                                DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                                String message = DashboardFragment.getInstance().getString(R.string.server_error) + " " + DashboardFragment.getInstance().getString(R.string.error_code) + " " + result_code;
                                new AlertDialog.Builder(DashboardFragment.getInstance().getContext())
                                        .setMessage(message)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        } else {
                            // HTTP 403 sends the user to the login screen instead of showing an
                            // error.
                            if (response.code() == 403) {
                                MyBaseFragment.m_activity.switchContent(R.id.action_DashboardToLogIn, null);
                            } else {
                                Log.v("Send open connection", "open connection error " + response.code());
                                DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                                DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                                DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                                DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                                Toast.makeText(DashboardFragment.getInstance().m_activity.getApplicationContext(), DashboardFragment.getInstance().getString(R.string.check_network_connection) + " " +
                                        DashboardFragment.getInstance().getString(R.string.error_code) + " " + response.code(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(true);
                }

                @Override
                public void onFailure(Call<ValidateSendOpenConnectionResponse> call, Throwable t) {
                    // Network failures show a toast only if the call was not canceled and 4G mode
                    // is still on.
                    if (!call.isCanceled()) {
                        Log.v("Send open connection", "open connection error");
                        if (DashboardFragment.getInstance().mkeyControlTypeSwitch.isChecked()) {
                            DashboardFragment.getInstance().m_fourg_scan_imageView.setVisibility(View.GONE);
                            DashboardFragment.getInstance().m_try_connecting_to_fourg_again_button.setVisibility(View.VISIBLE);
                            DashboardFragment.getInstance().m_status_textView.setVisibility(View.GONE);
                            DashboardFragment.getInstance().m_fourg_imageView.setVisibility(View.VISIBLE);
                            Toast.makeText(DashboardFragment.getInstance().m_activity.getApplicationContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.v("Send open connection", "open connection canceled ");
                    }
                    DashboardFragment.getInstance().mkeyControlTypeSwitch.setEnabled(true);
                }
            });
        } else {
            AppEngine.getInstance().bleDeviceWrite(device, raw, null);
        }
    }

    /**
     * Sends a keys request with key index 0xFF: as a signed byte that is -1, so generate() uses
     * the initial key even for a paired device.
     */
    public static void keysRequest(device_t device) {
        final protocol.app_prot_msg_body_keys_request_t body = new protocol.app_prot_msg_body_keys_request_t();
        body.generate = (byte) 0xAA;

        byte[] raw = protocol.generate(device, protocol.ctrl_msg_type_ack_e, protocol.ctrl_msg_type_keys_request_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, null);
    }

    /**
     * Sends a pin script body under a random key index; notes is passed through to bleDeviceWrite.
     */
    public static void scriptControl(device_t device, app_prot_msg_body_pin_script_t body, String notes) {
        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_pin_script_ctrl_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, notes);
    }

    /**
     * Builds a button press; pulse_high is the high time and repeats the count, both sent
     * unchanged.
     */
    public static void buttonControl(device_t device, byte button_id, short pulse_high, byte repeats, String notes) {
        final protocol.app_prot_msg_body_button_ctrl_t body = new protocol.app_prot_msg_body_button_ctrl_t();
        body.button_id = button_id;
        body.pulse_high = pulse_high;
        // Firmware before 35 gets pulse_low 0, so the shorter 4-byte body is sent; newer firmware
        // gets 100 and a 6-byte body.
        if (device.curr_fw_ver < 35)
            body.pulse_low = 0;
        else
            body.pulse_low = protocol.DEFAULT_LOW_PERIOD_MS;
        body.repeats = repeats;

        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_button_ctrl_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, notes);
    }

    public static void bootloaderRequest(device_t device) {
        final protocol.app_prot_msg_body_fw_req_t body = new protocol.app_prot_msg_body_fw_req_t();
        body.status = 0;

        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_fw_upgrade_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, null);
    }

    /**
     * Sends a share request; status stays at its default 0 and type holds only the low 8 bits of
     * the int.
     */
    public static void shareRequest(device_t device, int type) {
        final protocol.app_prot_msg_body_share_req_t body = new protocol.app_prot_msg_body_share_req_t();
        body.type = (byte) type;

        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_share_req_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, null);
    }

    /**
     * Sends a valet request with the duration as a 4-byte little-endian int.
     */
    public static void valleRequest(device_t device, int duration) {
        final protocol.app_prot_msg_valle_request_t body = new protocol.app_prot_msg_valle_request_t();
        body.duration = duration;

        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_valle_req_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, null);
    }

    /**
     * Sends an acknowledge frame with status 0 under a random key index.
     */
    public static void ack(device_t device) {
        final protocol.app_prot_msg_body_ack_t body = new protocol.app_prot_msg_body_ack_t();
        body.status = 0;

        byte[] raw = protocol.generate(device, (byte) generate_key_num(), protocol.ctrl_msg_type_ack_e, body);
        AppEngine.getInstance().bleDeviceWrite(device, raw, null);
    }

    /**
     * Logs len bytes from offset as lowercase hex pairs each followed by a colon, with the title
     * as log tag.
     */
    public static void dumpPacket(String title, byte[] raw, int offset, int len) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(title);
        stringBuilder.append(":\n\t");
        for (int i = 0; i < len; i++) {
            // Starts a new tab-indented line every 16 bytes, so 20 bytes print as one line of 16
            // and one of 4.
            if (i % 16 == 0 && i > 0) {
                stringBuilder.append("\n\t");
            }
            stringBuilder.append(String.format("%02x:", raw[offset + i]));
        }
        Log.d(title, stringBuilder.toString());
    }
}
