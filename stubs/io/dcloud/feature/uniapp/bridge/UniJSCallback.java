// Stand-in for the uni-app SDK (the host), which no registry serves: the JS callback that a module
// method answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
