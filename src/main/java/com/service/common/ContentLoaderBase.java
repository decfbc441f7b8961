package com.service.common;

import android.content.Context;

public abstract class ContentLoaderBase<D> extends android.support.v4.content.a_2<D> {
    public ContentLoaderBase(Context context) {
        // The constructor adds only the B() call to what the base class already does.
        super(context);
        B();
    }

    @Override
    protected void i() {
        if (y()) {
            t();
        }
    }
}
