/*
 * Enables Vert.x metrics with a ValvadexMetricsFactory from the VertxOptions constructor, but only
 * until one constructor call completes that setup.
 */
package io.vertx.core;

import io.vertx.core.metrics.MetricsOptions;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.vertx3_9.ValvadexMetricsFactory;

@Weaving
public class VertxOptions {
	private MetricsOptions metricsOptions = new MetricsOptions();
	/**
	 * This static flag is unsynchronized and is set only after the options are replaced, so if
	 * setup throws first it stays false and the next instance retries.
	 */
	private static boolean isOpend = false;

	public VertxOptions() {
		try {
			if (!isOpend) {
				if(metricsOptions != null){
					metricsOptions = getMetricsOptions()
							.setEnabled(true)
							.setFactory(new ValvadexMetricsFactory());
				}else{
					metricsOptions = new MetricsOptions()
							.setEnabled(true)
							.setFactory(new ValvadexMetricsFactory());
				}
				isOpend = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public MetricsOptions getMetricsOptions() {
		return (MetricsOptions) OriginMethod.call();
	}


}
