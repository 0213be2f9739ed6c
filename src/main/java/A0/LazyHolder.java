package A0;

import java.util.ArrayList;

/** The QR encoder's bit buffer: value holds the bits written so far, oldest first. */
public final class LazyHolder {
    public final ArrayList<Boolean> value;

    public LazyHolder(int capacity) {
        this.value = new ArrayList<>(capacity);
    }

    /** Appends the low count bits of bits, most significant first. */
    public void putBits(int bits, int count) {
        for (int i = count - 1; i >= 0; i--) {
            value.add(((bits >>> i) & 1) == 1);
        }
    }
}
