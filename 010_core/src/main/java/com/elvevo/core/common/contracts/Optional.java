package com.elvevo.core.common.contracts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a property as optional.
 * */
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional {

}
