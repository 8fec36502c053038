package std;

import javax.annotation.Nullable;

/**
 * Maps an error to another error, see {@link Lang#addErrMapping(ErrMapping)}.
 */
public interface ErrMapping {
  /**
   * @return the mapped error or null, if this mapping does not apply
   */
  @Nullable
  Err<?> map(Err<?> err);
}
