package VelviMex;

import java.util.Iterator;

/** Wraps an {@link Iterator} in a {@link Cursor}. */
class IteratorCursor implements Cursor {
  private Iterator iterator = null;
  private Object current = null;

  /** Initialize a new instance of this class. */
  IteratorCursor(Iterator iterator) {
    this.iterator = iterator;
  }

  /** See {@link Cursor#moveNext()}. */
  @Override
  public boolean moveNext() {
    // Once the iterator is used up, current keeps its last value.
    if (!iterator.hasNext()) return false;

    current = iterator.next();

    return true;
  }

  /** See {@link Cursor#getCurrent()}. */
  @Override
  public Object getCurrent() {
    // Null until the first successful moveNext.
    return current;
  }
}
