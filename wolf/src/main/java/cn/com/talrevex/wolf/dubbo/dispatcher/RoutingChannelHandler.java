/*
 * Dubbo channel handler that sends each incoming RPC request to the executor named by
 * RunInExecutor on the called service's class. Other messages, and calls to unannotated services,
 * keep the inherited AllChannelHandler dispatch. The service path from the request attachments is
 * resolved to an executor name once and cached in routes. That name is then looked up in the
 * executors map given at construction.
 */
package cn.com.talrevex.wolf.dubbo.dispatcher;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.model.ApplicationModel;
import com.alibaba.dubbo.config.model.ProviderModel;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.transport.dispatcher.ChannelEventRunnable;
import com.alibaba.dubbo.remoting.transport.dispatcher.all.AllChannelHandler;
import com.alibaba.dubbo.rpc.Invocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * 请求按服务上的RunInExecutor注解交给同名的线程池执行，其余事件与未标注的服务走默认线程池
 */
public class RoutingChannelHandler extends AllChannelHandler {

    /**
     * Keyed by executor name; a name with no entry here falls back to default dispatch.
     */
    private final Map<String, ExecutorService> executors;

    /**
     * 服务path -> 线程池名, 未标注的为""
     */
    private final Map<String, String> routes = new ConcurrentHashMap<String, String>();

    public RoutingChannelHandler(ChannelHandler handler, URL url, Map<String, ExecutorService> executors) {
        super(handler, url);
        this.executors = executors;
    }

    @Override
    public void received(Channel channel, Object message) throws RemotingException {
        ExecutorService executor = null;
        // Only requests that carry an Invocation have a service path, so for responses and other
        // messages executor stays null.
        if (message instanceof Request && ((Request) message).getData() instanceof Invocation) {
            String path = ((Invocation) ((Request) message).getData()).getAttachment(Constants.PATH_KEY);
            // A request with no path attachment also keeps the default dispatch.
            executor = path == null ? null : executors.get(route(path));
        }
        if (executor == null) {
            super.received(channel, message);
            return;
        }
        // Runs the same received handling that default dispatch would, only on the chosen pool.
        executor.execute(new ChannelEventRunnable(channel, handler, ChannelEventRunnable.ChannelState.RECEIVED, message));
    }

    private String route(String path) {
        // Two threads may both miss and compute at once; each computes the same name from the same
        // providers, so both writes agree.
        String name = routes.get(path);
        if (name == null) {
            name = "";
            // Scans every provider; if several share the path, the last match decides the name.
            for (ProviderModel model : ApplicationModel.allProviderModels()) {
                if (path.equals(model.getMetadata().getPath())) {
                    RunInExecutor runIn = AnnotationUtils.findAnnotation(model.getServiceInstance().getClass(), RunInExecutor.class);
                    name = runIn == null ? "" : runIn.value();
                }
            }
            // Caching "" as well means an unannotated path is scanned only once.
            routes.put(path, name);
        }
        return name;
    }
}
