/*
 * Evaluates JEXL scripts against a variable map through one shared engine that caches parsed
 * scripts. runScript copies the caller's map, and aliasDottedKeys rewrites each dotted key that
 * the script names into a plain alias variable added to that copy. The rewritten text then runs,
 * so a key like "account.number" is read as one whole key and not as property access on "account".
 * getVariables lists the paths a script reads without running it.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/**
 * Runs condition and measure scripts (JEXL expressions). Variables are context keys; a dotted key
 * such as "account.number" is one variable, even when "account" is a key too.
 */
public class ScriptEngine {

    private static final ScriptEngine ENGINE = new ScriptEngine();

    /**
     * Non-strict mode lets an undefined variable evaluate to null instead of failing, while
     * silent(false) still throws on evaluation errors; up to 512 parsed scripts are cached.
     */
    private final JexlEngine jexl = new JexlBuilder().strict(false).silent(false).cache(512).create();

    private ScriptEngine() {
    }

    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    public Object runScript(String script, Map<String, Object> ctx) {
        // Working on a copy keeps the alias entries added below out of the caller's map.
        Map<String, Object> vars = new HashMap<>(ctx);
        String text = aliasDottedKeys(script, ctx, vars);
        return jexl.createScript(text).execute(new MapContext(vars));
    }

    /** Variable paths the script reads, e.g. "account.number", "endlocal". */
    Set<String> getVariables(String script) {
        Set<String> paths = new LinkedHashSet<>();
        for (List<String> path : jexl.createScript(script).getVariables()) {
            paths.add(String.join(".", path));
        }
        return paths;
    }

    /**
     * Rewrites each dotted path outside string literals whose longest dotted prefix is a context
     * key to a plain alias variable that holds the key's value.
     */
    private static String aliasDottedKeys(String script, Map<String, Object> ctx, Map<String, Object> vars) {
        // Without a key that has a dot after its first character no alias can be needed, so the
        // script is returned unchanged.
        if (ctx.keySet().stream().noneMatch(k -> k.indexOf('.') > 0)) {
            return script;
        }
        StringBuilder out = new StringBuilder(script.length());
        int i = 0;
        int n = script.length();
        while (i < n) {
            char c = script.charAt(i);
            // Quoted literals are copied verbatim, jumping over each escaped character, so dotted
            // text inside strings is never rewritten; an unclosed quote runs to the end.
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n && script.charAt(end) != c) {
                    end += script.charAt(end) == '\\' ? 2 : 1;
                }
                end = Math.min(end + 1, n);
                out.append(script, i, end);
                i = end;
            } else if (Character.isJavaIdentifierStart(c) && (i == 0 || !isPathChar(script.charAt(i - 1)))) {
                int end = i;
                List<Integer> dots = new ArrayList<>();
                while (end < n && isPathChar(script.charAt(end))) {
                    if (script.charAt(end) == '.') {
                        dots.add(end);
                    }
                    end++;
                }
                // The path end serves as the last cut. The loop tries prefixes longest first and
                // stops before the first dot, so only prefixes that contain a dot are tested.
                // Example: with key "account.number", "account.number" becomes "__account_number".
                dots.add(end);
                int cut = -1;
                for (int d = dots.size() - 1; d > 0 && cut < 0; d--) {
                    if (ctx.containsKey(script.substring(i, dots.get(d)))) {
                        cut = dots.get(d);
                    }
                }
                if (cut > 0) {
                    String key = script.substring(i, cut);
                    String alias = "__" + key.replace('.', '_');
                    vars.put(alias, ctx.get(key));
                    out.append(alias);
                    // Any rest of the path, such as ".name", is copied one character at a time and
                    // stays property access on the alias.
                    i = cut;
                } else {
                    out.append(script, i, end);
                    i = end;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isPathChar(char c) {
        return c == '.' || Character.isJavaIdentifierPart(c);
    }
}
