// Stand-in for the outside framework's permission scanner, which cannot be had here.
package io.choerodon.annotation;

import io.choerodon.annotation.entity.PermissionDescription;
import io.choerodon.annotation.entity.PermissionEntity;
import io.choerodon.core.annotation.Permission;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public final class PermissionProcessor {

    private PermissionProcessor() {
    }

    /**
     * Puts a description under "class name.method name" for each method of the controllers that
     * has both @Permission and a request mapping.
     */
    public static void resolve(Map<String, Object> controllers, Map<String, PermissionDescription> descriptions) {
        for (Object controller : controllers.values()) {
            Class<?> type = ClassUtils.getUserClass(controller);
            RequestMapping classMapping = AnnotatedElementUtils.findMergedAnnotation(type, RequestMapping.class);
            String classPath = classMapping == null ? "" : firstOrEmpty(classMapping.path());
            for (Method method : type.getDeclaredMethods()) {
                Permission permission = method.getAnnotation(Permission.class);
                RequestMapping mapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
                if (permission == null || mapping == null) {
                    continue;
                }
                RequestMethod[] methods = mapping.method();
                descriptions.put(type.getName() + "." + method.getName(), new PermissionDescription(
                        classPath + firstOrEmpty(mapping.path()),
                        methods.length == 0 ? null : methods[0].name(),
                        permission.description(),
                        new PermissionEntity(permission)));
            }
        }
    }

    private static String firstOrEmpty(String[] paths) {
        return paths.length == 0 ? "" : paths[0];
    }
}
