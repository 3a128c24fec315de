package VelviMex;

/**
 * One member of an {@link ElementTriple}.
 */
class Element
{
  public Element()
  {
  }
}
