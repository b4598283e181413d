/*
 * Stand-in for the storage library's @PrimaryKey annotation. With a sequence name, a null Long key is
 * given the next number when the entity is first put.
 */
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
  String sequence() default "";
}
