package VelviMex;

/**
 * An item of a FROM clause: a table ([catalog.][schema.]name), or a nested query, with its
 * alias and the tables joined to it. Immutable; made through {@link Builder}.
 */
class QuerySpec
{
	private String catalog;
	private String schema;
	private String name;
	private String alias;
	private JoinNode query;
	private ClauseList<JoinClause> joins = new ClauseList<JoinClause>();

	protected QuerySpec()
	{
	}

	public static Builder create(String schema, String name, String alias)
	{
		return new Builder(name).withSchema(schema).withAlias(alias);
	}

	public static Builder create(String catalog, String schema, String name, String alias)
	{
		return create(schema, name, alias).withCatalog(catalog);
	}

	public static Builder forTable(String name)
	{
		return new Builder(name);
	}

	public static Builder fromName(String name)
	{
		return forTable(name);
	}

	public static Builder of(String name)
	{
		return forTable(name);
	}

	public static Builder aliased(String alias)
	{
		return new Builder(null).withAlias(alias);
	}

	/** A spec for a nested query. */
	public static Builder createQuery(JoinNode query)
	{
		Builder b = new Builder(null);
		b.spec.query = query;
		return b;
	}

	public static Builder copyOf(QuerySpec spec)
	{
		Builder b = new Builder(spec.name);
		b.spec.catalog = spec.catalog;
		b.spec.schema = spec.schema;
		b.spec.alias = spec.alias;
		b.spec.query = spec.query;
		b.spec.joins.addAll(spec.joins);
		return b;
	}

	public static Builder builder(QuerySpec spec)
	{
		return copyOf(spec);
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getName()
	{
		return name;
	}

	public String getTable()
	{
		return name;
	}

	public String getTableName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	/** The alias, or the table name when there is none: the name columns are qualified with. */
	public String getReferenceName()
	{
		return alias != null ? alias : name;
	}

	/** The table this spec reads. */
	public String getSourceName()
	{
		return name;
	}

	/** The table this spec is joined to (its first join), or null when it joins none. */
	public String getTargetName()
	{
		return joins.isEmpty() ? null : joins.get(0).getSpec().getName();
	}

	public boolean isTable()
	{
		return name != null;
	}

	public boolean isSubquery()
	{
		return query != null;
	}

	public boolean isJoin()
	{
		return !joins.isEmpty();
	}

	/** True for a temporary table: #name or table#TEMP. */
	public boolean isTemporary()
	{
		return name != null && name.contains("#");
	}

	public JoinNode getSubQuery()
	{
		return query;
	}

	public ClauseList<JoinClause> getJoins()
	{
		return joins;
	}

	/** Visits this spec (or the blocks of its nested query) and the joined specs. */
	public void accept(Visitor visitor) throws Exception
	{
		if (query != null)
			query.accept(visitor);
		else
			visitor.visit(this);
		for (JoinClause join : joins)
			join.getSpec().accept(visitor);
	}

	/** The qualified name, each part quoted with q. */
	public String toQuotedString(char q)
	{
		StringBuilder buf = new StringBuilder();
		for (String part : new String[] { catalog, schema })
		{
			if (part != null)
				buf.append(quote(part, q)).append('.');
		}
		return buf.append(quote(name, q)).toString();
	}

	static String quote(String part, char q)
	{
		char close = q == '[' ? ']' : q;
		return q + part.replace(String.valueOf(close), "" + close + close) + close;
	}

	/** A name as SQL text: as is when it is a plain word, else in double quotes. */
	static String name(String part)
	{
		return part.matches("@@[A-Za-z_][A-Za-z0-9_.]*|[A-Za-z_#$][A-Za-z0-9_#$]*") && !UseParser.isKeyword(part) ? part : quote(part, '"');
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		if (query != null)
			buf.append('(').append(query).append(')');
		else
		{
			for (String part : new String[] { catalog, schema })
			{
				if (part != null)
					buf.append(name(part)).append('.');
			}
			buf.append(name(name));
		}
		if (alias != null)
			buf.append(" AS ").append(name(alias));
		for (JoinClause join : joins)
			buf.append(' ').append(join);
		return buf.toString();
	}

	/**
	 * Builds a {@link QuerySpec}.
	 */
	static class Builder
	{
		private final QuerySpec spec = new QuerySpec();

		public Builder(String name)
		{
			spec.name = name;
		}

		public Builder withName(String name)
		{
			spec.name = name;
			return this;
		}

		public Builder withSchema(String schema)
		{
			spec.schema = schema;
			return this;
		}

		public Builder withCatalog(String catalog)
		{
			spec.catalog = catalog;
			return this;
		}

		public Builder withAlias(String alias)
		{
			spec.alias = alias;
			return this;
		}

		public Builder withJoin(JoinClause join)
		{
			spec.joins.add(join);
			return this;
		}

		public Builder withJoinClause(JoinClause join)
		{
			return withJoin(join);
		}

		public Builder withJoinNode(JoinNode query)
		{
			spec.query = query;
			return this;
		}

		public QuerySpec normalize()
		{
			return build();
		}

		public QuerySpec build()
		{
			QuerySpec built = copyOf(spec).spec;
			return built;
		}
	}
}
