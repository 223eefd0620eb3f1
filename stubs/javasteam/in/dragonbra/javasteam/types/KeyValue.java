// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

/** A KeyValues node: a name with either a value or children, read from Valve's text format. */
public final class KeyValue {
    private final String name;
    private String value;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name) { this(name, null); }

    public KeyValue(String name, String value) { this.name = name; this.value = value; }

    public String getName() { return name; }

    public String getValue() { return value; }

    public List<KeyValue> getChildren() { return children; }

    /** The child of that name (any case), or an empty node whose value is null. */
    public KeyValue get(String child) {
        for (KeyValue c : children) if (child.equalsIgnoreCase(c.name)) return c;
        return new KeyValue(null);
    }

    /** Adds a child and returns it. */
    public KeyValue add(KeyValue child) {
        children.add(child);
        return child;
    }

    /** Reads the text format: {@code "name" { "key" "value" ... }}, with // comments. */
    public static KeyValue parse(String text) {
        int[] at = {0};
        KeyValue root = new KeyValue(token(text, at));
        if (!"{".equals(token(text, at))) throw new IllegalArgumentException("KeyValues: { expected");
        readChildren(root, text, at);
        return root;
    }

    private static void readChildren(KeyValue parent, String text, int[] at) {
        for (String key; (key = token(text, at)) != null && !key.equals("}"); ) {
            String next = token(text, at);
            if (next == null) throw new IllegalArgumentException("KeyValues: value expected after " + key);
            KeyValue child = parent.add(new KeyValue(key));
            if (next.equals("{")) readChildren(child, text, at);
            else child.value = next;
        }
    }

    private static String token(String s, int[] at) {
        int i = at[0];
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) i++;
            else if (s.startsWith("//", i)) { while (i < s.length() && s.charAt(i) != '\n') i++; }
            else break;
        }
        if (i >= s.length()) { at[0] = i; return null; }
        char c = s.charAt(i);
        if (c == '{' || c == '}') { at[0] = i + 1; return String.valueOf(c); }
        StringBuilder out = new StringBuilder();
        if (c == '"') {
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                char d = s.charAt(i);
                if (d == '\\' && i + 1 < s.length()) {
                    d = s.charAt(++i);
                    d = d == 'n' ? '\n' : d == 't' ? '\t' : d;
                }
                out.append(d);
            }
            at[0] = i + 1;
        } else {
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "{}\"".indexOf(s.charAt(i)) < 0)
                out.append(s.charAt(i++));
            at[0] = i;
        }
        return out.toString();
    }
}
