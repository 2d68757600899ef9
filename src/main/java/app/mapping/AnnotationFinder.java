/*
 * Lookup contract returning a raw List of annotations for a ClassId.
 */
package app.mapping;

import kotlin.reflect.jvm.internal.impl.name.ClassId;

import java.util.List;

public interface AnnotationFinder {
    List findAnnotations(ClassId classRef);
}
