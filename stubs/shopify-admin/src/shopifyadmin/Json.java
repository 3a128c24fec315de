/*
 * A hand-written JSON reader and writer. parse moves one cursor through the text, value picks the
 * branch from the first non-space character, and text left after the top value raises
 * IllegalArgumentException. write recurses over maps, iterables, numbers and booleans, and quotes
 * everything else through toString.
 */
package shopifyadmin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Shopify's Admin API (test use only): reads and writes the JSON it serves.
 * Objects become LinkedHashMaps, arrays ArrayLists, numbers Integer/Long/BigDecimal.
 */
final class Json
{
    private final String text;
    private int pos;

    private Json(String text)
    {
        this.text = text;
    }

    static Object parse(String text)
    {
        Json p = new Json(text);
        Object v = p.value();
        p.skip();
        if (p.pos < text.length())
            throw p.error();
        return v;
    }

    private IllegalArgumentException error()
    {
        return new IllegalArgumentException("Invalid JSON at position " + pos);
    }

    private void skip()
    {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private Object value()
    {
        skip();
        if (pos >= text.length())
            throw error();
        char c = text.charAt(pos);
        if (c == '{')
        {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++;
            skip();
            if (text.charAt(pos) == '}')
            {
                pos++;
                return m;
            }
            while (true)
            {
                skip();
                String key = string();
                skip();
                expect(':');
                m.put(key, value());
                skip();
                if (text.charAt(pos++) == '}')
                    return m;
                if (text.charAt(pos - 1) != ',')
                    throw error();
            }
        }
        if (c == '[')
        {
            List<Object> l = new ArrayList<>();
            pos++;
            skip();
            if (text.charAt(pos) == ']')
            {
                pos++;
                return l;
            }
            while (true)
            {
                l.add(value());
                skip();
                if (text.charAt(pos++) == ']')
                    return l;
                if (text.charAt(pos - 1) != ',')
                    throw error();
            }
        }
        if (c == '"')
            return string();
        if (text.startsWith("true", pos))
        {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos))
        {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos))
        {
            pos += 4;
            return null;
        }
        int start = pos;
        // Any run of these characters is taken, and BigDecimal decides whether it is a number, so
        // forms that standard JSON forbids, such as +1 or 01, are read here.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        if (start == pos)
            throw error();
        BigDecimal n = new BigDecimal(text.substring(start, pos));
        if (n.scale() > 0 || text.substring(start, pos).matches(".*[.eE].*"))
            return n;
        return n.toBigInteger().bitLength() < 32 ? (Object)n.intValue() : (Object)n.longValue();
    }

    private void expect(char c)
    {
        if (pos >= text.length() || text.charAt(pos) != c)
            throw error();
        pos++;
    }

    private String string()
    {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            if (pos >= text.length())
                throw error();
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c != '\\')
            {
                sb.append(c);
                continue;
            }
            char e = text.charAt(pos++);
            switch (e)
            {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // An unknown escape such as \q yields the bare character here, whereas standard
                // JSON rejects it.
                default: sb.append(e);
            }
        }
    }

    static String write(Object v)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v)
    {
        if (v == null)
            sb.append("null");
        else if (v instanceof Map)
        {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
            {
                if (!first)
                    sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        }
        else if (v instanceof Iterable)
        {
            sb.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>)v)
            {
                if (!first)
                    sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        }
        else if (v instanceof Number || v instanceof Boolean)
            sb.append(v);
        else
            quote(sb, v.toString());
    }

    private static void quote(StringBuilder sb, String s)
    {
        sb.append('"');
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c == '\t')
                sb.append("\\t");
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        sb.append('"');
    }
}
