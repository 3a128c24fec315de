/*
 * Token whose constructor sets the inherited code field to 161.
 */
package VelviMex;

class TypeCode161 extends CodedToken
{
    public TypeCode161()
    {
        code = 161;
    }
}
