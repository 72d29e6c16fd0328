package com.bj.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * ClassName: JsonField --对应的JSON字段 <br/>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface JsonField {
	// The key is read by reflection at runtime. Fields without this annotation are not serialized.

	public String name();

}
