// Stand-in for the outside framework's permission description, which cannot be had here.
package io.choerodon.annotation.entity;

public class PermissionDescription {

    private final String path;
    private final String method;
    private final String description;
    private final PermissionEntity permission;

    public PermissionDescription(String path, String method, String description, PermissionEntity permission) {
        this.path = path;
        this.method = method;
        this.description = description;
        this.permission = permission;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public String getDescription() {
        return description;
    }

    public PermissionEntity getPermission() {
        return permission;
    }
}
