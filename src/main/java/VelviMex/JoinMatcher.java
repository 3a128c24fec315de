package VelviMex;

/**
 * Class that determines if two query specifications refer to each other.
 *
 */
final class JoinMatcher
{
  public boolean matches(QuerySpec querySpec1, QuerySpec querySpec2) {
    // a missing specification always matches
    if (querySpec1 == null || querySpec2 == null)
      return true;

    // Source and target names are compared ignoring case, in both directions.
    boolean basicMatch = StringUtils.equalsIgnoreCase(querySpec1.getSourceName(), querySpec2.getTargetName());
    boolean reverseMatch = StringUtils.equalsIgnoreCase(querySpec2.getSourceName(), querySpec1.getTargetName());
    return basicMatch || reverseMatch;
  }
}
