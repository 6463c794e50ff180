package android.device;

import android.device.scanner.configuration.PropertyID;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the scanner device's ScanManager, present only on a scanner device. It keeps the
 * output mode it is switched to, and answers parameters from the device's settings table, whose
 * entries a device's owner (or a test) may change.
 */
public class ScanManager {
    public static final Map<Integer, String> PARAMETERS = new HashMap<>();

    static {
        PARAMETERS.put(PropertyID.WEDGE_INTENT_ACTION_NAME, "android.intent.ACTION_DECODE_DATA");
        PARAMETERS.put(PropertyID.WEDGE_INTENT_DATA_STRING_TAG, "barcode_string");
    }

    public int outputMode = -1;

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public String[] getParameterString(int[] ids) {
        String[] values = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = PARAMETERS.getOrDefault(ids[i], "");
        }
        return values;
    }
}
