/*
 * A ViewModelProvider.Factory that delegates creation to ViewModelProviders with a fixed set of
 * initializers. create converts the requested Java class to its KClass and passes it on, together
 * with the creation extras and the initializers.
 */
package viewmodel.factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;
import androidx.lifecycle.viewmodel.internal.ViewModelProviders;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import java.util.Arrays;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {

    public final ViewModelInitializer[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer... initializers) {
        // The array is stored as passed, and each create call hands ViewModelProviders a fresh
        // copy of it.
        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        // A null argument throws a NullPointerException here.
        modelClass.getClass();
        extras.getClass();
        ViewModelProviders impl = ViewModelProviders.INSTANCE;
        KClass clazz = JvmClassMappingKt.getKotlinClass(modelClass);
        ViewModelInitializer[] initArray = this.initializers;
        return impl.createViewModelFromInitializers$lifecycle_viewmodel_release(clazz, extras, Arrays.copyOf(initArray, initArray.length));
    }
}
