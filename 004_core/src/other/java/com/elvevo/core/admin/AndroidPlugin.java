package com.elvevo.core.admin;

import android.content.Context;

/**
 * Base class of Android plugins. Subclasses pass an Android context to this constructor.
 */
public abstract class AndroidPlugin extends Plugin {

    //A context must be provided in the constructor.
    protected final Context context;

    /**
     * The context is stored as given; null is not rejected here.
     */
    protected AndroidPlugin(Context c) {
        context = c;
    }

}
