/*
 * Measures how long HashPagePartitionFunction takes to split one 10,000-row page of random longs
 * into 512 pages, with JMH keeping a separate copy of the state for each thread. Setup fills every
 * channel with random values and uses all of them as partitioning channels. When hashEnabled is
 * set, it appends one extra column with each row's precomputed hashRow value, so partition reads
 * the hash instead of computing it.
 */
package com.facebook.presto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.Param;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;

@State(Scope.Thread)
public class BenchmarkHashPagePartitionFunction {
   /**
    * Returning the list hands it to JMH, which consumes it so the partitioning work cannot be
    * dropped as dead code.
    */
   @Benchmark
   public List<Page> runBenchmark(BenchmarkData data) {
      return data.partitionFunction.partition(data.page);
   }

   @State(Scope.Thread)
   public static class BenchmarkData {
      private static final int POSITION_COUNT = 10000;
      private static final int PARTITION_COUNT = 512;

      /**
       * With the hashEnabled values below, this gives 3 × 2 = 6 parameter combinations.
       */
      @Param({"2", "5", "10"})
      private int channelCount;

      @Param({"true", "false"})
      private boolean hashEnabled;

      private Page page;
      private HashPagePartitionFunction partitionFunction;

      @Setup
      public void setup() {
         long[][] channels = new long[this.channelCount][POSITION_COUNT];
         List<Integer> partitioningChannels = new ArrayList<>();
         for(int channel = 0; channel < this.channelCount; ++channel) {
            for(int position = 0; position < POSITION_COUNT; ++position) {
               channels[channel][position] = ThreadLocalRandom.current().nextLong();
            }

            partitioningChannels.add(channel);
         }

         this.page = new Page(POSITION_COUNT, channels);
         Optional<Integer> hashChannel = Optional.empty();
         if(this.hashEnabled) {
            // Arrays.copyOf adds one slot to the outer array but shares the existing column
            // arrays; the new last slot stays null until the next line fills it.
            long[][] channelsWithHash = Arrays.copyOf(channels, this.channelCount + 1);
            channelsWithHash[this.channelCount] = new long[POSITION_COUNT];
            for(int position = 0; position < POSITION_COUNT; ++position) {
               // The hash is read from the page built above, which has only the data columns; the
               // hash column's index equals channelCount, one past them.
               channelsWithHash[this.channelCount][position] = HashPagePartitionFunction.hashRow(this.page, partitioningChannels, position);
            }

            this.page = new Page(POSITION_COUNT, channelsWithHash);
            hashChannel = Optional.of(this.channelCount);
         }

         this.partitionFunction = new HashPagePartitionFunction(PARTITION_COUNT, partitioningChannels, hashChannel);
      }
   }
}
