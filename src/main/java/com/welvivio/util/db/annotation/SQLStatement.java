/*
 * Runtime-retained annotation for types that carries optional SQL text for select, select-all,
 * insert, update and delete, each defaulting to an empty string.
 */
package com.welvivio.util.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.TYPE)
public @interface SQLStatement {
	public String select() default("");
	public String selectAll() default("");
	public String insert() default("");
	public String update() default("");
	public String delete() default("");
}
