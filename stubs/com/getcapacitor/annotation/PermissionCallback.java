// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here: marks the
// method called with the call once the user has answered a permission prompt.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {}
