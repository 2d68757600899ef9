package io.cache;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class TrackingFactory implements SupportSQLiteOpenHelper.Factory {
    public final SupportSQLiteOpenHelper.Factory delegate;
    public final Settings2 config;

    public TrackingFactory(SupportSQLiteOpenHelper.Factory cacheFactory, Settings2 config) {
        this.delegate = cacheFactory;
        this.config = config;
    }

    /**
     * Wraps each helper from the delegate in a TrackingCache, all sharing the one config object.
     */
    @Override
    public TrackingCache create(SupportSQLiteOpenHelper.Configuration reference) {
        return new TrackingCache(this.delegate.create(reference), this.config);
    }
}
