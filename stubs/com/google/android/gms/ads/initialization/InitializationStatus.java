// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.initialization.InitializationStatus
// (the adapters' states; there are none here).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
