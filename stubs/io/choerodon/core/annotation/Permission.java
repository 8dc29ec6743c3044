// Stand-in for the outside framework's annotation, which cannot be had here.
package io.choerodon.core.annotation;

import io.choerodon.core.enums.ResourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Permission {

    ResourceType level() default ResourceType.SITE;

    String[] roles() default {};

    boolean permissionPublic() default false;

    boolean permissionLogin() default false;

    boolean permissionWithin() default false;

    boolean externalAccess() default false;

    String operationType() default "";

    String scopeType() default "";

    String scope() default "";

    String description() default "";
}
