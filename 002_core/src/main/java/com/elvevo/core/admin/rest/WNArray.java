package com.elvevo.core.admin.rest;

import java.util.ArrayList;

/**
 * A list of wire objects; gson writes and reads it as a JSON array.
 */
class WNArray<T extends WNObject> extends ArrayList<T> {
}
