package VelviMex;

import java.util.ArrayDeque;

/**
 * The lengths of the segments QueryComplexityCalculator appends to its path, popped in reverse
 * to cut the path back.
 */
public class PathLengthStack
{
    private final ArrayDeque<Integer> lengths = new ArrayDeque<Integer>();
    
    public void push(final int length) {
        this.lengths.push(length);
    }
    
    public int pop() {
        // On an empty stack pop throws NoSuchElementException.
        return this.lengths.pop();
    }
    
    public int peek() {
        // On an empty stack peek returns null, which fails on unboxing to int.
        return this.lengths.peek();
    }
}
