/*
 * Annotation that pulls the filter, controller and configuration of this package into the Spring
 * context of the annotated application class.
 */
package com.sollalia.cbac.cbacclient.mvclogin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ComponentScans({
        // Without a value, this scan covers the package of the annotated class.
        @ComponentScan,
        @ComponentScan(value = "com.sollalia.cbac.cbacclient.mvclogin.**")}
)
public @interface EnableCbacMvcLogin {
}
