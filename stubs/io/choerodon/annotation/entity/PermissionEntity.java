// Stand-in for the outside framework's permission object, which cannot be had here.
package io.choerodon.annotation.entity;

import io.choerodon.core.annotation.Permission;

public class PermissionEntity {

    private final Permission permission;

    public PermissionEntity(Permission permission) {
        this.permission = permission;
    }

    public String[] getRoles() {
        return permission.roles();
    }

    public String getType() {
        return permission.level().value();
    }

    public boolean isPermissionPublic() {
        return permission.permissionPublic();
    }

    public boolean isPermissionLogin() {
        return permission.permissionLogin();
    }

    public boolean isPermissionWithin() {
        return permission.permissionWithin();
    }

    public boolean isExternalAccess() {
        return permission.externalAccess();
    }

    public String getOperationType() {
        return permission.operationType();
    }

    public String getScopeType() {
        return permission.scopeType();
    }

    public String getScope() {
        return permission.scope();
    }
}
