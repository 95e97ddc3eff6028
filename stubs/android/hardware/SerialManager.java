/* Stand-in for the all-in-one machine's vendor serial service (its OS, not had here); not its code. */
package android.hardware;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The machine's serial line to its MCU (the "serial" system service). It refers to no other
 * Android class, so a test runner can load it, and SerialDataListener, outside Robolectric's
 * Android jar, whose SerialManager lacks these vendor methods.
 */
public class SerialManager {
    private final List<SerialDataListener> listeners = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();

    /** Writes bytes 0 to size of the buffer to the MCU. */
    public synchronized void send(ByteBuffer buffer, int size) throws IOException {
        byte[] frame = new byte[size];
        for (int i = 0; i < size; i++) {
            frame[i] = buffer.get(i);
        }
        sent.add(frame);
    }

    public synchronized void registerDataListener(SerialDataListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterDataListener(SerialDataListener listener) {
        listeners.remove(listener);
    }

    /** A frame from the MCU: each registered listener receives it. */
    public void receive(byte[] frame) {
        List<SerialDataListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (SerialDataListener listener : current) {
            listener.onDataReceived(frame, frame.length);
        }
    }

    /** The frames written to the MCU so far. */
    public synchronized List<byte[]> sentFrames() {
        return new ArrayList<>(sent);
    }
}
