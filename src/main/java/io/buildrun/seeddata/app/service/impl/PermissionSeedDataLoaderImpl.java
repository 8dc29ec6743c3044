/*
 * Builds seed data from the permission annotations on the application's controller beans rather
 * than from files. load has PermissionProcessor fill a map of descriptions keyed by a dotted name.
 * For each entry it then produces one iam_permission record plus one iam_role_permission record
 * per role. Both tables go under a single service named "base-service". Both converters derive the
 * same permission code, service.resource.action, from the last two segments of the key, so records
 * in the two tables refer to each other by that string.
 */
package io.buildrun.seeddata.app.service.impl;

import io.buildrun.seeddata.api.vo.FieldData;
import io.buildrun.seeddata.api.vo.RecordData;
import io.buildrun.seeddata.api.vo.SeedData;
import io.buildrun.seeddata.api.vo.ServiceData;
import io.buildrun.seeddata.api.vo.TableData;
import io.buildrun.seeddata.app.service.SeedDataLoader;
import io.choerodon.annotation.PermissionProcessor;
import io.choerodon.annotation.entity.PermissionDescription;
import io.choerodon.core.enums.ResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
public class PermissionSeedDataLoaderImpl implements SeedDataLoader {
    /**
     * Defaults to "unknown-service" when the application name is not set. It becomes the first
     * segment of every permission code.
     */
    @Value("${spring.application.name:unknown-service}")
    private String service;
    private ApplicationContext context;
    /**
     * Filled during load and never cleared in this class, so entries from an earlier load call are
     * still present on the next one.
     */
    private Map<String, PermissionDescription> descriptions = new HashMap<>();

    public PermissionSeedDataLoaderImpl(ApplicationContext context) {
        this.context = context;
    }


    @Override
    public List<SeedData> load() {
        // Only beans annotated as controllers are passed in. Their permission descriptions are
        // written into the shared map.
        PermissionProcessor.resolve(context.getBeansWithAnnotation(Controller.class), descriptions);
        TableData tableData = new TableData();
        tableData.setName("iam_permission");
        TableData rolePermissionTableData = new TableData();
        rolePermissionTableData.setName("iam_role_permission");
        // Each entry contributes exactly one permission record, and one role-permission record for
        // every distinct role that results from the role conversion.
        for (Map.Entry<String, PermissionDescription> description : descriptions.entrySet()) {
            tableData.getRecords().add(convertDescriptionToRecord(service,description.getKey(), description.getValue()));
            rolePermissionTableData.getRecords().addAll(convertDescriptionToRolePermissionRecord(service, description.getKey(), description.getValue()));
        }
        ServiceData serviceData = new ServiceData();
        serviceData.getTables().add(tableData);
        serviceData.getTables().add(rolePermissionTableData);
        // The service name is fixed at "base-service", whatever this application's own name is.
        // The application name appears only inside the codes and the service_code field.
        serviceData.setName("base-service");
        SeedData seedData = new SeedData();
        seedData.getServices().add(serviceData);
        // Returns an immutable single-element list holding the one assembled SeedData.
        return Collections.singletonList(seedData);
    }

    private List<RecordData> convertDescriptionToRolePermissionRecord(String service, String key, PermissionDescription value) {
        // Roles are copied into a HashSet, so duplicates collapse, and the iteration order of the
        // resulting records is not fixed.
        Set<String> roles = new HashSet<>(Arrays.asList(value.getPermission().getRoles()));
        List<RecordData> recordDatas = new ArrayList<>();
        String type = value.getPermission().getType();

        // Adds a default administrator role by resource level: site administrator for SITE,
        // organization administrator for ORGANIZATION, project owner for PROJECT. Any other type
        // adds none. If the role is already listed, the set leaves it unchanged.
        if (ResourceType.SITE.value().equals(type)) {
            roles.add("role/site/default/administrator");
        } else if (ResourceType.ORGANIZATION.value().equals(type)) {
            roles.add("role/organization/default/administrator");
        } else if (ResourceType.PROJECT.value().equals(type)) {
            roles.add("role/project/default/project-owner");
        }
        // The key needs at least two dot-separated segments, or the index below throws
        // ArrayIndexOutOfBoundsException. For the key "x.UserController.list", the controller name
        // is "UserController" and the action is "list".
        String[] names = key.split("\\.");
        String controllerClassName = names[names.length - 2];
        String action = names[names.length - 1];

        // "UserController" becomes "user-controller" and then "user", so with service "iam" the
        // code is "iam.user.list". The replace removes every occurrence of "-controller", not just
        // a trailing one.
        String resource = camelToHyphenLine(controllerClassName).replace("-controller", "");
        String code = service + "." + resource + "." + action;
        for (String role : roles) {

            RecordData result = new RecordData();
            // Combines role and code, for example "role/site/default/administrator_iam.user.list",
            // which gives each role-permission pair its own external id.
            result.setExternalId(role + "_" + code);
            result.setFields(new ArrayList<>());
            // The id field is primary and has no value. The permission_code and role_code fields
            // are both marked unique.
            FieldData f = new FieldData();
            f.setPrimary(true);
            f.setName("id");
            result.addField(f);
            f = new FieldData();
            f.setUnique(true);
            f.setName("permission_code");
            f.setValue(code);
            result.addField(f);
            f = new FieldData();
            f.setUnique(true);
            f.setName("role_code");
            f.setValue(role);
            result.addField(f);
            recordDatas.add(result);

        }
        return recordDatas;
    }

