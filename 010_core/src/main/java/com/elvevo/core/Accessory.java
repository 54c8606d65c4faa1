package com.elvevo.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation explicitly defines that the object is an accessory.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface Accessory {}
