/*
 * Holds the app's static catalog of cars and the pin scripts that carry out each key action on the
 * device. A script is a list of pin_script_element_t records. Each record names a pin, a stage
 * number and either an output pulse pattern or an input state. car_fob_t wraps these lists into
 * protocol.app_prot_msg_body_pin_script_t messages for lock, unlock, trunk and sos, plus
 * ble_connect and ble_disconnect, which are rebuilt from unlock and lock. car_entry_t pairs a fob
 * with display strings and drawable ids, per-manufacturer arrays group the entries, cars_manuf_db
 * lists the manufacturers, and get_car_entry turns a device's stored manufacturer id and model
 * index into a fresh copy of one entry.
 */
package com.calritec.k_4g_m_key.models;

import com.calritec.k_4g_m_key.R;
import com.calritec.k_4g_m_key.core.protocol;

/**
 * Static fields are initialised top to bottom, so each table must stay declared after everything
 * it uses: scripts before the fobs built from them, fobs before the model arrays, and model arrays
 * before cars_manuf_db. A simple-name reference to a static field declared further down is an
 * illegal forward reference and will not compile.
 */
public class cars_database {

    /**
     * Action indexes 0 to 3, in the same order as the first four script fields of car_fob_t: lock,
     * unlock, trunk, sos.
     */
    public static final int key_lock = 0;
    public static final int key_unlock = 1;
    public static final int key_trunk = 2;
    public static final int key_sos = 3;

    /**
     * Shared input payloads whose wait_for_state is 0 for pin_input_wait_low and 1 for
     * pin_input_wait_high. Every element built from one of them holds the same object, so writing
     * its public fields, done included, affects all of those elements.
     */
    public static pin_input_t pin_input_wait_low = new pin_input_t(pin_input_t.low);
    public static pin_input_t pin_input_wait_high = new pin_input_t(pin_input_t.high);
    /**
     * Shared output payloads as (on, off, repeats): low is (0, 200, 1), high is (200, 0, 1),
     * high_long is (1000, 0, 1) and button is (300, 300, 1). Elements reuse these objects rather
     * than copying them. For example, both stage-0 elements of citroen_unlock point at
     * pin_output_low, so changing its fields changes every script that uses it.
     */
    public static pin_output_t pin_output_low = new pin_output_t(0, 200, 1);
    public static pin_output_t pin_output_high = new pin_output_t(200, 0, 1);
    public static pin_output_t pin_output_high_long = new pin_output_t(1000, 0, 1);
    public static pin_output_t pin_output_button = new pin_output_t(300, 300, 1);

    /**
     * Empty common parent that lets pin_script_element_t take either payload kind through a single
     * parameter and decide which one it got by its runtime class.
     */
    public static class pin_t {
    }


    /**
     * Payload for an element that reads a pin instead of driving it. The two boolean constants are
     * the only values the constructor distinguishes.
     */
    public static class pin_input_t extends pin_t{
        public static final boolean low = false;
        public static final boolean high = true;
        /**
         * Set from the constructor's boolean as 1 for high and 0 for low.
         */
        public byte wait_for_state;
        /**
         * Set to 0 by the constructor; nothing in this file writes it afterwards.
         */
        public byte done;

        /**
         * The boolean is folded into a byte. For example, pin_input_t.high gives wait_for_state 1.
         */
        public pin_input_t(boolean wait_for_high) {
            this.wait_for_state = (byte)(wait_for_high == true ? 1 : 0);
            this.done = 0;
        }
    }

    /**
     * Payload for an element that drives a pin with a pulse pattern: on_period, then off_period,
     * played repeats times.
     */
    public static class pin_output_t extends pin_t{
        /**
         * Both periods are Java shorts, so each must stay within -32768..32767. The largest period
         * in this file, 30000 in the cabriolet scripts, fits.
         */
        public short on_period;
        public short off_period;
        /**
         * A signed byte, so usable counts are -128..127. The custom fob stores -1 here.
         */
        public byte repeats;

        /**
         * The int arguments are narrowed with plain casts, which wrap rather than fail. For
         * example, an on_period of 40000 would be stored as -25536, and repeats of 200 would
         * become -56.
         */
        public pin_output_t(int on_period, int off_period, int repeats) {
            this.on_period = (short)on_period;
            this.off_period = (short)off_period;
            this.repeats = (byte)repeats;
        }
    }

    /**
     * One step of a pin script. The protocol message types consume arrays of these, grouping steps
     * by stage. Exactly one of output or input is filled in by the constructor.
     */
    public static class pin_script_element_t {
        /**
         * Stage number narrowed to a byte. Within each script array in this file, stage values are
         * listed in non-decreasing order, for example 0, 0, 1, 2 in citroen_lock.
         */
        public byte stage;
        public pin_num_e pin;
        /**
         * True when the payload is an output pattern and false otherwise. Readers use it to know
         * which of output or input to read.
         */
        public boolean direction;
        public pin_output_t output;
        public pin_input_t input;

        /**
         * Stores the stage and pin, then branches on the payload's runtime class.
         */
        public pin_script_element_t(int stage, pin_num_e pin, pin_t payload) {
            this.stage = (byte)stage;
            this.pin = pin;
            // instanceof is false for a null payload, so null ends up in the input branch. The
            // null cast succeeds, and both output and input stay null with direction false.
            this.direction = (payload instanceof pin_output_t);
            // If the payload is a bare pin_t rather than one of its two subclasses, the cast to
            // pin_input_t throws ClassCastException.
            if (direction)
                output = (pin_output_t)payload;
            else
                input = (pin_input_t)payload;
        }
    }

    /**
     * Logical pins a script element can address, each carrying a fixed numeric id. pin_0_e to
     * pin_4_e use ids 1 to 5, one above their suffix, and pin_vdd_e takes 0.
     */
    public enum pin_num_e {
        pin_vdd_e                   (0),
        pin_0_e                     (1),
        pin_1_e                     (2),
        pin_2_e                     (3),
        pin_3_e                     (4),
        pin_4_e                     (5),
        /**
         * These two reuse the ids of pin_3_e and pin_4_e, so anything that reads only the id
         * cannot tell the pairs apart.
         */
        pin_ant_1_e                 (4), //for citroen that is more pin_3_e, but app treats this pin as ANT1
        pin_ant_2_e                 (5), //for citroen that is more pin_4_e, but app treats this pin as ANT2
        /**
         * Its id of 8 leaves a gap after 5; no constant here uses 6 or 7.
         */
        pin_ign_e                   (8),
        /**
         * The only negative id. car_fob_custom places its trunk and sos scripts on this pin.
         */
        pin_und_e                   (-1);

