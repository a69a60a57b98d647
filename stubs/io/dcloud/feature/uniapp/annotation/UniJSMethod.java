/*
 * Stand-in for uni-app's SDK, the host program that loads this plug-in: no registry serves it.
 * Written from the plug-in's own calls alone.
 */
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that uni-app's JS may call, and whether the host runs it on the UI thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
