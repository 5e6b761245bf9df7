package com.brameto.common.httpserver.netty;

import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * Pipeline of the HttpServer: the handler receives each request whole, as an HttpRequest, and
 * writes HttpResponse objects.
 */
public class HttpPipelineFactory implements ChannelPipelineFactory {

	/**
	 * A request whose body grows past 1 MiB makes the aggregator raise TooLongFrameException.
	 */
	private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

	private final ExecutionHandler executionHandler;

	private final ChannelUpstreamHandler handler;

	/**
	 * @param eventExecutor executor of the handler's events; null runs them on the IO threads
	 */
	public HttpPipelineFactory(Executor eventExecutor, ChannelUpstreamHandler handler) {
		// One ExecutionHandler, and so one executor, is shared by every pipeline this factory
		// builds.
		this.executionHandler = eventExecutor == null ? null : new ExecutionHandler(eventExecutor);
		this.handler = handler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		// Must follow the decoder: it joins the HttpChunks the decoder emits into one HttpRequest,
		// so the handler never sees chunks.
		pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		// Placed after the codecs, so HTTP parsing stays on the IO threads.
		if (executionHandler != null) {
			pipeline.addLast("executor", executionHandler);
		}
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