        /**
         * Fixed per constant and exposed both directly and through get_id.
         */
        public final int id;

        pin_num_e(int id) {
            this.id = id;
        }

        /**
         * Returns the same value as the public id field.
         */
        public int get_id() {
            return id;
        }

    }

    /**
     * The set of pin-script messages for one key fob. Its four constructors build the four action
     * scripts from single elements, element arrays, compact per-action numbers or another fob. In
     * every constructor ble_connect follows unlock and ble_disconnect follows lock.
     */
    public static class car_fob_t {
        /**
         * Each of these four stays null when its action has no script, for example trunk in
         * car_fob_citroen_1.
         */
        public protocol.app_prot_msg_body_pin_script_t lock;
        public protocol.app_prot_msg_body_pin_script_t unlock;
        public protocol.app_prot_msg_body_pin_script_t trunk;
        public protocol.app_prot_msg_body_pin_script_t sos;
        /**
         * Built from the same input as unlock, so a connect event sends the unlock script;
         * ble_disconnect likewise sends the lock script.
         */
        public protocol.app_prot_msg_body_pin_script_t ble_connect;
        public protocol.app_prot_msg_body_pin_script_t ble_disconnect;

        /**
         * Leaves all six fields null.
         */
        public car_fob_t() {
        }

        /**
         * Wraps one element per action. A null argument leaves that action's field null.
         */
        public car_fob_t(pin_script_element_t lock_pin_script_element, pin_script_element_t unlock_pin_script_element,
                         pin_script_element_t trunk_pin_script_element, pin_script_element_t sos_pin_script_element) {
            if (lock_pin_script_element != null)
                lock = new protocol.app_prot_msg_body_pin_script_t(lock_pin_script_element);
            if (unlock_pin_script_element != null)
                unlock = new protocol.app_prot_msg_body_pin_script_t(unlock_pin_script_element);
            if (trunk_pin_script_element != null)
                trunk = new protocol.app_prot_msg_body_pin_script_t(trunk_pin_script_element);
            if (sos_pin_script_element != null)
                sos = new protocol.app_prot_msg_body_pin_script_t(sos_pin_script_element);
            // These two are built from the unlock and lock arguments whether or not those were
            // null, so they are always non-null objects here.
            this.ble_connect = new protocol.app_prot_msg_body_pin_script_t(unlock_pin_script_element);
            this.ble_disconnect = new protocol.app_prot_msg_body_pin_script_t(lock_pin_script_element);
        }

        /**
         * Same as the single-element form, but each action may hold several staged elements. All
         * the named script arrays in this file are passed through this constructor.
         */
        public car_fob_t(pin_script_element_t[] lock_pin_scripts_in, pin_script_element_t[] unlock_pin_scripts_in,
                         pin_script_element_t[] trunk_pin_scripts_in, pin_script_element_t[] sos_pin_scripts_in) {
            // A null array means the car has no such action; trunk is null for car_fob_citroen_1
            // this way.
            if (lock_pin_scripts_in != null)
                lock = new protocol.app_prot_msg_body_pin_script_t(lock_pin_scripts_in);
            if (unlock_pin_scripts_in != null)
                unlock = new protocol.app_prot_msg_body_pin_script_t(unlock_pin_scripts_in);
            if (trunk_pin_scripts_in != null)
                trunk = new protocol.app_prot_msg_body_pin_script_t(trunk_pin_scripts_in);
            if (sos_pin_scripts_in != null)
                sos = new protocol.app_prot_msg_body_pin_script_t(sos_pin_scripts_in);
            // Receives the raw unlock and lock arrays rather than the unlock and lock fields just
            // built.
            this.ble_connect = new protocol.app_prot_msg_body_pin_script_t(unlock_pin_scripts_in);
            this.ble_disconnect = new protocol.app_prot_msg_body_pin_script_t(lock_pin_scripts_in);
        }

        /**
         * Builds each action as one stage-0 element that pulses the given pin with equal on and
         * off periods. For example, the lock arguments (pin_0_e, 2, 300) become pin_output_t(300,
         * 300, 2) on pin_0_e.
         */
        public car_fob_t(pin_num_e lock_pin_id,     int lock_pin_repeats,   int lock_pin_period,
                         pin_num_e unlock_pin_id,   int unlock_pin_repeats, int unlock_pin_period,
                         pin_num_e trunk_pin_id,    int trunk_pin_repeats,  int trunk_pin_period,
                         pin_num_e sos_pin_id,      int sos_pin_repeats,    int sos_pin_period) {
            // A repeat count of exactly 0 leaves that action null. Only the count is checked, so
            // car_fob_preset_2's trunk (repeats 0, period 300) is also null, while a negative
            // count such as car_fob_custom's -1 still builds a script.
            if (lock_pin_repeats != 0)
                this.lock = new protocol.app_prot_msg_body_pin_script_t(new pin_script_element_t(0, lock_pin_id,
                        new pin_output_t(lock_pin_period, lock_pin_period, lock_pin_repeats)));
            if (unlock_pin_repeats != 0)
                this.unlock = new protocol.app_prot_msg_body_pin_script_t(new pin_script_element_t(0, unlock_pin_id,
                        new pin_output_t(unlock_pin_period, unlock_pin_period, unlock_pin_repeats)));
            if (trunk_pin_repeats != 0)
                this.trunk = new protocol.app_prot_msg_body_pin_script_t(new pin_script_element_t(0, trunk_pin_id,
                        new pin_output_t(trunk_pin_period, trunk_pin_period, trunk_pin_repeats)));
            if (sos_pin_repeats != 0)
                this.sos = new protocol.app_prot_msg_body_pin_script_t(new pin_script_element_t(0, sos_pin_id,
                        new pin_output_t(sos_pin_period, sos_pin_period, sos_pin_repeats)));
            // Reads the elements of the unlock and lock messages just built, so these two are
            // derived from this fob's own fields.
            this.ble_connect = new protocol.app_prot_msg_body_pin_script_t(this.unlock.elements);
            this.ble_disconnect = new protocol.app_prot_msg_body_pin_script_t(this.lock.elements);
        }

