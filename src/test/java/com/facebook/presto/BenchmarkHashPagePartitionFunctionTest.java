/*
 * Runs the benchmark in the test's own JVM with no warmup and one 100 ms measurement in every JMH
 * mode, with channelCount fixed at 2. It checks that every run recorded samples and that each
 * pairing of mode and hashEnabled ran.
 */
package com.facebook.presto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openjdk.jmh.annotations.Mode;
import org.openjdk.jmh.results.RunResult;
import org.openjdk.jmh.runner.Runner;
import org.openjdk.jmh.runner.options.Options;
import org.openjdk.jmh.runner.options.OptionsBuilder;
import org.openjdk.jmh.runner.options.TimeValue;
import org.openjdk.jmh.runner.options.VerboseMode;

final class BenchmarkHashPagePartitionFunctionTest {
   @Test
   void runsEveryModeWithAndWithoutHashChannel() throws Exception {
      Options options = new OptionsBuilder()
            .include(BenchmarkHashPagePartitionFunction.class.getSimpleName())
            .forks(0)
            .warmupIterations(0)
            .measurementIterations(1)
            .measurementTime(TimeValue.milliseconds(100))
            .mode(Mode.All)
            .param("channelCount", "2")
            .shouldFailOnError(true)
            .verbosity(VerboseMode.SILENT)
            .build();

      Set<String> runs = new HashSet<>();
      for(RunResult result : new Runner(options).run()) {
         assertTrue(result.getPrimaryResult().getSampleCount() > 0);
         // Each key pairs a mode with a hashEnabled value; the set holds only distinct pairs.
         runs.add(result.getParams().getMode() + " " + result.getParams().getParam("hashEnabled"));
      }

      // Mode.All expands to Throughput, AverageTime, SampleTime and SingleShotTime, and 4 modes ×
      // 2 hashEnabled values give 8.
      assertEquals(8, runs.size(), runs.toString());
   }
}
