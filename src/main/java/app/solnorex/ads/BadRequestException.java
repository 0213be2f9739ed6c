package app.solnorex.ads;

import java.io.IOException;

public final class BadRequestException extends IOException {
    public BadRequestException() {
    }

    /**
     * level is ignored, so this equals the no-arg form.
     */
    public BadRequestException(int level) {
        this();
    }
}
