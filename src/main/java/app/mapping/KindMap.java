package app.mapping;

import java.util.EnumMap;

public final class KindMap {
    public final EnumMap map;

    public KindMap(EnumMap enumMap) {
        this.map = enumMap;
    }

    public final KindValue getValue(Kind key) {
        // Null when the kind has no entry; getMap returns this same map.
        return (KindValue) this.map.get(key);
    }

    public final EnumMap getMap() {
        return this.map;
    }
}
