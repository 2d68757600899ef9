/*
 * Decorates another open-helper factory so that the helpers it makes go through Room's AutoCloser.
 * Construction only stores the delegate and the closer; the wrapping happens in each create call.
 */
package io.cache;

import androidx.room.AutoCloser;
import androidx.room.AutoClosingRoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class TrackingFactory implements SupportSQLiteOpenHelper.Factory {
    public final SupportSQLiteOpenHelper.Factory delegate;
    public final AutoCloser autoCloser;

    public TrackingFactory(SupportSQLiteOpenHelper.Factory delegate, AutoCloser autoCloser) {
        this.delegate = delegate;
        this.autoCloser = autoCloser;
    }

    /**
     * Wraps each helper from the delegate in an AutoClosingRoomOpenHelper, all sharing the one AutoCloser.
     */
    @Override
    public AutoClosingRoomOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new AutoClosingRoomOpenHelper(this.delegate.create(configuration), this.autoCloser);
    }
}
