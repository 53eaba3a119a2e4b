/*
 * Annotation with one int, for types, methods and constructors. It is kept in class files but not
 * at runtime.
 */
package com.game.engine.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface Version {
   int value();
}
