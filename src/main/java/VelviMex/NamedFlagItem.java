/*
 * Named item whose flag is fixed at construction and always reported as supported.
 */
package VelviMex;

abstract class NamedFlagItem extends NamedItem
{
    private boolean flag;

    public NamedFlagItem(String name, int nameMode, boolean flag)
    {
        super(name, nameMode, 0x01, 0x01);
        this.flag = flag;
    }
    
    @Override
    public boolean isFlagSupported()
    { return true; }
    
    @Override
    public boolean isFlagSet()
    { return flag; }
}
