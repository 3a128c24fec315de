package VelviMex;

/**
 * Holder for a set of service instances.
 */
class ServiceRegistry
{
  /**
   * All fields are public and start as null until assigned.
   */
  public Serializer reader;
  public Decoder writer;
  public Encoder cache;
  public Validator parser;
  public Schema resolver;
  public Logger dispatcher;
  public Clock loader;
  public Config pool;
  public Metrics monitor;

}
