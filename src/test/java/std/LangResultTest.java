/*
 * Asserts the outcome of Lang.matchTrace case matching and of the Result combinators. matchTrace
 * takes a thrown value plus cases built with Lang.unmatched and Lang.is, and returns the value of
 * the chosen case. A Result holds either an ok value or an error, and each side can be mapped or
 * flat-mapped.
 */
package std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;

/**
 * The checks of {@link std.Test#helloWorld()} (Lang.matchTrace and the Result combinators), with
 * the results asserted and without the sleep.
 */
public class LangResultTest {

  private enum Blub {
    bla
  }

  @Test
  public void matchTraceFallsBackAndSkipsSubtypeCases() {
    // A plain Exception is no IOException, so only the unmatched fallback applies and yields true.
    boolean unmatched = (Boolean) Lang.matchTrace(new Exception(),
        Lang.unmatched((obj) -> true),
        Lang.is(IOException.class, (it) -> false));
    assertTrue(unmatched);

    // An IOException is not a FileNotFoundException, so that case is skipped and the IOException
    // case yields false.
    boolean ioCase = (Boolean) Lang.matchTrace(new IOException(),
        Lang.unmatched((obj) -> true),
        Lang.is(FileNotFoundException.class, (it) -> true),
        Lang.is(IOException.class, (it) -> false));
    assertFalse(ioCase);
  }

  @Test
  public void resultCombinators() {
    Result<String, Integer> ok = Result.ok("hallo");

    // flatMapErr on an ok result keeps the value "hallo!" and changes only the error type to Blub.
    Result<String, Blub> flat = ok.flatMap((String s) -> Result.<String, Integer>ok(s + "!"))
        .flatMapErr((Integer i) -> Result.err(Blub.bla));
    assertEquals("hallo!", flat.get());

    // "hallo" has length 5, so the mapped ok value 5f wins over the default 2f.
    assertEquals(5f, ok.map((String s) -> (float) s.length()).getOrDefault(2f), 0f);
    assertEquals("", ok.map((String s) -> "").mapErr((Integer i) -> Blub.bla).get());

    Result<String, Integer> failed = Result.err(7);
    // map on an error never runs its function, so getOrDefault returns 2f.
    assertEquals(2f, failed.map((String s) -> 1f).getOrDefault(2f), 0f);
    assertEquals(Blub.bla, failed.mapErr((Integer i) -> Blub.bla).getErr());
    // Error 7 is non-zero, so flatMapErr turns it into ok "yippie"; with 0 the result stays an
    // error, now Blub.bla.
    assertEquals("yippie", failed.flatMapErr(
        (Integer i) -> (i != 0) ? Result.ok("yippie") : Result.err(Blub.bla)).get());
    assertTrue(Result.<String, Integer>err(0).flatMapErr(
        (Integer i) -> (i != 0) ? Result.<String, Blub>ok("yippie") : Result.err(Blub.bla)).hasErr());
  }
}
