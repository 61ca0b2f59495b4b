/*
 * Column-major block of longs indexed as channels[channel][position], with the row count stored as
 * given and never checked against the array lengths.
 */
package com.facebook.presto;

public final class Page {
   private final int positionCount;
   private final long[][] channels;

   public Page(int positionCount, long[]... channels) {
      this.positionCount = positionCount;
      this.channels = channels;
   }

   public int getPositionCount() {
      return this.positionCount;
   }

   public int getChannelCount() {
      return this.channels.length;
   }

   public long getLong(int channel, int position) {
      return this.channels[channel][position];
   }
}
