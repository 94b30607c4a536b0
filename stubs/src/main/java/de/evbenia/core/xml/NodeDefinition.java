// Stand-in for the host framework's NodeDefinition: one element kind of an XMLMemento's document.
package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.List;

public class NodeDefinition {

    final String tag;
    /** The root's class; null for a child, whose class comes from its list field's type argument. */
    final Class<?> type;
    /** The parent object's List field that holds these elements; null for the root. */
    final String listField;
    final List<String> attributes = new ArrayList<String>();
    final List<NodeDefinition> children = new ArrayList<NodeDefinition>();

    public NodeDefinition(String tag, Class<?> type) {
        this(tag, type, null);
    }

    private NodeDefinition(String tag, Class<?> type, String listField) {
        this.tag = tag;
        this.type = type;
        this.listField = listField;
    }

    public NodeDefinition addNode(String tag, String listField) {
        NodeDefinition child = new NodeDefinition(tag, null, listField);
        children.add(child);
        return child;
    }

    public void addAttribute(String field) {
        attributes.add(field);
    }

    /**
     * The key made usable as an XML name: each character that cannot stand in one becomes '_'
     * (the first character must also be able to start a name). A usable key stays unchanged.
     * The colon counts as unusable, so that namespace-aware parsers accept the name too.
     */
    public static String adaptKey(String key) {
        if (key.isEmpty()) return "_";
        StringBuilder sb = new StringBuilder(key.length());
        int i = 0;
        while (i < key.length()) {
            int c = key.codePointAt(i);
            boolean ok = i == 0 ? isNameStart(c) : isNameStart(c) || isNamePart(c);
            sb.append(ok ? new String(Character.toChars(c)) : "_");
            i += Character.charCount(c);
        }
        return sb.toString();
    }

    private static boolean isNameStart(int c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_'
            || c >= 0xC0 && c <= 0xD6 || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF
            || c >= 0x370 && c <= 0x37D || c >= 0x37F && c <= 0x1FFF || c == 0x200C || c == 0x200D
            || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xD7FF
            || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD || c >= 0x10000 && c <= 0xEFFFF;
    }

    private static boolean isNamePart(int c) {
        return c == '-' || c == '.' || c >= '0' && c <= '9' || c == 0xB7
            || c >= 0x300 && c <= 0x36F || c == 0x203F || c == 0x2040;
    }

}
