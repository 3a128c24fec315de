/*
 * Holds three public Element references; the no-argument constructor fills each with a new
 * Element, and the other stores the ones it is given.
 */
package VelviMex;

class ElementTriple
{
    public Element m_ht1;
    public Element m_ht2;
    public Element m_ht3;
    
    public ElementTriple() {
        m_ht1 = new Element();
        m_ht2 = new Element();
        m_ht3 = new Element();
    }
    
    public ElementTriple(final Element first, final Element second, final Element third) {
        m_ht1 = first;
        m_ht2 = second;
        m_ht3 = third;
    }
}
