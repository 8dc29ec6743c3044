/*
 * Holds one named service of the seed data and the tables seeded for it, reading the name as an
 * attribute and each table as a repeated table element with no wrapper.
 */
package io.buildrun.seeddata.api.vo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.LinkedList;
import java.util.List;

public class ServiceData {

    @JacksonXmlProperty(isAttribute = true)
    private String name;

    @JacksonXmlProperty(localName = "table")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<TableData> tables = new LinkedList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TableData> getTables() {
        return tables;
    }

    /**
     * Returns the first table with that name, or null when none matches.
     */
    public TableData getTable(String name) {
        for (TableData table : tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }
}
