/*
 * Holds one named column value of a seed record. In XML, name, ref, language and the three flags
 * are attributes, and the value is the element's text. The three factories cover the common cases:
 * plain, primary-key and unique fields. Setters return this, so calls can be chained. equals and
 * hashCode use all seven fields, so two fields count as equal only when every attribute and the
 * value match.
 */
package io.buildrun.seeddata.api.vo;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.Objects;

import org.springframework.lang.Nullable;

public class FieldData {

    @JacksonXmlProperty(isAttribute = true)
    private String name;
    /**
     * Mapped as the element's text content rather than as an attribute, so <field
     * name="x">v</field> yields value "v".
     */
    @JacksonXmlText
    private String value;
    @JacksonXmlProperty(isAttribute = true)
    private String ref;
    @JacksonXmlProperty(isAttribute = true)
    private String language;
    /**
     * The three flags are Boolean objects and stay null unless set. Null and false are different
     * states here, and equals treats them as unequal.
     */
    @JacksonXmlProperty(isAttribute = true)
    private Boolean unique;
    @JacksonXmlProperty(isAttribute = true)
    private Boolean primary;
    @JacksonXmlProperty(isAttribute = true)
    private Boolean insertOnly;

    /**
     * The value may be null. The permission loader, for example, builds an "id" primary field with
     * no value at all.
     */
    public static FieldData buildForPrimary(String name, @Nullable String value) {
        FieldData field = new FieldData();
        field.setName(name);
        field.setPrimary(true);
        field.setValue(value);
        return field;
    }

    /**
     * Same as build, except that the field is also marked unique.
     */
    public static FieldData buildForUnique(String name, String value) {
        FieldData field = new FieldData();
        field.setName(name);
        field.setValue(value);
        field.setUnique(true);
        return field;
    }

    public static FieldData build(String name, String value) {
        FieldData field = new FieldData();
        field.setName(name);
        field.setValue(value);
        return field;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so that a field can be built in one chained expression.
     */
    public FieldData setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public FieldData setValue(String value) {
        this.value = value;
        return this;
    }

    public String getRef() {
        return ref;
    }

    public FieldData setRef(String ref) {
        this.ref = ref;
        return this;
    }

    public Boolean getUnique() {
        return unique;
    }

    public FieldData setUnique(Boolean unique) {
        this.unique = unique;
        return this;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public FieldData setPrimary(Boolean primary) {
        this.primary = primary;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public FieldData setLanguage(String language) {
        this.language = language;
        return this;
    }

    public Boolean getInsertOnly() {
        return insertOnly;
    }

    public FieldData setInsertOnly(Boolean insertOnly) {
        this.insertOnly = insertOnly;
        return this;
    }

    /**
     * Every attribute is compared, including ref and language. Two fields that differ only in a
     * flag being null rather than false are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FieldData fieldData = (FieldData) o;
        return Objects.equals(name, fieldData.name) && Objects.equals(value, fieldData.value) && Objects.equals(ref, fieldData.ref) && Objects.equals(language, fieldData.language) && Objects.equals(unique, fieldData.unique) && Objects.equals(primary, fieldData.primary) && Objects.equals(insertOnly, fieldData.insertOnly);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal fields always give equal
        // hashes.
        return Objects.hash(name, value, ref, language, unique, primary, insertOnly);
    }
}
