/* Stand-in for the all-in-one machine's vendor serial service (its OS, not had here); not its code. */
package android.hardware;

/** Told of each frame that arrives on the machine's serial line. */
public interface SerialDataListener {
    void onDataReceived(byte[] buffer, int size);
}
