/*
 * Assembles a Client from configuration. build() first lets an interceptor adjust the argument
 * config and request options, then passes both, with a response cache and an executor, to
 * ExecutorFactory. The cache and executor come from overridable factory methods that reuse a
 * preset instance or create a new one from config.
 */
package net.zalvilix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cache.ResponseCache;
import interceptor.Interceptor;
import interceptor.InterceptorConstants;
import internal.ArrayUtils;
import internal.ExecutorFactory;
import internal.NamedThreadFactory;
import request.RequestOptions;
import store.DefaultResponseCache;

public class ClientBuilder {

    private ArgumentUtil config;
    private RequestOptions options;
    private ResponseCache store;
    private ExecutorService executor;

    public ClientBuilder() {
        this.config = new ArgumentUtil();
        this.options = new RequestOptions();
    }

    public Client build() {
        // The interceptor is chosen by firstNonNull from the configured one and the default. When
        // no interceptors are configured, the default is applied directly.
        if (config.hasInterceptors()) {
            Interceptor interceptor = (Interceptor) ArrayUtils.firstNonNull(
                    config.getInterceptor(), InterceptorConstants.DEFAULT_INTERCEPTOR);
            interceptor.apply(config, options);
        } else {
            ((Interceptor) InterceptorConstants.DEFAULT_INTERCEPTOR).apply(config, options);
        }
        // The interceptor runs before the store and executor are created, so any change it makes
        // to config affects the pool sizes and cache.
        return new ExecutorFactory(config, options, createStore(), createExecutor());
    }

    /**
     * Called on every build(), so without a preset executor each built client gets its own thread
     * pool.
     */
    protected ExecutorService createExecutor() {
        if (executor != null) {
            return executor;
        }
        // With CallerRunsPolicy, once the pool is at its maximum size and the queue is full, a
        // submitted task runs on the submitting thread. A queue capacity of zero or less, or
        // invalid pool sizes, make these constructors throw IllegalArgumentException.
        return new ThreadPoolExecutor(config.getCorePoolSize(), config.getMaxPoolSize(),
                config.getKeepAliveTime(),
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(config.getQueueCapacity()),
                createThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    protected ResponseCache createStore() {
        if (store != null) {
            return store;
        }
        return new DefaultResponseCache(config);
    }

    protected ThreadFactory createThreadFactory() {
        return new NamedThreadFactory(config.getThreadNamePrefix());
    }

    /**
     * Replaces the request options despite the method's name; null is turned into a new default
     * RequestOptions.
     */
    public ClientBuilder withInterceptor(RequestOptions options) {
        this.options = (RequestOptions) ArrayUtils.firstNonNull(options, new RequestOptions());
        return this;
    }

}
