// Stand-in for the outside framework's enum, which cannot be had here.
package io.choerodon.core.enums;

public enum ResourceType {
    SITE("site"),
    ORGANIZATION("organization"),
    PROJECT("project");

    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
