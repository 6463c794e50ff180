package android.device.scanner.configuration;

/**
 * Stand-in for the scanner device's property ids, present only on a scanner device. Holds just the
 * two ids that the Broadcaster plugin reads.
 */
public class PropertyID {
    public static final int WEDGE_INTENT_ACTION_NAME = 200000;
    public static final int WEDGE_INTENT_DATA_STRING_TAG = 200001;
}
