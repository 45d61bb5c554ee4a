// Stand-in for the uni-app SDK (the host), which no registry serves: the page instance that creates
// the plugin modules, gives them its context and hands their module events to the JS side.
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.util.Map;

public class UniSDKInstance {

    /** The JS side of the page, which listens for module events. */
    public interface ModuleEventListener {
        void onModuleEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final ModuleEventListener listener;

    public UniSDKInstance(Context context, ModuleEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Creates a module of this page, as the host does when the page first asks for it: the module
     * is given its instance once it is constructed.
     */
    public <T extends UniModule> T createModule(Class<T> moduleClass) throws ReflectiveOperationException {
        T module = moduleClass.getDeclaredConstructor().newInstance();
        Field field = UniModule.class.getDeclaredField("mUniSDKInstance");
        field.setAccessible(true);
        field.set(module, this);
        return module;
    }

    public void fireModuleEvent(String eventName, UniModule module, Map<String, Object> params) {
        listener.onModuleEvent(eventName, params);
    }
}
