/*
 * An abstract, empty subclass of WNObject that cannot be instantiated directly.
 */
package com.elvevo.core.admin.rest;

abstract class BaseMethod extends WNObject {
}
