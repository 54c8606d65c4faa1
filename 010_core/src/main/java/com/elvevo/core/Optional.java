package com.elvevo.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property as optional.
 * */
@Retention(RetentionPolicy.RUNTIME)
@interface Optional {

}
