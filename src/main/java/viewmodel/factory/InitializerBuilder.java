/*
 * Collects ViewModel initializers keyed by their KClass and turns them into a
 * ViewModelProvider.Factory. addInitializer is called once per class before build. build hands the
 * initializers to ViewModelProviders in the order they were added.
 */
package viewmodel.factory;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import androidx.lifecycle.viewmodel.internal.ViewModelProviders;
import androidx.lifecycle.viewmodel.internal.ViewModelProviders_jvmKt;

import errors.Failures;

import kotlin.reflect.KClass;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class InitializerBuilder {
    public final Map initializers = new LinkedHashMap();

    public final void addInitializer(KClass clazz, Function1 initializer) {
        clazz.getClass();
        initializer.getClass();
        // A class may be registered only once. A second call leaves the first initializer in place
        // and reports the clash through Failures.fail.
        if (!this.initializers.containsKey(clazz)) {
            this.initializers.put(clazz, new ViewModelInitializer(clazz, initializer));
            return;
        }
        Failures.fail("A `initializer` with the same `clazz` has already been added: ", ViewModelProviders_jvmKt.getCanonicalName(clazz), 46);
    }

    public final ViewModelProvider.Factory build() {
        ViewModelProviders impl = ViewModelProviders.INSTANCE;
        return impl.createInitializerFactory$lifecycle_viewmodel_release(this.initializers.values());
    }
}
