/*
 * Wrapper over an EnumMap from applicability type to JavaDefaultQualifiers. getValue casts the raw
 * lookup and gives null for an absent key, and getMap returns the wrapped map itself.
 */
package app.mapping;

import java.util.EnumMap;

import kotlin.reflect.jvm.internal.impl.load.java.AnnotationQualifierApplicabilityType;
import kotlin.reflect.jvm.internal.impl.load.java.JavaDefaultQualifiers;

public final class KindMap {
    public final EnumMap map;

    public KindMap(EnumMap enumMap) {
        this.map = enumMap;
    }

    public final JavaDefaultQualifiers getValue(AnnotationQualifierApplicabilityType key) {
        return (JavaDefaultQualifiers) this.map.get(key);
    }

    public final EnumMap getMap() {
        return this.map;
    }
}
