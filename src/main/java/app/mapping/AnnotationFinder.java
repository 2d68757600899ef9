package app.mapping;

import app.names.ClassRef;

import java.util.List;

public interface AnnotationFinder {
    /**
     * The returned List is raw, so its element type is unchecked.
     */
    List findAnnotations(ClassRef classRef);
}
