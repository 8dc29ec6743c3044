/*
 * Represents one row of seed data: an externalId attribute, an ordered list of named fields, an
 * optional delete flag, and the target table name. The table name is marked XmlTransient, and in
 * the loaders shown it comes from the enclosing table, not from the record itself. getField finds
 * a field by name, and addField appends to whatever list is currently held.
 */
package io.buildrun.seeddata.api.vo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlTransient;

public class RecordData {
    @XmlTransient
    private String table;

    @JacksonXmlProperty(isAttribute = true)
    private String externalId;

    /**
     * Serialized as repeated <field> elements directly inside the record, with no wrapper element.
     * The list starts as an empty LinkedList, so addField works without a prior setFields.
     */
    @JacksonXmlProperty(localName = "field")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<FieldData> fields = new LinkedList<>();

    private Boolean delete;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public List<FieldData> getFields() {
        return fields;
    }

    public void setFields(List<FieldData> fields) {
        this.fields = fields;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
    /**
     * Scans the fields in order and returns the first one whose name matches, or null when none
     * does. Each field's name has equals called on it, so every field in the list must have a
     * non-null name.
     */
    public FieldData getField(String name){
        for (FieldData fieldData : fields) {
            if (fieldData.getName().equals(name)){
                return fieldData;
            }
        }
        return null;
    }

    /**
     * Appends to the list currently held. If setFields was given a fixed-size list, such as one
     * from Arrays.asList, this throws UnsupportedOperationException.
     */
    public void addField(FieldData fieldData) {
        fields.add(fieldData);
    }

    public Boolean getDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RecordData that = (RecordData) o;
        // List equality is ordered, so two records holding the same fields in a different order
        // are not equal. The table name also takes part in the comparison.
        return Objects.equals(table, that.table) && Objects.equals(externalId, that.externalId) && Objects.equals(fields, that.fields) && Objects.equals(delete, that.delete);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, externalId, fields, delete);
    }

    @Override
    public String toString() {
        return "RecordData{" +
                "table='" + table + '\'' +
                ", externalId='" + externalId + '\'' +
                ", fields=" + fields +
                ", delete=" + delete +
                '}';
    }
}
