// Stand-in for the uni-app SDK (the host), which no registry serves: the page instance that creates
// the plugin modules, gives them its context and hands their module events to the JS side.
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class UniSDKInstance {

    /** The JS side of the page, which listens for module events. */
    public interface ModuleEventListener {
        void onModuleEvent(String eventName, Map<String, Object> params);
    }

    /** The instance whose module is being constructed on this thread. */
    public static final ThreadLocal<UniSDKInstance> CREATING = new ThreadLocal<>();

    private final Context context;
    private final ModuleEventListener listener;

    public UniSDKInstance(Context context, ModuleEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    /** Creates a module of this page, as the host does when the page first asks for it. */
    public <T extends UniModule> T createModule(Class<T> moduleClass) throws ReflectiveOperationException {
        CREATING.set(this);
        try {
            return moduleClass.getDeclaredConstructor().newInstance();
        } finally {
            CREATING.remove();
        }
    }

    public void fireModuleEvent(String eventName, UniModule module, Map<String, Object> params) {
        listener.onModuleEvent(eventName, params);
    }
}
