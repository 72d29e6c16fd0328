/*
 * Runtime-retained field annotation linking a Java field to a table column by name, with a Type, a
 * primary-key flag (default false), length (default 255) and fineldName (default empty).
 */
package com.bj.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * ClassName: DBField --对用数据表中的字段 <br/>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface DBField {
	public enum Type {
		INTEGER, VARCHAR, DATE, DECIMAL, DATETIME, TEXT, UTCDATETIME
	};

	public String name();

	public String fineldName() default "";

	public Type type();

	public boolean primaryKey() default false;

	public int length() default 255;

}
