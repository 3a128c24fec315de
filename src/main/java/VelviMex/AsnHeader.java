package VelviMex;

/**
 * The identifier of an element (see {@link AsnElement}); a {@link TrailerPart} made from it
 * takes its tag.
 */
class AsnHeader extends AsnElement
{
  public AsnHeader(int tag)
  {
    // The identifier octet as given; the plain encoding writes it.
    this.tag = tag;
  }
}
