package shopifyadmin;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Shopify's Admin API (test use only): the search syntax of the `query:` argument.
 * Terms are field:value, field:>value (also >=, <, <=), field:(a,b), field:prefix*, bare words,
 * joined by AND (or a space) and OR, negated by a leading - or NOT, grouped by parentheses.
 * A term on a field the type does not know is ignored, as Shopify ignores it.
 */
final class Search
{
    /** What a resolver returns for a search field that the searched type does not have. */
    static final Object UNKNOWN = new Object();

    /** Gives the value of a search field (snake_case) on one object, or UNKNOWN. */
    interface Resolver
    {
        Object value(Map<String, Object> node, String field);
    }

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

    private final String s;
    private final Resolver resolver;
    private int pos;

    private Search(String s, Resolver resolver)
    {
        this.s = s;
        this.resolver = resolver;
    }

    static Predicate<Map<String, Object>> parse(String query, Resolver resolver)
    {
        if (query == null || query.isBlank())
            return n -> true;
        Search p = new Search(query, resolver);
        Predicate<Map<String, Object>> c = p.or();
        p.skip();
        if (p.pos < query.length())
            throw new IllegalArgumentException("Invalid search query near position " + p.pos + ": " + query);
        return c;
    }

    private void skip()
    {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            pos++;
    }

    private boolean word(String w)
    {
        skip();
        int end = pos + w.length();
        if (s.startsWith(w, pos) && (end == s.length() || Character.isWhitespace(s.charAt(end)) || s.charAt(end) == '('))
        {
            pos = end;
            return true;
        }
        return false;
    }

    private boolean peek(String w)
    {
        int p = pos;
        boolean found = word(w);
        pos = p;
        return found;
    }

    private Predicate<Map<String, Object>> or()
    {
        Predicate<Map<String, Object>> l = and();
        while (word("OR"))
            l = l.or(and());
        return l;
    }

    private Predicate<Map<String, Object>> and()
    {
        Predicate<Map<String, Object>> l = unary();
        while (true)
        {
            skip();
            if (pos >= s.length() || s.charAt(pos) == ')' || peek("OR"))
                return l;
            word("AND");
            l = l.and(unary());
        }
    }

    private Predicate<Map<String, Object>> unary()
    {
        skip();
        if (pos >= s.length())
            throw new IllegalArgumentException("Incomplete search query: " + s);
        boolean negated = s.charAt(pos) == '-';
        if (negated)
            pos++;
        negated |= word("NOT");
        skip();
        if (negated && pos < s.length() && s.charAt(pos) != '(')
            return term(true);
        if (negated)
            return unary().negate();
        if (s.charAt(pos) == '(')
        {
            pos++;
            Predicate<Map<String, Object>> c = or();
            skip();
            if (pos >= s.length() || s.charAt(pos) != ')')
                throw new IllegalArgumentException("Unbalanced parentheses in search query: " + s);
            pos++;
            return c;
        }
        return term(false);
    }

    /** A negated term on a field the type does not know is ignored too. */
    private Predicate<Map<String, Object>> term(boolean negated)
    {
        int start = pos;
        while (pos < s.length() && ":() \t\r\n".indexOf(s.charAt(pos)) < 0)
            pos++;
        if (pos >= s.length() || s.charAt(pos) != ':')
        {
            // a bare word matches any text field of the object
            String text = unquote(s.substring(start, pos)).toLowerCase();
            // In this stub a bare word is a case-insensitive substring test over every String
            // value directly on the node, whereas Shopify matches bare words only against a set of
            // default fields that depends on the resource being searched, so the stub can match
            // objects that Shopify would not return.
            return n -> negated != n.values().stream().anyMatch(v -> v instanceof String && ((String)v).toLowerCase().contains(text));
        }
        String field = s.substring(start, pos++);
        String op = "";
        for (String o : new String[] {">=", "<=", ">", "<"})
            if (s.startsWith(o, pos))
            {
                op = o;
                pos += o.length();
                break;
            }
        List<String> values = new ArrayList<>();
        if (pos < s.length() && s.charAt(pos) == '(')
        {
            pos++;
            while (pos < s.length() && s.charAt(pos) != ')')
            {
                values.add(value(",)"));
                if (pos < s.length() && s.charAt(pos) == ',')
                    pos++;
            }
            pos++;
        }
        else
            values.add(value(") \t\r\n"));
        String fop = op;
        return n -> {
            Object v = resolver.value(n, field);
            return v == UNKNOWN || negated != matches(v, fop, values);
        };
    }

    private String value(String stops)
    {
        skip();
        if (pos < s.length() && (s.charAt(pos) == '\'' || s.charAt(pos) == '"'))
        {
            char q = s.charAt(pos);
            int end = s.indexOf(q, pos + 1);
            if (end < 0)
                throw new IllegalArgumentException("Unterminated quote in search query: " + s);
            String v = s.substring(pos + 1, end);
            pos = end + 1;
            return v;
        }
        int start = pos;
        while (pos < s.length() && stops.indexOf(s.charAt(pos)) < 0)
            pos++;
        return s.substring(start, pos).trim();
    }

    private static String unquote(String v)
    {
        return v.length() > 1 && (v.startsWith("'") || v.startsWith("\"")) ? v.substring(1, v.length() - 1) : v;
    }

    private static boolean matches(Object actual, String op, List<String> values)
    {
        // "field:" with no value asks whether the field is empty
        if (values.size() == 1 && values.get(0).isEmpty())
            return actual == null || "".equals(actual) || actual instanceof List && ((List<?>)actual).isEmpty();
        for (String v : values)
        {
            if (actual instanceof List)
            {
                for (Object a : (List<?>)actual)
                    if (a != null && matchOne(a.toString(), op, v))
                        return true;
            }
            else if (actual != null && matchOne(actual.toString(), op, v))
                return true;
        }
        return false;
    }

    private static boolean matchOne(String actual, String op, String v)
    {
        if (op.isEmpty() && v.endsWith("*"))
            return actual.toLowerCase().startsWith(v.substring(0, v.length() - 1).toLowerCase());
        int c = compare(actual, v);
        switch (op)
        {
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: return c == 0;
        }
    }

    /** Compares as numbers, else as instants, else as text ignoring case; nulls last. */
    static int compare(Object a, Object b)
    {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : 1) : -1;
        String x = a.toString(), y = b.toString();
        BigDecimal nx = number(x), ny = number(y);
        if (nx != null && ny != null)
            return nx.compareTo(ny);
        Instant ix = instant(x), iy = instant(y);
        if (ix != null && iy != null)
            return ix.compareTo(iy);
        return x.compareToIgnoreCase(y);
    }

    private static BigDecimal number(String s)
    {
        try
        {
            return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    static Instant instant(String s)
    {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}.*"))
            return null;
        try
        {
            if (s.length() == 10)
                return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
            TemporalAccessor t = DATE_TIME.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
            return t instanceof OffsetDateTime ? ((OffsetDateTime)t).toInstant() : ((LocalDateTime)t).toInstant(ZoneOffset.UTC);
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }
}
