/*
 * Unit tests for partition. The first places rows by a given hash column and checks row order, the
 * copying of every channel and an empty partition. The second checks that a precomputed hash
 * column yields the same pages as computing hashRow, and that rows sharing a key land in the same
 * partition.
 */
package com.facebook.presto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

final class HashPagePartitionFunctionTest {
   @Test
   void sendsEachRowInOrderToThePartitionOfItsHash() {
      // hashes 5, -7, 9 and 0 modulo 4 select partitions 1, 1, 1 and 0; 2 selects 2; none selects 3
      Page page = new Page(5, new long[]{10, 11, 12, 13, 14}, new long[]{5, -7, 2, 9, 0});
      // With a hash channel present, partitioning channel 0 is not hashed, and column 1 is still
      // copied as every output page's second channel.
      List<Page> partitions = new HashPagePartitionFunction(4, List.of(0), Optional.of(1)).partition(page);

      assertEquals(4, partitions.size());
      assertRows(partitions.get(0), new long[]{14}, new long[]{0});
      assertRows(partitions.get(1), new long[]{10, 11, 13}, new long[]{5, -7, 9});
      assertRows(partitions.get(2), new long[]{12}, new long[]{2});
      // Partition 3 receives no row but still has two channels, each of length zero.
      assertRows(partitions.get(3), new long[0], new long[0]);
   }

   @Test
   void hashChannelGivesTheSamePartitionsAsHashingThePartitioningChannels() {
      // channels 2 and 0 repeat every 10 rows; channel 1 is not hashed and differs in every row
      long[][] channels = new long[3][100];
      for(int position = 0; position < 100; ++position) {
         channels[0][position] = position % 10;
         channels[1][position] = position;
         channels[2][position] = Long.MAX_VALUE - position % 10 * 104729L;
      }

      List<Integer> partitioningChannels = List.of(2, 0);
      Page page = new Page(100, channels);
      long[] hashes = new long[100];
      for(int position = 0; position < 100; ++position) {
         hashes[position] = HashPagePartitionFunction.hashRow(page, partitioningChannels, position);
      }

      List<Page> hashed = new HashPagePartitionFunction(7, partitioningChannels, Optional.empty()).partition(page);
      // The hashes become channel 3 here, so these pages have four channels; only the first three
      // are compared, because the hashed pages have three.
      List<Page> precomputed = new HashPagePartitionFunction(7, partitioningChannels, Optional.of(3))
            .partition(new Page(100, channels[0], channels[1], channels[2], hashes));

      int rows = 0;
      // Maps each key in channel 0 to the first partition it is seen in. merge keeps that first
      // value, so the assertion fails if the same key turns up in a second partition.
      Map<Long, Integer> keyPartitions = new HashMap<>();
      for(int partition = 0; partition < 7; ++partition) {
         Page expected = hashed.get(partition);
         Page actual = precomputed.get(partition);
         assertEquals(expected.getPositionCount(), actual.getPositionCount());
         for(int position = 0; position < expected.getPositionCount(); ++position) {
            assertEquals(partition, keyPartitions.merge(expected.getLong(0, position), partition, (first, next) -> first));
            for(int channel = 0; channel < 3; ++channel) {
               assertEquals(expected.getLong(channel, position), actual.getLong(channel, position));
            }
         }

         rows += expected.getPositionCount();
      }

      // Summing over all 7 partitions proves each of the 100 rows came out exactly once.
      assertEquals(100, rows);
   }

   /**
    * Checks the channel count, then compares each channel's first positionCount values with the
    * expected array.
    */
   private static void assertRows(Page page, long[]... expectedChannels) {
      assertEquals(expectedChannels.length, page.getChannelCount());
      for(int channel = 0; channel < expectedChannels.length; ++channel) {
         long[] values = new long[page.getPositionCount()];
         for(int position = 0; position < values.length; ++position) {
            values[position] = page.getLong(channel, position);
         }

         assertArrayEquals(expectedChannels[channel], values);
      }
   }
}
