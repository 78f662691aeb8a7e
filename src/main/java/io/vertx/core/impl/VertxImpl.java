/*
 * Turns on agent metrics for the first Vert.x instance built in the JVM, guarded by a static flag.
 * initialiseMetrics hands back whatever the original method body returns.
 */
package io.vertx.core.impl;

import io.vertx.core.VertxOptions;
import io.vertx.core.net.impl.transport.Transport;
import io.vertx.core.spi.metrics.VertxMetrics;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.vertx3_9.ValvadexMetricsFactory;

/**
 * Forces the Valvadex metrics factory into the options so the first Vert.x instance reports metrics
 * through the agent.
 */
@Weaving
public class VertxImpl {

	private VertxMetrics metrics;
	
	private static boolean isOpend = false;

	private VertxImpl(VertxOptions options, Transport transport)  {
		try {
			if(!isOpend) {
				options.getMetricsOptions().setEnabled(true).setFactory(new ValvadexMetricsFactory());
				metrics = initialiseMetrics(options);
				// Set only after setup succeeds, so if setup throws, the next instance built tries
				// again.
				isOpend = true;
			}
		}catch(Throwable t){
			// Errors are reported but not rethrown, so the instance is still built, without agent
			// metrics.
			t.printStackTrace();
			Logger.println("vertx-3.9.0", t.getMessage());
		}
	}

	private VertxMetrics initialiseMetrics(VertxOptions options) {
		return (VertxMetrics) OriginMethod.call();
	}
}
