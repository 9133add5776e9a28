package com.cloud.flume.source;

import com.cloud.flume.util.BodyQueue;
import com.cloud.flume.util.EmailBodyQueue;
import com.cloud.flume.util.FlushCache;
import com.cloud.flume.util.RegexBodyQueue;
import com.cloud.flume.util.SimpleBodyQueue;
import com.cloud.flume.util.fileio.DirReader;
import com.cloud.flume.util.fileio.FlumeFileReader;
import com.cloud.flume.util.fileio.SingleFileReader;
import com.cloud.util.LoggerExceptionHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.AbstractSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Thread Modules: 
 * Transaction Process is rarely done in this class, just FlushCache.
 */
public class FileSource extends AbstractSource implements Configurable, EventDrivenSource{

	private static final String SIMPLE = "simple";
	private static final String REGEX = "regex";
	private static final String EMAIL = "eyou";
	private static final int PATH = 0;
	private static final int DIR = 1;
	private static final Logger LOGGER = LoggerFactory.getLogger(FileSource.class);
	// user specified arguments
	private String bodyRegex;
	private String path;
	private String dir;
	private String fileNameRgx;
	private Charset charset;
	// internal instances
	private FlumeFileReader ffr;
	private BodyQueue bb;
	private Thread pThread;
	private Thread cThread;
	private FlushCache fc;
	/**
	 * simple: Simplest: each line produces an event. 
	 * regex: Each line matches the given regex is treated as one only event.
	 *         All before is a previous event.
	 */
	private String combRule;
	private int readUnit;

	@Override
	public void configure(Context context) {
		int batchTimeout = context.getInteger("batch-timeout", 1000);
		combRule = context.getString("combine-rule", SIMPLE);
		path = context.getString("path", null);
		dir = context.getString("dir", null);
		// Exactly one of path and dir must be set; setting both or neither fails configuration.
		if(path==null&&dir==null||path!=null&&dir!=null){
			throw new IllegalArgumentException("The one and the only one of path and dir can be be assigned. ");
		}
		readUnit = path!=null? PATH : DIR;
		bodyRegex = context.getString("body-regex", null);
		fileNameRgx = context.getString("filename-regex", ".*");
		int batchSize = context.getInteger("batch-size", 500);
		// Files are always read with the JVM default charset; no setting changes it.
		charset = Charset.defaultCharset();
		fc = new FlushCache(batchTimeout, batchSize, this);
		try {
			// An unsupported combine-rule or a missing body-regex throws out of configure. An
			// IOException is logged and the source stopped first, then it throws too, so Flume
			// drops the source.
			initial();
		} catch (IOException e){
			LOGGER.error("Can not initial FileSource, exception follows.", e);
			stop();
			throw new IllegalStateException("Can not initial FileSource.", e);
		}
	}

	private void initial() throws IOException{
		switch(combRule){
		case SIMPLE:
			bb = new SimpleBodyQueue();
			break;
		case REGEX:
			if(bodyRegex!=null){
				bb = new RegexBodyQueue(bodyRegex);
			} else{
				throw new IllegalArgumentException("Body-regex has not been specified.");
			}
			break;
		case EMAIL:
			bb = new EmailBodyQueue();
			break;
		default:
			throw new IllegalArgumentException("This combining rule is not supported: "+combRule);
		}
		
		switch(readUnit){
		case PATH:
			ffr = new SingleFileReader(path,charset);
			break;
		case DIR:
			ffr = new DirReader(dir,fileNameRgx,charset);
			break;
		}
		
		pThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The producer reads one line per loop. A null line means nothing is readable yet,
				// so it sleeps 100 ms and retries. A read error ends this thread.
				while(!Thread.interrupted()){
					// read data from file;
					String line;
					try {
						line = ffr.readLine();
					} catch (IOException e1) {
						LOGGER.error("Reading Failed, exception follows.", e1);
						break;
					} 
					if (line==null){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Restores the interrupt flag cleared by the exception, so the loop
							// condition sees it and exits.
							Thread.currentThread().interrupt();
						}
						continue;
					}
					try {
						// Blocks while the body queue is full, which pauses reading.
						bb.put(line);
						ffr.save();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (IOException e) {
						LOGGER.error("Saving the read position failed, exception follows.", e);
					}
				}
			}
		},"FileSource - produce");
		pThread.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());

		cThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Every event from this source carries the configured path or dir as its source
				// header.
				String source;
				if(path!=null){
					source = path;
				}else{
					source = dir;
				}
				String body;
				while(!Thread.interrupted()){
					try {
						// take blocks until a complete body is ready.
						if((body = bb.take())!=null){
							Map<String,String> headers = new HashMap<String,String>();
							headers.put("source", source);
							Event event = EventBuilder.withBody(body, charset, headers);
							fc.cache(event);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		},"FileSource - consume");
		cThread.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
	}

	@Override
	public void start(){
		// Starts downstream first: the flusher, then the consumer, then the producer that feeds
		// them.
		fc.start();
		cThread.start();
		pThread.start();
		super.start();
		LOGGER.info("FileSource "+ getName() +" Started.");
	}

	@Override
	public synchronized void stop(){
		// Threads are only interrupted. fc.stop lets its thread flush the events already cached,
		// but bodies still in the body queue are not delivered. When initial failed to open the
		// reader, none of them were made.
		if (cThread != null) {
			cThread.interrupt();
			pThread.interrupt();
			fc.stop();
			try {
				ffr.close();
			} catch (IOException e1) {
				LOGGER.error("Failed to close file reader.");
			}
		}
		super.stop();
		LOGGER.info("FileSource "+ getName() +" Stopped.");
	}

}
