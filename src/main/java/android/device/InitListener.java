/*
 * Callback for a bind outcome; SUCCESS is the only STATUS defined.
 */
package android.device;

/** Hears the outcome of a manager's bindService. */
public interface InitListener {
    enum STATUS {
        SUCCESS
    }

    void onState(STATUS status);
}