        /**
         * Builds a new fob whose message objects are fresh wrappers around the source's element
         * lists. get_car_entry relies on it, through car_entry_t's copy constructor, so that
         * callers never receive the shared table fobs themselves.
         */
        public car_fob_t(car_fob_t source) {
            // A null source gives a fob with all six fields null, the same as the empty
            // constructor.
            if (source == null)
                return;

            // Each present action is rebuilt from its elements, and an absent one stays null.
            this.lock = (source.lock != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(source.lock.elements) : null;
            this.unlock = (source.unlock != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(source.unlock.elements) : null;
            this.trunk = (source.trunk != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(source.trunk.elements) : null;
            this.sos = (source.sos != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(source.sos.elements) : null;
            // Recomputed from the copied unlock and lock, not copied from the source's ble fields.
            // The copy therefore follows the mirroring rule even if the source's ble fields were
            // changed.
            this.ble_connect = (this.unlock != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(this.unlock.elements) : null;
            this.ble_disconnect = (this.lock != null) ?
                    new protocol.app_prot_msg_body_pin_script_t(this.lock.elements) : null;
        }
    }

    /**
     * One selectable car model: an identifier, two drawable ids, display strings, a
     * power_on_connect flag and the fob whose scripts it uses. Many entries point at the same fob
     * object, for example car_fob_preset_1.
     */
    public static class car_entry_t {
        /**
         * The entry's own id, which can differ from the id of the manufacturer record that lists
         * it. Citroen, DS and Peugeot models carry car_entry_id_citroen_c4_2022_n_above (100),
         * while their manufacturer records use their own ids.
         */
        public car_manuf_id_e id;
        /**
         * Drawable resource ids from the generated R class. The first two constructors copy the
         * manufacturer image into the model image as well.
         */
        public int manuf_image_res_id;
        public int model_image_res_id;
        public String manufacturer;
        public String model;
        public String extra;
        /**
         * True in the first constructor, given explicitly in the second, and left at Java's
         * default of false in the third.
         */
        public boolean power_on_connect;
        /**
         * Points at a shared fob table object; only copies made through the copy constructor get
         * their own fob.
         */
        public car_fob_t fob;

        /**
         * Used for most preset models. It sets power_on_connect to true.
         */
        public car_entry_t(car_manuf_id_e id, int manuf_image_res_id, String manufacturer, String model, car_fob_t fob, String extra) {
            this.id = id;
            this.manuf_image_res_id = manuf_image_res_id;
            // No model image is passed, so the manufacturer image stands in for it.
            this.model_image_res_id = manuf_image_res_id;
            this.manufacturer = manufacturer;
            this.model = model;
            this.extra = extra;
            // Every entry created through this constructor, for example the Audi, Nissan and
            // Toyota models, gets true.
            this.power_on_connect = true;
            this.fob = fob;
        }

        /**
         * Like the first constructor, but with an explicit power_on_connect. Citroen, DS and
         * Peugeot models pass true through it.
         */
        public car_entry_t(car_manuf_id_e id, int manuf_image_res_id, String manufacturer, String model, boolean power_on_connect, car_fob_t fob, String extra) {
            this.id = id;
            this.manuf_image_res_id = manuf_image_res_id;
            this.model_image_res_id = manuf_image_res_id;
            this.manufacturer = manufacturer;
            this.model = model;
            this.extra = extra;
            this.power_on_connect = power_on_connect;
            this.fob = fob;
        }

        /**
         * Takes a separate model image and does not assign power_on_connect, so it stays false.
         * Each Custom and Special row, as well as every Mazda, Ford, BMW, Universal and Genesis
         * model, is built this way.
         */
        public car_entry_t(car_manuf_id_e id, int manuf_image_res_id, int model_image_res_id, String manufacturer, String model, car_fob_t fob, String extra) {
            this.id = id;
            this.manuf_image_res_id = manuf_image_res_id;
            this.model_image_res_id = model_image_res_id;
            this.manufacturer = manufacturer;
            this.model = model;
            this.extra = extra;
            this.fob = fob;
        }

        /**
         * Field-by-field copy used by get_car_entry. Strings and image ids are copied as values,
         * and the fob goes through car_fob_t's copy constructor.
         */
        public car_entry_t(car_entry_t source) {
            // A null source returns an entry with null references, 0 image ids and
            // power_on_connect false.
            if (source == null)
                return;
            this.id = source.id;
            this.manuf_image_res_id = source.manuf_image_res_id;
            this.model_image_res_id = source.model_image_res_id;
            this.manufacturer = source.manufacturer;
            this.model = source.model;
            this.extra = source.extra;
            this.power_on_connect = source.power_on_connect;
            // A null fob stays null; otherwise the copy gets new message wrappers, so reassigning
            // its script fields leaves the shared preset untouched.
            this.fob = (source.fob != null) ?
                    new car_fob_t(source.fob) : null;
        }
    }

    /**
     * Numeric manufacturer and entry identifiers. get_car_entry matches cars_manuf_db records by
     * id, not by position or name, so ids must stay unique and unchanged. Many ids, such as abarth
     * or tesla, have no record in cars_manuf_db, and lookups with them return null.
     */
    public enum car_manuf_id_e {
        /**
         * The only negative value. No table in this file uses it.
         */
        car_entry_id_invalid_e              (-1),
        car_entry_id_abarth_e               (0),
        car_entry_id_alfa_romeo_e           (1),
        car_entry_id_aston_martin_e         (2),
        car_entry_id_audi_e                 (3),
        car_entry_id_bmw_e                  (4),
        car_entry_id_buick_e                (5),
        car_entry_id_cadilac_e              (6),
        car_entry_id_chevrolet_e            (7),
        car_entry_id_chrysler_e             (8),
        car_entry_id_citroen_e              (9),
        car_entry_id_dacia_e                (10),
        car_entry_id_daewoo_e               (11),
        car_entry_id_daihatsu_e             (12),
        car_entry_id_dodge_e                (13),
        car_entry_id_ds_e                   (14),
        car_entry_id_ferrari_e              (15),
        car_entry_id_fiat_e                 (16),
        car_entry_id_ford_e                 (17),
        car_entry_id_gmc_e                  (18),
        car_entry_id_great_wall_e           (19),
        car_entry_id_honda_e                (20),
        car_entry_id_hyundai_e              (21),
        car_entry_id_infiniti_e             (22),
        car_entry_id_isuzu_e                (23),
        car_entry_id_iveco_e                (24),
        car_entry_id_jaguar_e               (25),
        car_entry_id_jeep_e                 (26),
        car_entry_id_kia_e                  (27),
        car_entry_id_lada_e                 (28),
        car_entry_id_lancia_e               (29),
        car_entry_id_landrover_e            (30),
        car_entry_id_lexus_e                (31),
        car_entry_id_lincoln_e              (32),
        car_entry_id_maserati_e             (33),
        car_entry_id_mazda_e                (34),
        car_entry_id_nissan_e               (35),
        car_entry_id_mercedes_e             (36),
        car_entry_id_suzuki_e               (37),
        car_entry_id_saab_e                 (38),
        car_entry_id_tesla_e                (39),
        car_entry_id_toyota_e               (40),
        car_entry_id_peugeot_e              (41),
        car_entry_id_opel_e                 (42),
        car_entry_id_mg_e                   (43),
        car_entry_id_mini_e                 (44),
        car_entry_id_mitsubishi_e           (45),
        car_entry_id_porsch_e               (46),
        car_entry_id_renault_e              (47),
        car_entry_id_seat_e                 (48),
        car_entry_id_skoda_e                (49),
        car_entry_id_smart_e                (50),
        car_entry_id_ssan_yong_e            (51),
        car_entry_id_subaru_e               (52),
        car_entry_id_volkswagen_e           (53),
        /**
         * Spelled with a get prefix unlike its neighbours. Code refers to it by this exact name,
         * including the RAM records.
         */
        getCar_entry_id_dodge_ram_e         (54),
        /**
         * The Universal manufacturer uses this id. The Custom manufacturer's model rows also carry
         * it as their entry id, although the record itself uses car_entry_id_custom_e.
         */
        car_entry_id_universal_e            (55),
        car_entry_id_custom_e               (56),
        car_entry_id_genesis_e              (57),

        /**
         * An out-of-sequence value used as the entry id for Citroen, DS and Peugeot models. No
         * manufacturer record uses it, so passing 100 as a device's manufacturer id to
         * get_car_entry finds nothing.
         */
        car_entry_id_citroen_c4_2022_n_above (100);


        /**
         * The value compared against device_t.manuf_id in get_car_entry.
         */
        public final int id;
        car_manuf_id_e(int id) {
            this.id = id;
        }
        public int get_id() {
            return id;
        }
    }

    /**
     * Two stages: stage 0 sets both antenna pins with pin_output_low (0 on, 200 off), then stage 1
     * presses pin_1_e with pin_output_button (300 on, 300 off).
     */
    public static pin_script_element_t[] citroen_unlock = {
            new pin_script_element_t(0, pin_num_e.pin_ant_1_e, pin_output_low),
            new pin_script_element_t(0, pin_num_e.pin_ant_2_e, pin_output_low),
            new pin_script_element_t(1, pin_num_e.pin_1_e, pin_output_button),
    };
    /**
     * Stage 0 pulses both antenna pins for 10, stage 1 holds pin_2_e for 50 then waits 1000, and
     * stage 2 holds pin_0_e for 8000 with an off period of 1. Each step builds its own
     * pin_output_t instead of reusing the shared ones.
     */
    public static pin_script_element_t[] citroen_lock = {
            new pin_script_element_t(0, pin_num_e.pin_ant_2_e, new pin_output_t(10, 0, 1)),
            new pin_script_element_t(0, pin_num_e.pin_ant_1_e, new pin_output_t(10, 0, 1)),
            new pin_script_element_t(1, pin_num_e.pin_2_e, new pin_output_t(50, 1000, 1)),
            new pin_script_element_t(2, pin_num_e.pin_0_e, new pin_output_t(8000, 1, 1)),
    };

    /**
     * Single stage-0 holds with no off time: lock on pin_0_e for 8500, unlock on pin_1_e for 200,
     * trunk on pin_2_e for 1500.
     */
    public static pin_script_element_t[] genesis_lock   = { new pin_script_element_t(0, pin_num_e.pin_0_e, new pin_output_t(8500, 0, 1))};
    public static pin_script_element_t[] genesis_unlock = { new pin_script_element_t(0, pin_num_e.pin_1_e, new pin_output_t(200, 0, 1))};
    public static pin_script_element_t[] genesis_trunk  = { new pin_script_element_t(0, pin_num_e.pin_2_e, new pin_output_t(1500, 0, 1))};
    /**
     * Starts at stage 1. It first pulses pin_0_e twice at 600 on and 200 off, then holds pin_3_e
     * for 3000 at stage 2.
     */
    public static pin_script_element_t[] genesis_sos = {
            new pin_script_element_t(1, pin_num_e.pin_0_e, new pin_output_t(600, 200, 2)),
            new pin_script_element_t(2, pin_num_e.pin_3_e, new pin_output_t(3000, 1, 1)),
    };

    /**
     * Same pin layout as the Genesis scripts, but lock holds for 8000 instead of 8500.
     */
    public static pin_script_element_t[] bronco_lock   = { new pin_script_element_t(0, pin_num_e.pin_0_e, new pin_output_t(8000, 0, 1))};
    public static pin_script_element_t[] bronco_unlock = { new pin_script_element_t(0, pin_num_e.pin_1_e, new pin_output_t(200, 0, 1))};
    public static pin_script_element_t[] bronco_trunk  = { new pin_script_element_t(0, pin_num_e.pin_2_e, new pin_output_t(1500, 0, 1))};
    /**
     * Differs from genesis_sos: pin_0_e is pulsed once, and stage 2 pulses pin_3_e twice for 300
     * on and 1 off.
     */
    public static pin_script_element_t[] bronco_sos    = {
            new pin_script_element_t(1, pin_num_e.pin_0_e, new pin_output_t(600, 200, 1)),
            new pin_script_element_t(2, pin_num_e.pin_3_e, new pin_output_t(300, 1, 2)),
    };

    /**
     * Short lock and unlock taps on pin_0_e and pin_1_e. Trunk and sos reuse those same two pins
     * with a 30000 hold.
     */
    public static pin_script_element_t[] bmw_cabriolet_lock   = { new pin_script_element_t(0, pin_num_e.pin_0_e, new pin_output_t(200, 0, 1))};
    public static pin_script_element_t[] bmw_cabriolet_unlock = { new pin_script_element_t(0, pin_num_e.pin_1_e, new pin_output_t(200, 0, 1))};
    /**
     * Shares pin_1_e with unlock; the two actions differ only in hold length, 30000 against 200.
     */
    public static pin_script_element_t[] bmw_cabriolet_trunk  = { new pin_script_element_t(0, pin_num_e.pin_1_e, new pin_output_t(30000, 0, 1))};
    public static pin_script_element_t[] bmw_cabriolet_sos    = { new pin_script_element_t(0, pin_num_e.pin_0_e, new pin_output_t(30000, 0, 1))};

    /**
     * One hold of 8000 on pin_1_e, the same pin that citroen_unlock presses in its stage 1.
     */
    public static pin_script_element_t[] citroen_sos = {new pin_script_element_t(0, pin_num_e.pin_1_e, new pin_output_t(8000, 0, 1))};

    /**
     * The null third argument leaves trunk unset, so this fob has lock, unlock and sos scripts
     * only. Citroen, DS and Peugeot models all share this one object.
     */
    public static car_fob_t car_fob_citroen_1  = new car_fob_t(citroen_lock,    citroen_unlock, null,        citroen_sos);
    /**
     * Genesis, Bronco and cabriolet fobs have all four actions, each built from the named arrays
     * above.
     */
    public static car_fob_t car_fob_genesis    = new car_fob_t(genesis_lock,    genesis_unlock, genesis_trunk,    genesis_sos);
    public static car_fob_t car_fob_ford_bronco    = new car_fob_t(bronco_lock,    bronco_unlock, bronco_trunk,    bronco_sos);
    public static car_fob_t car_fob_bmw_cabriolet    = new car_fob_t(bmw_cabriolet_lock,    bmw_cabriolet_unlock, bmw_cabriolet_trunk,    bmw_cabriolet_sos);

    /**
     * Lock is pin_0_e pulsed once at (300, 300), unlock is pin_1_e once at (300, 300), and trunk
     * and sos have 0 repeats, so both stay null. This is the fob most models use.
     */
    public static car_fob_t car_fob_preset_1  = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 0, 0, pin_num_e.pin_3_e, 0, 0);

    /**
     * Trunk stays null because its repeat count is 0 even though a period of 300 is given. Sos
     * pulses pin_3_e three times at 300 on and 300 off.
     */
    public static car_fob_t car_fob_preset_2  = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 0, 300, pin_num_e.pin_3_e, 3, 300);

    /**
     * Trunk is pulsed on pin_1_e, the unlock pin, three times at (400, 400). The unlock and trunk
     * scripts therefore differ only in count and period.
     */
    public static car_fob_t car_fob_preset_3  = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_1_e, 3, 400, pin_num_e.pin_3_e, 0, 0);

    /**
     * Trunk is one long pulse on pin_2_e with 1200 on and 1200 off, and sos is null.
     */
    public static car_fob_t car_fob_preset_4  = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 1, 1200, pin_num_e.pin_3_e, 0, 0);

