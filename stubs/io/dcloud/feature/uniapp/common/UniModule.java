// Stand-in for the uni-app SDK (the host), which no registry serves: the base of a plugin module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** The page that created this module, set by the host once the module is constructed. */
    protected UniSDKInstance mUniSDKInstance;

    /** Called by the host when the page's activity is destroyed. */
    public void onActivityDestroy() {
    }
}
