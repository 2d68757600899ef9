package viewmodel.factory;

import androidx.lifecycle.y_2;

import lifecycle.ViewModel;

import providers.ViewModelProviders;

import reflect.KClass;

import jvm.ClassMapping;

import java.util.Arrays;

public final class InitializerViewModelFactory implements y_2.c_2 {

    public final ViewModelInitializer[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer... initializers) {
        this.initializers = initializers;
    }

    /**
     * Each call hands the provider a fresh copy of the initializers, so it never gets the stored
     * array itself. The array from the constructor is kept as passed and is not copied.
     */
    @Override
    public ViewModel a(Class modelClass, CreationExtras extras) {
        // getClass() acts as a null check: a null argument throws NullPointerException here.
        modelClass.getClass();
        extras.getClass();
        ViewModelProviders impl = ViewModelProviders.INSTANCE;
        KClass clazz = ClassMapping.kotlinClassOf(modelClass);
        ViewModelInitializer[] initArray = this.initializers;
        return impl.createViewModel(clazz, extras, Arrays.copyOf(initArray, initArray.length));
    }
}
