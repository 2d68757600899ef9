package xi;

import kotlin.jvm.functions.Function0;

public class InstancesLoader implements Function0 {
    /**
     * Shared instance; each invoke runs a fresh ServiceLoader lookup through Companion.loadInstances().
     */
    public static final InstancesLoader INSTANCE = new InstancesLoader();

    @Override
    public Object invoke() {
        return MetadataExtensions.Companion.loadInstances();
    }
}
