// Stand-in for the host framework's XMLMemento: writes an object tree as XML and reads it back, as its NodeDefinitions say.
package de.evbenia.core.xml;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLMemento {

    private static final String CRLF = "\r\n";

    protected abstract NodeDefinition init();

    protected abstract void afterLoad(Tag root, Object rootObject);

    public String marshal(Object root) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(CRLF);
        writeElement(sb, init(), root, 0);
        return sb.toString();
    }

    public Object loadAndInstantiate(Reader reader) throws IOException {
        Tag rootTag = parse(reader);
        NodeDefinition rootDef = init();
        Object root = newInstance(rootDef.type);
        fill(rootDef, rootTag, root);
        afterLoad(rootTag, root);
        return root;
    }

    // ---- writing

    private void writeElement(StringBuilder sb, NodeDefinition def, Object obj, int level) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) indent.append("  ");
        sb.append(indent).append('<').append(def.tag);
        for (String attr : def.attributes) {
            Object value = fieldValue(obj, attr);
            // an attribute holding null, "", false or 0 is left out
            if (value == null || "".equals(value) || Boolean.FALSE.equals(value) || value instanceof Number && ((Number) value).longValue() == 0) continue;
            sb.append(' ').append(attr).append("=\"").append(escape(String.valueOf(value))).append('"');
        }
        StringBuilder inner = new StringBuilder();
        for (NodeDefinition child : def.children) {
            Object list = fieldValue(obj, child.listField);
            if (!(list instanceof List)) continue;
            for (Object item : (List<?>) list) {
                if (item != null) writeElement(inner, child, item, level + 1);
            }
        }
        if (inner.length() == 0) {
            sb.append("/>").append(CRLF);
        } else {
            sb.append('>').append(CRLF).append(inner).append(indent).append("</").append(def.tag).append('>').append(CRLF);
        }
    }

    /** The value of the public field of that name, or null where the class has none. */
    private static Object fieldValue(Object obj, String name) {
        Field field = publicField(obj.getClass(), name);
        if (field == null) return null;
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read field " + name, e);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // character references keep line breaks and tabs, which attribute reading would make spaces
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\t': sb.append("&#9;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- reading

    /** Reads the document into Tags, keeping the order of attributes and elements. */
    private static Tag parse(Reader reader) throws IOException {
        final Deque<Tag> open = new ArrayDeque<Tag>();
        final Tag[] root = new Tag[1];
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    Tag tag = new Tag();
                    tag.name = qName;
                    for (int i = 0; i < attrs.getLength(); i++) tag.attributes.put(attrs.getQName(i), attrs.getValue(i));
                    if (open.isEmpty()) root[0] = tag;
                    else open.peek().children.add(tag);
                    open.push(tag);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    open.pop();
                }
            });
        } catch (SAXException e) {
            throw new IOException("invalid XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        return root[0];
    }

    /** Sets obj's fields from the tag's attributes and adds the child objects to their lists. */
    private static void fill(NodeDefinition def, Tag tag, Object obj) throws IOException {
        for (String attr : def.attributes) {
            String value = tag.attributes.get(attr);
            if (value != null) setField(obj, attr, value);
        }
        for (Tag childTag : tag.children) {
            NodeDefinition childDef = null;
            for (NodeDefinition d : def.children) {
                if (d.tag.equals(childTag.name)) childDef = d;
            }
            if (childDef == null) continue;
            List<Object> list = listOf(obj, childDef.listField);
            if (list == null) continue;
            Object child = newInstance(elementClass(publicField(obj.getClass(), childDef.listField)));
            fill(childDef, childTag, child);
            list.add(child);
        }
    }

    private static void setField(Object obj, String name, String value) throws IOException {
        Field field = publicField(obj.getClass(), name);
        if (field == null || Modifier.isFinal(field.getModifiers())) return;
        Class<?> type = field.getType();
        try {
            if (type == String.class) field.set(obj, value);
            else if (type == int.class) field.setInt(obj, Integer.parseInt(value.trim()));
            else if (type == long.class) field.setLong(obj, Long.parseLong(value.trim()));
            else if (type == boolean.class) field.setBoolean(obj, Boolean.parseBoolean(value.trim()));
        } catch (NumberFormatException e) {
            throw new IOException("invalid value for " + name + ": " + value, e);
        } catch (IllegalAccessException e) {
            throw new IOException("cannot set field " + name, e);
        }
    }

    /** The List in obj's field of that name (an ArrayList is put there when it is null); null where there is no such field. */
    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object obj, String name) throws IOException {
        Field field = publicField(obj.getClass(), name);
        if (field == null || !List.class.isAssignableFrom(field.getType())) return null;
        try {
            Object list = field.get(obj);
            if (list == null) {
                list = new ArrayList<Object>();
                field.set(obj, list);
            }
            return (List<Object>) list;
        } catch (IllegalAccessException e) {
            throw new IOException("cannot use list field " + name, e);
        }
    }

    /** The type argument of a List field, e.g. Role for {@code List<Role> roles}. */
    private static Class<?> elementClass(Field field) throws IOException {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType) arg = ((ParameterizedType) arg).getRawType();
            if (arg instanceof Class) return (Class<?>) arg;
        }
        throw new IOException("no element class for list field " + field.getName());
    }

    private static Object newInstance(Class<?> type) throws IOException {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("cannot instantiate " + type.getName(), e);
        }
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

}
