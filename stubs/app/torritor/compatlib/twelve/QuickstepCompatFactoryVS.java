// Stand-in for the launcher fork's hidden-API "compatlib" (not served by any registry): SdkCompat picks a factory by SDK.
package app.torritor.compatlib.twelve;

import app.torritor.compatlib.QuickstepCompatFactory;

public class QuickstepCompatFactoryVS extends QuickstepCompatFactory {
    @Override
    public int getSdk() {
        return 31;
    }
}
