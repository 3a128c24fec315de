package VelviMex;

/**
 * The SSH client settings under the name SshSessionAdapter casts to; all of it is SshOptions.
 */
abstract class SshClientBase extends SshOptions
{
  /**
   * Adds nothing; events and owner go straight to SshOptions.
   */
  public SshClientBase(Object events, Object owner)
  {
    super(events, owner);
  }
}
