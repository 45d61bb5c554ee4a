package host;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the uni-app host that loads the plugins, over a Robolectric Activity: one page that
 * creates each module once and calls its JS methods with options and a callback.
 */
public class UniHost {
    public final Activity activity;
    public final UniSDKInstance instance;
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    public UniHost(UniSDKInstance.ModuleEventListener events) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity, events);
    }

    /** The page's module of the named class, created the first time the page asks for it. */
    public UniModule module(String className) throws ReflectiveOperationException {
        UniModule module = modules.get(className);
        if (module == null) {
            module = instance.createModule(Class.forName(className).asSubclass(UniModule.class));
            modules.put(className, module);
        }
        return module;
    }

    /** Calls a JS method of the module as the page does; the answers arrive in the list returned. */
    public List<Object> send(UniModule module, String method, JSONObject options) throws Exception {
        List<Object> answers = new CopyOnWriteArrayList<>();
        UniJSCallback callback = answers::add;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                try {
                    m.invoke(module, options, callback);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return answers;
            }
        }
        throw new NoSuchMethodException(module.getClass().getSimpleName() + "." + method);
    }

    /** Calls a JS method and waits for its answer, idling the main looper; null if none came. */
    public Object call(UniModule module, String method, JSONObject options, long timeoutMillis) throws Exception {
        return await(send(module, method, options), timeoutMillis);
    }

    public static Object await(List<Object> answers, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** The page's activity is destroyed: each module hears it. */
    public void destroy() {
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
    }
}
