package app.solnorex;

import java.util.ArrayList;

/** The QR encoder's bit buffer: bits holds the bits written so far, oldest first. */
public final class BitBuffer {
    public final ArrayList<Boolean> bits;

    public BitBuffer(int capacity) {
        this.bits = new ArrayList<>(capacity);
    }

    /** Appends the low count bits of value, most significant first. */
    public void putBits(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bits.add(((value >>> i) & 1) == 1);
        }
    }
}
