/*
 * Splits a page's rows into partitionCount new pages, choosing each row's page by its hash modulo
 * partitionCount. Every channel is kept, and rows keep their input order within each page.
 * partition makes three passes: it assigns each row a partition and counts the sizes, allocates
 * arrays of exactly those sizes, and then copies the values using one fill cursor per partition.
 * getPartition reads the hash from hashChannel when present and otherwise computes hashRow, so a
 * precomputed column must hold hashRow values for the two paths to agree.
 */
package com.facebook.presto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class HashPagePartitionFunction {
   private final int partitionCount;
   private final List<Integer> partitioningChannels;
   private final Optional<Integer> hashChannel;

   /**
    * partitionCount must be positive, since floorMod by zero throws ArithmeticException.
    */
   public HashPagePartitionFunction(int partitionCount, List<Integer> partitioningChannels, Optional<Integer> hashChannel) {
      this.partitionCount = partitionCount;
      this.partitioningChannels = partitioningChannels;
      this.hashChannel = hashChannel;
   }

   public List<Page> partition(Page page) {
      int positionCount = page.getPositionCount();
      int channelCount = page.getChannelCount();
      // Caching each row's partition lets the copy pass reuse it without hashing again.
      int[] partitions = new int[positionCount];
      int[] partitionSizes = new int[this.partitionCount];
      for(int position = 0; position < positionCount; ++position) {
         partitions[position] = this.getPartition(page, position);
         ++partitionSizes[partitions[position]];
      }

      // Every partition gets channelCount arrays, even one that no row maps to, so the result
      // always has partitionCount pages, some possibly with zero rows.
      long[][][] partitionChannels = new long[this.partitionCount][channelCount][];
      for(int partition = 0; partition < this.partitionCount; ++partition) {
         for(int channel = 0; channel < channelCount; ++channel) {
            partitionChannels[partition][channel] = new long[partitionSizes[partition]];
         }
      }

      // filled[p] is the next free slot in partition p. Visiting rows by increasing position keeps
      // their order, and at the end filled equals partitionSizes.
      int[] filled = new int[this.partitionCount];
      for(int position = 0; position < positionCount; ++position) {
         int partition = partitions[position];
         for(int channel = 0; channel < channelCount; ++channel) {
            // All channels are copied, including the hash channel and channels that are not
            // partitioning channels.
            partitionChannels[partition][channel][filled[partition]] = page.getLong(channel, position);
         }

         ++filled[partition];
      }

      List<Page> pages = new ArrayList<>(this.partitionCount);
      for(int partition = 0; partition < this.partitionCount; ++partition) {
         pages.add(new Page(partitionSizes[partition], partitionChannels[partition]));
      }

      return pages;
   }

   private int getPartition(Page page, int position) {
      long hash;
      if(this.hashChannel.isPresent()) {
         hash = page.getLong(this.hashChannel.get(), position);
      } else {
         hash = hashRow(page, this.partitioningChannels, position);
      }

      // floorMod keeps the result in [0, partitionCount) for negative hashes: -7 with 4 partitions
      // gives 1, where % would give -3.
      return Math.floorMod(hash, this.partitionCount);
   }

   /**
    * A base-31 polynomial over Long.hashCode of each value, taken in list order, so channel order
    * matters and an empty list gives 0. For the values 1 and 2: (31·0+1)·31+2 = 33.
    */
   static long hashRow(Page page, List<Integer> channels, int position) {
      long hash = 0L;
      for(int channel : channels) {
         hash = 31L * hash + Long.hashCode(page.getLong(channel, position));
      }

      return hash;
   }
}
