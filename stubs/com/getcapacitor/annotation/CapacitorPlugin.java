/*
 * Stand-in for Capacitor's CapacitorPlugin annotation: the name under which the web layer reaches
 * a plugin. Kept at run time, where BridgeActivity reads it.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
