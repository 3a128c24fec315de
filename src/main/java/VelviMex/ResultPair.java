/*
 * Immutable pair of a FirstValue and a SecondValue, set once in the constructor and read through
 * two getters.
 */
package VelviMex;

class ResultPair {
  private final FirstValue className;
  private final SecondValue implementation;

  public ResultPair(FirstValue first, SecondValue second) {
    className = first;
    implementation = second;
  }

  public FirstValue getFirst() {
    return className;
  }

  public SecondValue getSecond() {
    return implementation;
  }
}