    /**
     * Turns one description into the iam_permission row. The code is derived the same way as in
     * the role conversion, and the external id is the code itself.
     */
    private RecordData convertDescriptionToRecord(String service, String key, PermissionDescription description) {
        String[] names = key.split("\\.");
        String controllerClassName = names[names.length -2];
        String action = names[names.length -1];

        String resource = camelToHyphenLine(controllerClassName).replace("-controller", "");
        String code = service +"." + resource + "." + action;

        RecordData result = new RecordData();
        result.setExternalId(code);
        FieldData codeField = new FieldData();
        codeField.setUnique(true);
        codeField.setName("code");
        codeField.setValue(code);

        FieldData pathField = new FieldData();
        pathField.setName("path");
        pathField.setValue(description.getPath());

        FieldData methodField = new FieldData();
        methodField.setName("method");
        methodField.setValue(description.getMethod());
        FieldData resourceLevelField = new FieldData();
        resourceLevelField.setName("resource_level");
        resourceLevelField.setValue(description.getPermission().getType());

        FieldData descriptionField = new FieldData();
        descriptionField.setName("description");
        descriptionField.setValue(description.getDescription());

        FieldData actionField = new FieldData();
        actionField.setName("action");
        actionField.setValue(action);
        FieldData controllerField = new FieldData();
        controllerField.setName("controller");
        controllerField.setValue( resource);

        FieldData isPublicAccessField = new FieldData();
        isPublicAccessField.setName("is_public_access");
        // Boolean permission flags are stored as the strings "1" and "0", not as true and false.
        isPublicAccessField.setValue(description.getPermission().isPermissionPublic() ? "1" : "0");

        FieldData isLoginAccessField = new FieldData();
        isLoginAccessField.setName("is_login_access");
        isLoginAccessField.setValue(description.getPermission().isPermissionLogin() ? "1" : "0");

        FieldData serviceCodeField = new FieldData();
        serviceCodeField.setName("service_code");
        serviceCodeField.setValue(service);

        FieldData permissionTypeField = new FieldData();
        permissionTypeField.setName("permission_type");
        // Every record built here has the permission type "api".
        permissionTypeField.setValue("api");

        FieldData isWithinField =new FieldData();
        isWithinField.setName("is_within");
        isWithinField.setValue(description.getPermission().isPermissionWithin() ? "1" : "0");

        FieldData isExternalAccessField =new FieldData();
        isExternalAccessField.setName("EXTERNAL_ACCESS");
        isExternalAccessField.setValue(description.getPermission().isExternalAccess() ? "1" : "0");

        FieldData operationTypeField =new FieldData();
        operationTypeField.setName("operation_type");
        operationTypeField.setValue(description.getPermission().getOperationType());

        FieldData scopeTypeField =new FieldData();
        scopeTypeField.setName("scope_type");
        scopeTypeField.setValue(description.getPermission().getScopeType());

        FieldData scopeField =new FieldData();
        scopeField.setName("scope");
        scopeField.setValue(description.getPermission().getScope());
        // Arrays.asList gives a fixed-size list, so calling addField on the returned record would
        // throw UnsupportedOperationException. The fields keep the order listed here.
        result.setFields(Arrays.asList(codeField,
                pathField,
                methodField,
                resourceLevelField,
                descriptionField,
                actionField,
                controllerField,
                isPublicAccessField,
                isLoginAccessField,
                serviceCodeField,
                permissionTypeField,
                isWithinField,
                isExternalAccessField,
                operationTypeField,
                scopeTypeField,
                scopeField
                ));
        return result;
    }

    /**
     * @param param 驼峰字符串
     * @return 以连字符'-'分隔的字符串
     */
    private static String camelToHyphenLine(String param) {
        // Returns an empty string for null or whitespace-only input instead of converting it.
        if (param == null || "".equals(param.trim())) {
            return "";
        }
        int len = param.length();
        StringBuilder sb = new StringBuilder(len);
        // Each uppercase letter is lowercased and, except at index 0, preceded by a hyphen, while
        // all other characters are copied as they are. "UserController" becomes "user-controller",
        // and consecutive capitals are split one by one, so "APIController" becomes
        // "a-p-i-controller".
        for (int i = 0; i < len; i++) {
            char c = param.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('-');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
