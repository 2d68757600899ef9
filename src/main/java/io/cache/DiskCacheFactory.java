/*
 * SupportSQLiteOpenHelper factory for Room's SQLiteCopyOpenHelper. Each create call gets a helper
 * from the delegate factory and wraps it together with the stored name, directory and initializer
 * and the schema version taken from the configuration's callback.
 */
package io.cache;

import androidx.room.SQLiteCopyOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.io.File;
import java.util.concurrent.Callable;

public final class DiskCacheFactory implements SupportSQLiteOpenHelper.Factory {
    public final SupportSQLiteOpenHelper.Factory delegate;
    public final File directory;
    public final String name;
    public final Callable initializer;

    public DiskCacheFactory(String name, File directory, Callable initializer, SupportSQLiteOpenHelper.Factory delegate) {
        this.name = name;
        this.directory = directory;
        this.initializer = initializer;
        this.delegate = delegate;
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // The delegate is asked for a new helper on every call, so every wrapper owns its own
        // inner helper.
        return new SQLiteCopyOpenHelper(configuration.context, this.name, this.directory, this.initializer, configuration.callback.version, this.delegate.create(configuration));
    }
}
