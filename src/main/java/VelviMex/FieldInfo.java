package VelviMex;

/**
 * A field of a pagination object as the table info lists it: its name and type.
 */
class FieldInfo
{
   public final String name;
   public final String type;

   /**
    * Set once here; nothing changes them afterwards.
    */
   public FieldInfo( String name, String type )
   {
      this.name = name;
      this.type = type;
   }
}
