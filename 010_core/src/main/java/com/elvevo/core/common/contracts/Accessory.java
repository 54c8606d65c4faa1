package com.elvevo.core.common.contracts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation explicitly defines that the object is an accessory.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Accessory {}
