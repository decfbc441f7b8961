package com.service.common;

import android.content.Context;

public abstract class ContentLoaderBase<D> extends android.support.v4.content.AsyncTaskLoader<D> {
    public ContentLoaderBase(Context context) {
        // The constructor adds only the onContentChanged() call to what the base class already does.
        super(context);
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged()) {
            forceLoad();
        }
    }
}
