/*
 * Specialises ConfigItem for pattern lists. readValue and writeValue map the list to nested
 * pattern elements instead of plain text, and the add methods change the current PatternList in
 * place. list() makes sure the value is a PatternList the add methods can change, first copying a
 * different IPatternList or starting empty when the value is null.
 */
package com.renrilin.config;

import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A setting holding a pattern list, in XML one &lt;pattern&gt; element per pattern. Reading XML replaces the
 * list object, so a list taken earlier from {@link #getValue()} keeps its patterns.
 */
public class PatternListItem extends ConfigItem<IPatternList> {
    private static final String PATTERN = "pattern";

    public PatternListItem() {
        super(IPatternList.class, new PatternList());
    }

    /**
     * Adds the pattern unless the list already holds it.
     */
    public void addPattern(String pattern) {
        list().addPattern(pattern);
    }

    public void addPatterns(IPatternList patterns) {
        PatternList list = list();
        patterns.getPatterns().forEach(list::addPattern);
    }

    /**
     * Synchronized, so adders that race on a null or different list type agree on one replacement
     * list.
     */
    private synchronized PatternList list() {
        IPatternList current = getValue();
        if (current instanceof PatternList list) {
            return list;
        }
        PatternList list = new PatternList();
        if (current != null) {
            current.getPatterns().forEach(list::addPattern);
        }
        setValue(list);
        return list;
    }

    @Override
    protected IPatternList readValue(Element element) {
        PatternList list = new PatternList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && PATTERN.equals(e.getTagName())) {
                // Pattern text is taken as is, without trimming, and child elements with any other
                // tag are ignored.
                list.addPattern(e.getTextContent());
            }
        }
        // Always returns a list and never null, so after a read hasValue is true and ConfigGroup
        // always writes this item.
        return list;
    }

    @Override
    protected void writeValue(Element element, IPatternList value) {
        // An empty list writes no children, which readValue reads back as an empty list.
        for (String pattern : value.getPatterns()) {
            Element e = element.getOwnerDocument().createElement(PATTERN);
            e.setTextContent(pattern);
            element.appendChild(e);
        }
    }
}
