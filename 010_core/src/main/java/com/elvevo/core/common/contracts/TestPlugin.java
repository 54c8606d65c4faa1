/*
 * Marker annotation with runtime retention, so reflection can detect it on annotated declarations.
 */
package com.elvevo.core.common.contracts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TestPlugin { }
