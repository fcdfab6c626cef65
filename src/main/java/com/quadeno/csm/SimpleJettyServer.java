/*
 * Builds an embedded Jetty server from one configuration section: a bounded thread pool, a single
 * connector with header and buffer limits, and a root handler that counts each request in reqRate
 * before it passes the request to the caller's handler. The constructor only configures the
 * server; start() launches it, join() blocks while it runs, and stop() shuts it down. A shutdown
 * hook registered in the constructor stops the server at JVM exit if it is still marked started.
 */
package com.quadeno.csm;

import com.quadeno.csm.configuration.ConfigException;
import com.quadeno.csm.configuration.Configuration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkTrafficServerConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class SimpleJettyServer
{
	public static final int DEFAULT_PORT = 80;
	public static final int DEFAULT_MAX_THREAD = 25;
	public static final int DEFAULT_MIN_THREAD = 5;
	/**
	 * Pool thread idle timeout in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
	 */
	public static final int DEFAULT_MAX_IDLE = 5 * 60 * 1000;
	/**
	 * In bytes; used as both the request and the response header limit.
	 */
	public static final int DEFAULT_HEADER_SIZE = 10240;
	public static final int DEFAULT_BUFFER_SIZE = 10240;
	public static final int DEFAULT_ACCEPTORS = 8;
	
	private static final Logger logger = Logger.
								getLogger(SimpleJettyServer.class);
	private final String name;
	private final int port;
	private final int maxThread;
	private final int minThread;
	private final int maxIdle;
	private final int headerSize;
	private final int bufferSize;
	private final int acceptors;
	private final String host;
	private final AbstractHandler handler;
	private boolean started;
	private final Server server;
	private final HitRate reqRate;
	
	public SimpleJettyServer(Configuration conf, String section, 
			AbstractHandler handler) throws ConfigException
	{
		this.name = conf.getConfig(section, "name");
		this.port = conf.getInt(section, "port", DEFAULT_PORT);
		this.maxThread = conf.getInt(section, "maxThread", DEFAULT_MAX_THREAD);
		this.minThread = conf.getInt(section, "minThread", DEFAULT_MIN_THREAD);
		this.maxIdle = conf.getInt(section, "maxIdle", DEFAULT_MAX_IDLE);
		this.headerSize = conf.getInt(section, "headerSize", 
				DEFAULT_HEADER_SIZE);
		this.bufferSize = conf.getInt(section, "bufferSize", 
				DEFAULT_BUFFER_SIZE);
		this.acceptors = conf.getInt(section, "acceptors", DEFAULT_ACCEPTORS);
		this.host = conf.getConfig(section, "host");
		this.handler = handler;
		this.started = false;
		this.reqRate = new HitRate();
		// Jetty's argument order here is max threads, min threads, then idle timeout.
		QueuedThreadPool tPool = new QueuedThreadPool(maxThread, minThread,
				maxIdle);
		
		this.server = new Server(tPool);
		
		NetworkTrafficServerConnector connector = 
				new NetworkTrafficServerConnector(server);
		// With no host configured, the connector's host is left unset.
		if (this.host != null)
		{
			connector.setHost(this.host);
		}
		connector.setPort(port);
		HttpConfiguration httpConf = connector.getConnectionFactory(
				HttpConnectionFactory.class).getHttpConfiguration();
		httpConf.setRequestHeaderSize(headerSize);
		httpConf.setResponseHeaderSize(headerSize);
		httpConf.setOutputBufferSize(bufferSize);
		connector.setAcceptQueueSize(acceptors);
		// A missing stopTimeout defaults to 60000 ms, which is how long Jetty may wait for the
		// connector during stop().
		connector.setStopTimeout(conf.getLong(section, "stopTimeout", 60000L));
		server.setConnectors(new Connector[] {connector});
		
		server.setHandler(new RootHandler());
		
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
			@Override
			public void run()
			{
				// Skipped when stop() has already run or start() never succeeded, because started
				// is true only between the two.
				if (started)
				{
					try
					{
						stop();
					}
					catch (Exception ex)
					{
						logger.warn("Error while stopping Jetty server.", ex);
					}
				}
			}
		}));
	}
	
	public boolean isStarted()
	{
		return started;
	}
	
	public void start() throws Exception
	{
		// A second start() does nothing. If server.start() throws, started stays false.
		if (started)
		{
			return;
		}
		server.start();
		started = true;
	}
	
	public void stop() throws Exception
	{
		server.stop();
		started = false;
	}
	
	public void join() throws InterruptedException
	{
		// Returns at once when the server is not started, rather than waiting on a server that is
		// not running.
		if (started)
		{
			server.join();
		}
	}
	
	private class RootHandler extends AbstractHandler
	{
		@Override
		public void handle(String path, Request req, 
				HttpServletRequest sReq, HttpServletResponse res) 
						throws IOException, ServletException
		{
			reqRate.hit();
			handler.handle(path, req, sReq, res);
			// Marked handled after the delegate returns, so Jetty ends the request here; if the
			// delegate throws, this line is skipped.
			req.setHandled(true);
		}
	}
}