    /**
     * Trunk pulses pin_2_e three times at (300, 300); sos is null.
     */
    public static car_fob_t car_fob_preset_5  = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 3, 300, pin_num_e.pin_3_e, 0, 0);

    /**
     * Presets 6 to 9 pulse lock twice, giving (300, 300, 2) on pin_0_e, and otherwise follow
     * presets 1 to 5 in pairs. In preset 6, trunk has 0 repeats and stays null.
     */
    public static car_fob_t car_fob_preset_6  = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 0, 300, pin_num_e.pin_3_e, 0, 0);

    /**
     * Trunk repeats pin_1_e three times with a period of 0, so its pin_output_t has both on and
     * off set to 0.
     */
    public static car_fob_t car_fob_preset_7  = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_1_e, 3, 0, pin_num_e.pin_3_e, 0, 0);

    /**
     * Double lock pulse with the single 1200 trunk pulse on pin_2_e; no sos.
     */
    public static car_fob_t car_fob_preset_8  = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 1, 1200, pin_num_e.pin_3_e, 0, 0);

    /**
     * Double lock pulse with a triple 300 trunk on pin_2_e; no sos.
     */
    public static car_fob_t car_fob_preset_9  = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 3, 300, pin_num_e.pin_3_e, 0, 0);

    /**
     * Presets 10 to 15 add the sos script, three pulses of (300, 300) on pin_3_e, to earlier trunk
     * variants. Preset 10 pairs it with the 1200 trunk pulse.
     */
    public static car_fob_t car_fob_preset_10 = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 1, 1200, pin_num_e.pin_3_e, 3, 300);

    /**
     * Single lock pulse, triple trunk pulse on pin_2_e and triple sos pulse on pin_3_e.
     */
    public static car_fob_t car_fob_preset_11 = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 3, 300, pin_num_e.pin_3_e, 3, 300);

    /**
     * Double lock pulse and triple sos. Trunk has 0 repeats and stays null.
     */
    public static car_fob_t car_fob_preset_12 = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 0, 300, pin_num_e.pin_3_e, 3, 300);

    /**
     * Trunk is on pin_1_e, the unlock pin, with three pulses of (300, 300), alongside the triple
     * sos.
     */
    public static car_fob_t car_fob_preset_13 = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_1_e, 3, 300, pin_num_e.pin_3_e, 3, 300);

    /**
     * Double lock pulse, the 1200 trunk pulse and the triple sos.
     */
    public static car_fob_t car_fob_preset_14 = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 1, 1200, pin_num_e.pin_3_e, 3, 300);

    /**
     * Double lock pulse with triple trunk and triple sos. The Audi e-Tron and Universal 15th both
     * use this object.
     */
    public static car_fob_t car_fob_preset_15 = new car_fob_t(pin_num_e.pin_0_e, 2, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 3, 300, pin_num_e.pin_3_e, 3, 300);

    /**
     * Trunk pulses pin_2_e twice at (400, 400); no sos. Only the RAM HD entry uses it.
     */
    public static car_fob_t car_fob_preset_16 = new car_fob_t(pin_num_e.pin_0_e, 1, 300,
            pin_num_e.pin_1_e, 1, 300, pin_num_e.pin_2_e, 2, 400, pin_num_e.pin_3_e, 0, 0);

    /**
     * Every repeat count is -1, which passes the non-zero check. All four scripts are therefore
     * built with repeats stored as byte -1 and both periods 0, and trunk and sos address pin_und_e
     * (id -1).
     */
    public static car_fob_t car_fob_custom    = new car_fob_t(pin_num_e.pin_0_e, -1, 0,
            pin_num_e.pin_1_e, -1, 0, pin_num_e.pin_und_e, -1, 0, pin_num_e.pin_und_e, -1, 0);

    /**
     * Lock is two (500, 500) pulses on pin_0_e, unlock one (100, 100) pulse on pin_1_e, and trunk
     * one (2000, 2000) pulse on pin_2_e. Sos is one (5000, 5000) pulse back on pin_1_e.
     */
    public static car_fob_t car_fob_custom_1  = new car_fob_t(pin_num_e.pin_0_e, 2, 500,
            pin_num_e.pin_1_e, 1, 100, pin_num_e.pin_2_e, 1, 2000, pin_num_e.pin_1_e, 1, 5000);

    /**
     * Same as car_fob_custom_1 except that lock is a single pulse of (8000, 8000).
     */
    public static car_fob_t car_fob_custom_2  = new car_fob_t(pin_num_e.pin_0_e, 1, 8000,
            pin_num_e.pin_1_e, 1, 100, pin_num_e.pin_2_e, 1, 2000, pin_num_e.pin_1_e, 1, 5000);


    /**
     * A device stores a model as its index in its manufacturer's array, and get_car_entry reads it
     * back the same way. Inserting or reordering rows changes which model a saved index points to;
     * in this array, index 6 is Custom.
     */
    public static car_entry_t[] cars_mazda = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "2",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "3",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "6",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "CX3",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "CX5",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "CX9",  car_fob_preset_3, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mazda_e, R.drawable.ico_car_mazda, R.drawable.ico_car_mazda, "Mazda", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Bronco sits at index 9, after the Custom and Special rows, so adding rows after it leaves
     * the indexes of earlier rows unchanged. It is the only Ford using car_fob_ford_bronco.
     */
    public static car_entry_t[] cars_ford = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Kuga",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Explorer",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Edge",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "F350",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "F250",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "F150",  car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Special 2",  car_fob_custom_2, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ford_e, R.drawable.ico_car_ford, R.drawable.ico_car_ford, "Ford", "Bronco",  car_fob_ford_bronco, ""),
    };
    /**
     * The X4 to X7 rows use preset 8, with its double lock pulse, unlike the X1 to X3 rows.
     * Cabriolet is last, at index 16.
     */
    public static car_entry_t[] cars_bmw = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "1",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "2",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "3",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "4",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "5",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "7",  car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X1",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X2",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X3",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X4",  car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X5",  car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X6",  car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "X7",  car_fob_preset_8, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "Special 2",  car_fob_custom_2, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_bmw_e, R.drawable.ico_car_bmw, R.drawable.ico_car_bmw, "BMW", "Cabriolet",  car_fob_bmw_cabriolet, ""),
    };
    /**
     * The first three rows use the constructor without a model image, so they get power_on_connect
     * true. The Custom and Special rows use the separate-image constructor and get false.
     */
    public static car_entry_t[] cars_mini = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, "Mini", "3",   car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, "Mini", "5",   car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, "Mini", "Countryman",   car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, R.drawable.ico_car_mini, "Mini", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, R.drawable.ico_car_mini, "Mini", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mini_e, R.drawable.ico_car_mini, R.drawable.ico_car_mini, "Mini", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Qashqai and X-Trail use preset 4, whose trunk is the 1200 pulse on pin_2_e; the remaining
     * models use preset 1.
     */
    public static car_entry_t[] cars_nissan = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Qashqai",    car_fob_preset_4, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "X-Trail",    car_fob_preset_4, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Micra",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Juke",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Leaf",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Sentra",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Maxima",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "Navara",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, "Nissan", "NV200",      car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, R.drawable.ico_car_nissan, "Nissan", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, R.drawable.ico_car_nissan, "Nissan", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_nissan_e, R.drawable.ico_car_nissan, R.drawable.ico_car_nissan, "Nissan", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Every named model shares preset 1, followed by the standard three Custom and Special rows.
     */
    public static car_entry_t[] cars_dacia = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, "Dacia", "Duster",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, "Dacia", "Lodgy",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, "Dacia", "Sandero",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, "Dacia", "Dokker",     car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, R.drawable.ico_car_dacia, "Dacia", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, R.drawable.ico_car_dacia, "Dacia", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_dacia_e, R.drawable.ico_car_dacia, R.drawable.ico_car_dacia, "Dacia", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Koleos alone uses preset 3, with trunk on the unlock pin.
     */
    public static car_entry_t[] cars_renault = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Clio",   car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Megane", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Koleos", car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Kadjar", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Zoe",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Scenic", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Kangoo", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Trafic", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, "Renault", "Master", car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, R.drawable.ico_car_renault, "Renault", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, R.drawable.ico_car_renault, "Renault", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_renault_e, R.drawable.ico_car_renault, R.drawable.ico_car_renault, "Renault", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Named models carry entry id 100 with power_on_connect true and share car_fob_citroen_1. The
     * Custom and Special rows instead carry car_entry_id_citroen_e and the separate-image
     * constructor, so their power_on_connect is false.
     */
    public static car_entry_t[] cars_citroen = {
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "Cactus",    true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "C3",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "C4",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "C4 (new)",  true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "C5-Aircross",  true, car_fob_citroen_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "Berlingo", true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_citroen, "Citroen", "Jumpy",   true, car_fob_citroen_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_e, R.drawable.ico_car_citroen, R.drawable.ico_car_citroen, "Citroen", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_e, R.drawable.ico_car_citroen, R.drawable.ico_car_citroen, "Citroen", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_e, R.drawable.ico_car_citroen, R.drawable.ico_car_citroen, "Citroen", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Built the same way as the Citroen list: the named models share car_fob_citroen_1 with entry
     * id 100, and the trailing rows use the DS id.
     */
    public static car_entry_t[] cars_ds = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_ds, "DS", "3",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_ds, "DS", "5",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_ds, "DS", "7",        true, car_fob_citroen_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_ds_e, R.drawable.ico_car_ds, R.drawable.ico_car_ds, "DS", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ds_e, R.drawable.ico_car_ds, R.drawable.ico_car_ds, "DS", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_ds_e, R.drawable.ico_car_ds, R.drawable.ico_car_ds, "DS", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Seven named models share car_fob_citroen_1 and entry id 100; Custom sits at index 7.
     */
    public static car_entry_t[] cars_peugeot = {
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "208",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "308",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "508",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "2008",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "3008",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "3008 (new)",        true, car_fob_citroen_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_citroen_c4_2022_n_above, R.drawable.ico_car_peugeot, "Peugeot", "5008",        true, car_fob_citroen_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_peugeot_e, R.drawable.ico_car_peugeot, R.drawable.ico_car_peugeot, "Peugeot", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_peugeot_e, R.drawable.ico_car_peugeot, R.drawable.ico_car_peugeot, "Peugeot", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_peugeot_e, R.drawable.ico_car_peugeot, R.drawable.ico_car_peugeot, "Peugeot", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Q3 to Q7 use preset 8, and e-Tron uses preset 15, the only Audi with an sos script.
     */
    public static car_entry_t[] cars_audi = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "A1",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "A3",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "A4",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "A6",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "Q2",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "Q3",        car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "Q5",        car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "Q7",        car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, "Audi", "e-Tron",    car_fob_preset_15, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, R.drawable.ico_car_audi, "Audi", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, R.drawable.ico_car_audi, "Audi", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_audi_e, R.drawable.ico_car_audi, R.drawable.ico_car_audi, "Audi", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Touareg alone uses preset 8; the remaining named models use preset 1.
     */
    public static car_entry_t[] cars_volkwagen = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "Polo",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "Golf",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "T-Cross",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "Tiguan",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "Passat",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, "Volkswagen", "Touareg",    car_fob_preset_8, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, R.drawable.ico_car_volkswagen, "Volkswagen", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, R.drawable.ico_car_volkswagen, "Volkswagen", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_volkswagen_e, R.drawable.ico_car_volkswagen, R.drawable.ico_car_volkswagen, "Volkswagen", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * All four named models share preset 1.
     */
    public static car_entry_t[] cars_seat = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, "Seat", "Ibiza",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, "Seat", "Leon",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, "Seat", "Arona",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, "Seat", "Ateca",      car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, R.drawable.ico_car_seat, "Seat", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, R.drawable.ico_car_seat, "Seat", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_seat_e, R.drawable.ico_car_seat, R.drawable.ico_car_seat, "Seat", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Kodiaq alone uses preset 3.
     */
    public static car_entry_t[] cars_skoda = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Fabia",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Scala",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Octavia",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Superb",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Kamiq",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Qaroq",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, "Skoda", "Kodiaq",       car_fob_preset_3, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, R.drawable.ico_car_skoda, "Skoda", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, R.drawable.ico_car_skoda, "Skoda", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_skoda_e, R.drawable.ico_car_skoda, R.drawable.ico_car_skoda, "Skoda", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Santa Fe alone uses preset 3; Custom is at index 10.
     */
    public static car_entry_t[] cars_hyundai = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "i10",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "i20",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "i30",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Kona",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Tucson",   car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Santa Fe", car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Ioniq",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Elantra",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "Accent",   car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, "Hyundai", "i800",     car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, R.drawable.ico_car_hyundai, "Hyundai", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, R.drawable.ico_car_hyundai, "Hyundai", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_hyundai_e, R.drawable.ico_car_hyundai, R.drawable.ico_car_hyundai, "Hyundai", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Sorento alone uses preset 3; Custom is at index 11.
     */
    public static car_entry_t[] cars_kia = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Picanto",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Rio",         car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Stonic",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Niro",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Xceed",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Seed",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Stinger",     car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Optina",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Sportage",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Sorento",     car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, "Kia", "Carnival",    car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, R.drawable.ico_car_kia, "Kia", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, R.drawable.ico_car_kia, "Kia", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_kia_e, R.drawable.ico_car_kia, R.drawable.ico_car_kia, "Kia", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * All ten named models share preset 1.
     */
    public static car_entry_t[] cars_toyota = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Aygo",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Yaris",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Corrola",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Camry",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Prius",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "C-HR",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Rav4",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Land Cruiser", car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Hilux",      car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, "Toyota", "Proace",     car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, R.drawable.ico_car_toyota, "Toyota", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, R.drawable.ico_car_toyota, "Toyota", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_toyota_e, R.drawable.ico_car_toyota, R.drawable.ico_car_toyota, "Toyota", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Outlander alone uses preset 3.
     */
    public static car_entry_t[] cars_mitsubishi = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "ASX",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Space Star 1",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Eclipse",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Outlander",     car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Attrage",       car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Triton",        car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mitsubishi_e, R.drawable.ico_car_mitsubishi, R.drawable.ico_car_mitsubishi, "Mitsubishi", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Forester alone uses preset 3.
     */
    public static car_entry_t[] cars_subaru = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "XV",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "Impreza",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "B4",         car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "Forester",   car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "Outback",    car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, "Subaru", "BRZ",        car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, R.drawable.ico_car_subaru, "Subaru", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, R.drawable.ico_car_subaru, "Subaru", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_subaru_e, R.drawable.ico_car_subaru, R.drawable.ico_car_subaru, "Subaru", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Named models use the manufacturer string "Mecedes-Benz", while the Custom, Special and
     * Cabriolet rows use "Mercedes-Benz". Cabriolet shares the car_fob_bmw_cabriolet object with
     * the BMW entry.
     */
    public static car_entry_t[] cars_mercedes = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "A-Class",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "C-Class",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "E-Class",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "S-Class",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "CLS-Class",           car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "G-Class",           car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "GLA-Class",          car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "GLC-Class",          car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "GLE-Class",          car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "GLS-Class",          car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, "Mecedes-Benz", "Smart",           car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, R.drawable.ico_car_mercedes, "Mercedes-Benz", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, R.drawable.ico_car_mercedes, "Mercedes-Benz", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, R.drawable.ico_car_mercedes, "Mercedes-Benz", "Special 2",  car_fob_custom_2, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mercedes_e, R.drawable.ico_car_mercedes, R.drawable.ico_car_mercedes, "Mercedes-Benz", "Cabriolet",  car_fob_bmw_cabriolet, ""),
    };
    /**
     * Two named models, both on preset 1.
     */
    public static car_entry_t[] cars_mg = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_mg_e, R.drawable.ico_car_mg, "MG", "ZS",        car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mg_e, R.drawable.ico_car_mg, "MG", "ZS-EV",     car_fob_preset_1, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_mg_e, R.drawable.ico_car_mg, R.drawable.ico_car_mg, "MG", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mg_e, R.drawable.ico_car_mg, R.drawable.ico_car_mg, "MG", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_mg_e, R.drawable.ico_car_mg, R.drawable.ico_car_mg, "MG", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Every row carries getCar_entry_id_dodge_ram_e. HD is the only user of preset 16.
     */
    public static car_entry_t[] cars_dodge_ram = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.getCar_entry_id_dodge_ram_e, R.drawable.ico_car_ram, "RAM", "HD",        car_fob_preset_16, ""),

            new car_entry_t(car_manuf_id_e.getCar_entry_id_dodge_ram_e, R.drawable.ico_car_ram, R.drawable.ico_car_ram, "RAM", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.getCar_entry_id_dodge_ram_e, R.drawable.ico_car_ram, R.drawable.ico_car_ram, "RAM", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.getCar_entry_id_dodge_ram_e, R.drawable.ico_car_ram, R.drawable.ico_car_ram, "RAM", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * No named models, only the three generic rows, so valid model indexes are 0 to 2.
     */
    public static car_entry_t[] cars_chevrolet = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_chevrolet_e, R.drawable.ico_car_chevrolet, R.drawable.ico_car_chevrolet, "Chevrolet", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_chevrolet_e, R.drawable.ico_car_chevrolet, R.drawable.ico_car_chevrolet, "Chevrolet", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_chevrolet_e, R.drawable.ico_car_chevrolet, R.drawable.ico_car_chevrolet, "Chevrolet", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Index n - 1 holds preset n for n from 1 to 15, for example "4th" at index 3 with
     * car_fob_preset_4. Custom follows at index 15. Preset 16 is not listed here.
     */
    public static car_entry_t[] cars_universal = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "1st",  car_fob_preset_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "2nd",  car_fob_preset_2, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "3rd",  car_fob_preset_3, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "4th",  car_fob_preset_4, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "5th",  car_fob_preset_5, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "6th",  car_fob_preset_6, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "7th",  car_fob_preset_7, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "8th",  car_fob_preset_8, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "9th",  car_fob_preset_9, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "10th",  car_fob_preset_10, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "11th",  car_fob_preset_11, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "12th",  car_fob_preset_12, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "13th",  car_fob_preset_13, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "14th",  car_fob_preset_14, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "15th",  car_fob_preset_15, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Universal", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * The three named models share car_fob_genesis, with its staged sos script.
     */
    public static car_entry_t[] cars_genesis = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "GV60", car_fob_genesis, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "GV70", car_fob_genesis, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "G80", car_fob_genesis, ""),

            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_genesis_e, R.drawable.ico_car_genesis, R.drawable.ico_car_genesis, "Genesis", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * Each row's entry id is car_entry_id_universal_e. The manufacturer record that lists them in
     * cars_manuf_db is keyed by car_entry_id_custom_e, and that record is what get_car_entry
     * matches.
     */
    public static car_entry_t[] cars_custom = {
            // CAR - Model
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Custom", "Custom",  car_fob_custom, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Custom", "Special 1",  car_fob_custom_1, ""),
            new car_entry_t(car_manuf_id_e.car_entry_id_universal_e, R.drawable.logo, R.drawable.logo, "Custom", "Special 2",  car_fob_custom_2, ""),
    };
    /**
     * One manufacturer as shown in the picker: its id, which get_car_entry matches against, its
     * icon, its display name and its ordered model array.
     */
    public static class car_manufacturer_t {
        public car_manuf_id_e manuf_id;
        public int manuf_image_res_id;
        public String name;
        /**
         * Refers to one of the static arrays above, not a copy; a device's model index is a
         * position in this array.
         */
        public car_entry_t[] models;

        public car_manufacturer_t(car_manuf_id_e manuf_id, int manuf_image_res_id, String name, car_entry_t[] models) {
            this.manuf_id = manuf_id;
            this.name = name;
            this.manuf_image_res_id = manuf_image_res_id;
            this.models = models;
        }
    }

    /**
     * Searched by manufacturer id in get_car_entry, so this listing order only affects iteration,
     * not lookup. Each id appears once in the list, so the first match is the only match.
     */
    public static car_manufacturer_t[] cars_manuf_db = {
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_mazda_e,         R.drawable.ico_car_mazda, "Mazda", cars_mazda),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_ford_e,          R.drawable.ico_car_ford, "Ford", cars_ford),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_bmw_e,           R.drawable.ico_car_bmw, "BMW", cars_bmw),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_mini_e,          R.drawable.ico_car_mini, "Mini", cars_mini),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_nissan_e,        R.drawable.ico_car_nissan, "Nissan", cars_nissan),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_dacia_e,         R.drawable.ico_car_dacia, "Dacia", cars_dacia),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_renault_e,       R.drawable.ico_car_renault, "Renault", cars_renault),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_citroen_e,       R.drawable.ico_car_citroen, "Citroen", cars_citroen),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_ds_e,            R.drawable.ico_car_ds, "DS", cars_ds),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_peugeot_e,       R.drawable.ico_car_peugeot, "Peugeot", cars_peugeot),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_audi_e,          R.drawable.ico_car_audi, "Audi", cars_audi),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_volkswagen_e,    R.drawable.ico_car_volkswagen, "Volkswagen", cars_volkwagen),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_seat_e,          R.drawable.ico_car_seat, "Seat", cars_seat),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_skoda_e,         R.drawable.ico_car_skoda, "Skoda", cars_skoda),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_hyundai_e,       R.drawable.ico_car_hyundai, "Hyundai", cars_hyundai),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_kia_e,           R.drawable.ico_car_kia, "Kia", cars_kia),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_toyota_e,        R.drawable.ico_car_toyota, "Toyota", cars_toyota),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_mitsubishi_e,    R.drawable.ico_car_mitsubishi, "Mitsubishi", cars_mitsubishi),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_subaru_e,        R.drawable.ico_car_subaru, "Subaru", cars_subaru),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_mercedes_e,      R.drawable.ico_car_mercedes, "Mecedes-Benz", cars_mercedes),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_mg_e,            R.drawable.ico_car_mg, "MG", cars_mg),
            new car_manufacturer_t(car_manuf_id_e.getCar_entry_id_dodge_ram_e,  R.drawable.ico_car_ram, "RAM", cars_dodge_ram),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_chevrolet_e,     R.drawable.ico_car_chevrolet, "Chevrolet", cars_chevrolet),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_universal_e,     R.drawable.logo, "Universal", cars_universal),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_custom_e,        R.drawable.logo, "Custom", cars_custom),
            new car_manufacturer_t(car_manuf_id_e.car_entry_id_genesis_e,       R.drawable.ico_car_genesis, "Genesis", cars_genesis),
    };

    /**
     * Finds the record whose id equals car.manuf_id, then copies the entry at index car.model_id.
     * For example, manuf_id 17 (Ford) with model_id 9 returns a copy of the Bronco entry, while
     * model_id 10 returns null because cars_ford has 10 rows.
     */
    public static car_entry_t get_car_entry(device_t car) {
        car_manufacturer_t manuf = null;

        // A linear scan that stops at the first record with a matching numeric id.
        for (car_manufacturer_t car_manufacturer : cars_manuf_db) {
            if (car_manufacturer.manuf_id.get_id() == car.manuf_id) {
                manuf = car_manufacturer;
                break;
            }
        }

        // No record matched, for example for manuf_id 0 (abarth) or 100; that falls through to the
        // final null.
        if (manuf != null) {
            // Only the upper bound is checked here; an index equal to the array length or beyond
            // yields null.
            if (car.model_id < manuf.models.length) {
                // Returns a copy rather than the table entry, so callers can change its fields or
                // its fob's script references without altering the static catalog that other
                // lookups share.
                return new car_entry_t(manuf.models[car.model_id]);
            } else {
                // The model index is out of range for this manufacturer's array.
                return null;
            }
        } else {
            // No manufacturer record has this id.
            return null;
        }
    }
}
