package VelviMex;

/**
 * Loop counter over a number of items, optionally taken in pages of a fixed size: the index runs
 * over all items, the position restarts at 0 on each page.
 */
class RepeatCounter
{
  private final int count;
  /**
   * 0 or less means no paging: isLimitReached is then always false.
   */
  private final int limit;
  private int index = 0;
  /**
   * Index where the current page began.
   */
  private int pageStart = 0;

  public RepeatCounter(int count)
  {
    this(count, 0);
  }

  public RepeatCounter(int count, int limit)
  {
    this.count = count;
    this.limit = limit;
  }

  public boolean hasNext()
  {
    return index < count;
  }

  public void next()
  {
    index++;
  }

  public int getIndex()
  {
    return index;
  }

  /** The position on the current page. */
  public int getPosition()
  {
    return index - pageStart;
  }

  /** True once the current page is full; the next page then starts at the current index. */
  public boolean isLimitReached()
  {
    // This also starts the next page. E.g. limit 10: after 10 next() calls it returns true once,
    // and getPosition is 0 again.
    if (limit > 0 && index - pageStart >= limit)
    {
      pageStart = index;
      return true;
    }
    return false;
  }
}
