package VelviMex;

final class StddevVarianceAliasRewriter implements ValueResolver {

  // in each group, the leading names are rewritten to the last one
  private static final String[][] ALIAS_GROUPS = {
      {
          "STDDEV_POP",
          "STDDEV",
          "STDEVP",
      },
      {
          "VAR_POP",
          "VARIANCE",
          "VARP",
      },
  };

  @Override
  public Expression evaluate(Expression2 expr) throws Exception {
    FunctionCall call = (FunctionCall) expr;
    String found = null;
    for (int i = 0; i < ALIAS_GROUPS.length; i++) {
      String[] group = ALIAS_GROUPS[i];
      // The last name in each group is the target, so only the earlier names are matched. Matching
      // ignores case, as the function table's does.
      for (int j = 0; j < group.length - 1; j++) {
        if (group[j].equalsIgnoreCase(expr.getName())) {
          found = group[group.length - 1];
          break;
        }
      }
      if (found != null) {
        break;
      }
    }
    if (found == null) {
      return expr;
    }
    // With arguments they are kept. Without arguments, the old name is passed in their place.
    if (call.hasArguments()) {
      return new FunctionCall(found, call.getArguments(), call.getOptions());
    }
    return new FunctionCall(found, call.getName(), call.getOptions());
  }

  @Override
  public boolean accepts(Expression2 expr) {
    if (!(expr instanceof FunctionCall)) {
      return false;
    }
    for (int i = 0; i < ALIAS_GROUPS.length; i++) {
      String[] group = ALIAS_GROUPS[i];
      for (int j = 0; j < group.length - 1; j++) {
        if (group[j].equalsIgnoreCase(expr.getName())) {
          return true;
        }
      }
    }
    return false;
  }

}
