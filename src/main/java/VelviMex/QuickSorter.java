/*
 * Sorts an abstract sequence by index in ascending order: subclasses supply compare and swap over
 * their own storage, and sort(size) orders positions 0 to size-1.
 */
package VelviMex;

abstract class QuickSorter
{
  protected abstract int compare(int first, int second);
  
  protected abstract void swap(int first, int second);
  
  protected void sort(int size)
  {
    if (size > 1) {
      quickSort(0, size - 1);
    }
  }
  
  // Median-of-three quicksort; small ranges are finished by insertion sort.
  private void quickSort(int left, int right)
  {
    // Ranges of 26 or more elements are partitioned; anything smaller drops to insertionSort
    // below.
    while (right - left > 24)
    {
      int pivot = left + (right - left) / 2;
      if (compare(left, pivot) > 0) {
        swap(left, pivot);
      }
      if (compare(left, right) > 0) {
        swap(left, right);
      }
      if (compare(pivot, right) > 0) {
        swap(pivot, right);
      }
      // After left, middle and right are ordered, the pivot is parked at right-1 while left and
      // right hold values on either side of it, so both scans stop inside the range without bounds
      // checks.
      swap(pivot, right - 1);
      int leftIdx = left;
      int rightIdx = right - 1;
      for (;;)
      {
        leftIdx++;
        if (compare(leftIdx, right - 1) < 0) {
          continue;
        }
        do
        {
          rightIdx--;
        } while (compare(rightIdx, right - 1) > 0);
        if (leftIdx >= rightIdx)
        {
          swap(leftIdx, right - 1);
          // Recursing into the smaller part and looping on the larger keeps recursion depth
          // logarithmic in the range size.
          if (leftIdx - left < right - leftIdx)
          {
            quickSort(left, leftIdx - 1);
            left = leftIdx + 1;
            break;
          }
          else
          {
            quickSort(leftIdx + 1, right);
            right = leftIdx - 1;
            break;
          }
        }
        else
        {
          swap(leftIdx, rightIdx);
        }
      }
    }
    insertionSort(left, right);
  }
  
  private void insertionSort(int first, int last)
  {
    for (int j = first + 1; j <= last; j++) {
      for (int i = j; (i > first) && 
            (compare(i - 1, i) > 0); i--) {
        swap(i - 1, i);
      }
    }
  }
}
