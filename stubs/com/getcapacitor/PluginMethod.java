/*
 * Stand-in for Capacitor's PluginMethod annotation: marks a plugin method that the web layer may
 * call by its name. Kept at run time, where BridgeActivity looks for it.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
