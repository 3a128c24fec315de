package VelviMex;

/**
 * Forward-only cursor over a sequence of objects.
 */
interface Cursor
{
  /** Moves to the next object; false when there is none. */
  boolean moveNext();

  /** The object moved to last. */
  Object getCurrent();

  /** Iterator-style use: moves to the next object, which {@link #next()} then returns. */
  default boolean hasNext()
  {
    // hasNext advances the cursor, so calling it twice skips an object. Call next once after each
    // hasNext.
    return moveNext();
  }

  default Object next()
  {
    return getCurrent();
  }
}
