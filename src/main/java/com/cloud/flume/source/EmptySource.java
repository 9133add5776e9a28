/*
 * A Flume source that never sends events. On start it loads and initializes one of two runner
 * classes, chosen by the required category setting, so that their static setup runs inside the
 * agent's process.
 */
package com.cloud.flume.source;

import org.apache.flume.Context;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AbstractSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动服务类
 * 
 *
 */
public class EmptySource extends AbstractSource implements EventDrivenSource, Configurable{

	private Logger logger = LoggerFactory.getLogger(EmptySource.class);
	private String category ;
	private class TypeConstant{
		public static final String TYPE_AGENT = "agent";
		public static final String TYPE_COLLECTOR = "collector";
	}
	
	public EmptySource() {
	}
	
	@Override
	public void start(){
		logger.info("StartUpSource  starting !");
		try {
			// Only "agent" and "collector" load a class, and any other category loads nothing. A
			// failed lookup is logged and the source still starts.
			switch(category) {
			case TypeConstant.TYPE_AGENT:
				Class.forName("com.cloud.jmx.util.AgentRunner");
				break;
			case TypeConstant.TYPE_COLLECTOR:
				Class.forName("com.cloud.jmx.util.CollectorRunner");
				break;
			}
		} catch (Exception e) {
			logger.error("Exception: {}",e);
		}
	    super.start();
	}


	@Override
	public void stop(){
		logger.info("StartUpSource  stoping !");
		super.stop();
	}


	@Override
	public void configure(Context context) {
		final String KEY_TYPE = "category";
		Configurables.ensureRequiredNonNull(context, KEY_TYPE);
		// ensureRequiredNonNull throws when the key is absent, so category is set once configure
		// has run before start.
		this.category = context.getString(KEY_TYPE);
	}
}
