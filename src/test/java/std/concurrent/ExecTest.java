/*
 * Checks that tasks given to Exec.inLimitedBackground() run at the same time. The first task waits
 * at most 5 seconds for the second and the test waits 10, so an executor that runs one task at a
 * time leaves firstDone closed and the assertion fails.
 */
package std.concurrent;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecTest {

  @Test
  public void limitedBackgroundRunsTasksSideBySide() throws InterruptedException {
    // The first task waits for the second one; a pool running one task at a time never gets to it.
    CountDownLatch second = new CountDownLatch(1);
    CountDownLatch firstDone = new CountDownLatch(1);
    Exec.inLimitedBackground().submit(() -> {
      try {
        if (second.await(5, TimeUnit.SECONDS)) {
          firstDone.countDown();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    Exec.inLimitedBackground().submit(second::countDown);
    assertTrue(firstDone.await(10, TimeUnit.SECONDS));
  }
}
