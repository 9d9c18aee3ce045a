// Stand-in for the Flutter engine's io.flutter.embedding.engine.FlutterEngine (a host program that
// no registry serves): its messenger (DartExecutor), the plugins added to it, and the activity
// they are attached to. Activity and permission results reach the listeners that plugins added
// through their ActivityPluginBinding. No Dart runs, nothing is drawn.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins = new Plugins();
    private Binding activityBinding;

    /**
     * Flutter's own constructor also loads and starts the native engine, which this one never
     * does; here only the plugin registry and the messenger are set up.
     */
    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return plugins;
    }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    /** Stand-in of io.flutter.embedding.engine.plugins.PluginRegistry. */
    public class Plugins implements ActivityControlSurface {
        private final Map<Class<?>, FlutterPlugin> added = new LinkedHashMap<>();

        public void add(FlutterPlugin plugin) {
            if (added.containsKey(plugin.getClass())) {
                return;
            }
            added.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return added.containsKey(pluginClass);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return added.get(pluginClass);
        }

        public void removeAll() {
            for (FlutterPlugin plugin : new ArrayList<>(added.values())) {
                plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            }
            added.clear();
        }

        @Override
        public void attachToActivity(Activity activity) {
            detachFromActivity();
            activityBinding = new Binding(activity);
            for (FlutterPlugin plugin : added.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        @Override
        public void detachFromActivity() {
            if (activityBinding == null) {
                return;
            }
            activityBinding = null;
            for (FlutterPlugin plugin : added.values()) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;
            if (activityBinding != null) {
                for (PluginRegistry.ActivityResultListener l : new ArrayList<>(activityBinding.resultListeners)) {
                    handled |= l.onActivityResult(requestCode, resultCode, data);
                }
            }
            return handled;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (activityBinding != null) {
                for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(activityBinding.permissionListeners)) {
                    l.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /** What FlutterActivity hands its results to: io.flutter.embedding.engine.plugins.activity.ActivityControlSurface. */
    public interface ActivityControlSurface {
        void attachToActivity(Activity activity);

        /**
         * Flutter's own surface also has a detach for configuration changes, after which plugins
         * get onReattachedToActivityForConfigChanges; this stub has only this full detach, so it
         * never calls onDetachedFromActivityForConfigChanges or
         * onReattachedToActivityForConfigChanges.
         */
        void detachFromActivity();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private static class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
        private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }
    }
}
