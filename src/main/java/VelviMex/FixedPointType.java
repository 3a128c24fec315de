/*
 * Data type descriptor whose settings are fixed by its constructor; callers pass none.
 */
package VelviMex;

class FixedPointType extends DataTypeInfo
{
    public FixedPointType() {
        super();
        this.configure(23, 4, false);
        this.kind = 3;
    }
}
