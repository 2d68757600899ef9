package io.cache;

import androidx.room.AutoCloser;
import androidx.room.AutoClosingRoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class TrackingFactory implements SupportSQLiteOpenHelper.Factory {
    public final SupportSQLiteOpenHelper.Factory delegate;
    public final AutoCloser config;

    public TrackingFactory(SupportSQLiteOpenHelper.Factory cacheFactory, AutoCloser config) {
        this.delegate = cacheFactory;
        this.config = config;
    }

    /**
     * Wraps each helper from the delegate in an AutoClosingRoomOpenHelper, all sharing the one config object.
     */
    @Override
    public AutoClosingRoomOpenHelper create(SupportSQLiteOpenHelper.Configuration reference) {
        return new AutoClosingRoomOpenHelper(this.delegate.create(reference), this.config);
    }
}
