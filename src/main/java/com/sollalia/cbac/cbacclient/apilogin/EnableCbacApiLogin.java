/*
 * Runtime type annotation that adds component scans, including this apilogin package, so ApiConfig
 * and CbacApiFilter become Spring beans in the annotated application.
 */
package com.sollalia.cbac.cbacclient.apilogin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ComponentScans;

@ComponentScans({ @ComponentScan, @ComponentScan("com.sollalia.cbac.cbacclient.apilogin.**") })
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface EnableCbacApiLogin {
}
