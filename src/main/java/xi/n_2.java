package xi;

import kotlin.jvm.functions.Function0;

public class n_2 implements Function0 {
    /**
     * Shared instance; each invoke runs a fresh ServiceLoader lookup through a_2.b().
     */
    public static final n_2 r = new n_2();

    @Override
    public Object invoke() {
        return MetadataExtensions.a_2.b();
    }
}
