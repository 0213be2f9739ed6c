/*
 * Per-peer record keyed by IP address, holding byte total, first and last seen times, and a rank.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;

public final class PeerInfo {
   public final String ip;
   /**
    * The volatile fields make each single read or write visible across threads. A getTotalBytes
    * followed by setTotalBytes is still two separate steps.
    */
   public volatile long totalBytes;
   public volatile long firstSeen;
   public volatile long lastSeen;
   public volatile int rank;

   public PeerInfo(String ip) {
      Intrinsics.checkNotNullParameter(ip, "ip");
      this.ip = ip;
   }

   public final int getRank() {
      return this.rank;
   }

   public final String getIp() {
      return this.ip;
   }

   public final long getTotalBytes() {
      return this.totalBytes;
   }

   public final void setRank(int rank) {
      this.rank = rank;
   }

   public final void setLastSeen(long lastSeen) {
      this.lastSeen = lastSeen;
   }

   public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
   }
}
