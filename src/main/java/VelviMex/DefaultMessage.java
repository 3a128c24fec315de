package VelviMex;

/**
 * Message with its type set to 10.
 */
class DefaultMessage 
  extends AbstractMessage
{
  public DefaultMessage()
  {
   // Every instance starts with type 10.
   setType(10);
  }
}
