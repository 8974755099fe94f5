/*
 * Stand-in for the host platform (kd.bos), written from this project's callers: the extensions registered for an
 * extension point. The stand-in finds them as Java services of the point's interface (META-INF/services); with none
 * registered, the caller keeps its own behaviour.
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String extPoint) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Each extension's answer, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> answers = new ArrayList<>();
        plugins.forEach(p -> answers.add(call.apply(p)));
        return answers;
    }
}
