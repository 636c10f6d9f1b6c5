package org.dorrorix.search.provider.ncbi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * The document summaries that E-utilities' esummary answers for a page of ids (its
 * {@code eSummaryResult} XML), with the total count of matches of the search that found them.
 */
@XmlRootElement(name = "eSummaryResult")
@XmlAccessorType(XmlAccessType.FIELD)
public class ESummary {

    @XmlElement(name = "DocSum")
    private List<ESummaryResult> results = new ArrayList<ESummaryResult>();

    @XmlTransient
    private int count;

    /** Reads an {@code eSummaryResult} document. */
    public static ESummary read(InputStream in) {
        return JAXB.unmarshal(in, ESummary.class);
    }

    public List<ESummaryResult> getResults() {
        return results;
    }

    /** The number of matches of the search, on all pages. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The summary of one document: its id and its named items. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ESummaryResult {

        @XmlElement(name = "Id")
        public String id;

        @XmlElement(name = "Item")
        public List<Item> items = new ArrayList<Item>();

        /** The first item of the name; null when there is none. */
        public Item getItem(String name) {
            for (Item item : items) {
                if (name.equals(item.name)) {
                    return item;
                }
            }
            return null;
        }

        /** The value of the first item of the name; null when there is none. */
        public String getValue(String name) {
            Item item = getItem(name);
            return item == null ? null : item.value;
        }
    }

    /** A named, typed value of a summary. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Item {

        @XmlAttribute(name = "Name")
        public String name;

        @XmlAttribute(name = "Type")
        public String type;

        @XmlValue
        public String value;
    }
}
