package VelviMex;

/**
 * One observation of a {@link WeightedRegression}: the input point and the value seen there.
 */
class Sample
{
  /**
   * The array is kept as given, not copied, so later changes to it show in the sample.
   */
  public final double[] point;
  public final double value;

  public Sample(double[] point, double value)
  {
    this.point = point;
    this.value = value;
  }
}
