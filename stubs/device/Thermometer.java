// Device stand-in (stubs/): a BLE thermometer patch, reduced to the advertisement bytes it sends.
// Frames are 31-byte legacy advertisements (flags, then manufacturer data) in the layout the reader
// parses: after the "0401008f" or "0301008f" header, the sensor id sits at bytes 24..27 and the
// battery or the offset and the temperature follow it, each field inverted bit by bit. The older
// beacon frame ("0002158f") spreads the plain id over its UUID and sends the temperature and battery
// inverted in its major and minor fields.
package device;

import java.util.Arrays;

public class Thermometer {
    private final long idField;

    /** sensorId as the reader prints it, e.g. "C05/00000123": site letter, type, serial. */
    public Thermometer(String sensorId) {
        long site = sensorId.charAt(0) - 'B';
        long type = Long.parseLong(sensorId.substring(1, 3));
        long serial = Long.parseLong(sensorId.substring(4));
        idField = ~((site << 26) | (type << 20) | serial) & 0xffffffffL;
    }

    /** A temperature frame: battery in percent, temperature in degrees in steps of 1/16. */
    public byte[] temperatureFrame(int battery, float temperature) {
        byte[] frame = frame(0x04);
        frame[23] = (byte) ~battery;
        frame[28] = (byte) ~battery;
        putInverted16(frame, 29, Math.round(temperature * 16));
        return frame;
    }

    /** The factory offset frame: offset in degrees, sign and magnitude in steps of 0.0001. */
    public byte[] offsetFrame(float offset) {
        byte[] frame = frame(0x03);
        int magnitude = Math.round(Math.abs(offset) * 10000);
        putInverted16(frame, 28, offset < 0 ? magnitude | 0x8000 : magnitude);
        return frame;
    }

    /** The older beacon frame, with the same fields as temperatureFrame. */
    public byte[] beaconFrame(int battery, float temperature) {
        byte[] frame = {0x02, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, (byte) 0x8f};
        frame = Arrays.copyOf(frame, 30);
        long id = ~idField;
        frame[10] = (byte) (id >> 24);
        frame[13] = (byte) (id >> 16);
        frame[14] = (byte) (id >> 8);
        frame[16] = (byte) id;
        putInverted16(frame, 25, Math.round(temperature * 16));
        frame[27] = (byte) ~battery;
        return frame;
    }

    private byte[] frame(int kind) {
        byte[] frame = new byte[31];
        frame[0] = 0x02;
        frame[1] = 0x01;
        frame[2] = 0x06;
        frame[3] = 27;
        frame[4] = (byte) 0xff;
        frame[7] = (byte) kind;
        frame[8] = 0x01;
        frame[10] = (byte) 0x8f;
        for (int i = 0; i < 4; i++) {
            frame[24 + i] = (byte) (idField >> (24 - 8 * i));
        }
        return frame;
    }

    private static void putInverted16(byte[] frame, int at, int value) {
        frame[at] = (byte) ~(value >> 8);
        frame[at + 1] = (byte) ~value;
    }
}
