// Stand-in for the User Messaging Platform's com.google.android.ump.ConsentRequestParameters (no options here).
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
