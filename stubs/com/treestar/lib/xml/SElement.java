// Stand-in for the host application's API: an XML element with a name, attributes and child elements.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SElement> children = new ArrayList<>();

    public SElement(String name) {
        this.name = name;
    }

    public void addContent(SElement child) {
        children.add(child);
    }

    public SElement getChild(String childName) {
        return children.stream().filter((c) -> c.name.equals(childName)).findFirst().orElse(null);
    }

    public List<SElement> getChildren() {
        return children;
    }

    public void setString(String key, String value) {
        attributes.put(key, value);
    }

    public String getString(String key) {
        return attributes.get(key);
    }

    public String getString(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }

    public void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void setDouble(String key, double value) {
        setString(key, String.valueOf(value));
    }

    public double getDouble(String key, double defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    // The element as XML text.
    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<" + name);
        attributes.forEach((k, v) -> xml.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append('"'));
        if (children.isEmpty()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        children.forEach(xml::append);
        return xml.append("</").append(name).append('>').toString();
    }
}
