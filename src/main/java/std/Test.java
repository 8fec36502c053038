/*
 * Runs hand-written checks: main calls helloWorld, which throws a RuntimeException when
 * Lang.matchTrace gives an unexpected result for two exceptions. It then chains map and flatMap
 * calls on an ok Result, waits one second and prints "apply".
 */
package std;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Test {
  public static void main(String[] args) {
    Test.helloWorld();
  }

  public static void helloWorld() {

    // A plain Exception is not an IOException, so the check requires true, the value of the
    // unmatched handler.
    boolean magic_match = Lang.matchTrace(new Exception()
        , Lang.unmatched((obj) -> true)
        , Lang.is(IOException.class, (it) -> false)
    );
    if (!magic_match) {
      throw new RuntimeException("logic broken");
    }

    // An IOException that is not a FileNotFoundException must give false, the value of the
    // IOException handler.
    boolean magic_match2 = Lang.matchTrace(new IOException()
        , Lang.unmatched((obj) -> true)
        , Lang.is(FileNotFoundException.class, (it) -> true)
        , Lang.is(IOException.class, (it) -> false)
    );
    if (magic_match2) {
      throw new RuntimeException("logic broken");
    }

    Result<String, Integer> resultString = Result.ok("hallo");
    resultString
        .flatMap((String s) -> { Lang.println("got res {}", s);
          return Result.ok("");})
        .flatMapErr((Integer integer) -> Result.err(Blub.bla));

    resultString.map((String s) -> { Lang.println("got res {}", s);
      return 1f;})
        .getOrDefault(2f);
    resultString.map((String s) -> { Lang.println("got res {}", s);
      return "";})
        .mapErr((Integer integer) -> Blub.bla);
    resultString.map((String s) -> { Lang.println("got res {}", s);
      return "";});

    // A zero error becomes Result.err(Blub.bla), and any other error becomes an ok "yippie".
    resultString
        .flatMap((String s) -> { Lang.println("got res {}", s);
          return Result.ok("");})
        .flatMapErr((Integer integer) -> (integer != 0)? Result.ok("yippie"): Result.err( Blub.bla));

    try {
      Thread.sleep(1_000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    Lang.println("apply");
  }

  private enum Blub {
    bla
  }
}
