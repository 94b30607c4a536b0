// Stand-in for the host framework's Tag: an XML element as read, with its attributes and child tags.
package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tag {

    public String name;

    /** Attribute values by name, in document order. */
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public final List<Tag> children = new ArrayList<Tag>();

}
