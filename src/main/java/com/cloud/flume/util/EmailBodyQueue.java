package com.cloud.flume.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups mail log lines by message id. A sendmail start line, its trace lines, its success line
 * and each destination's local or remote lines become one body. That body is emitted when the
 * destination logs deliver success. Other lines pass through alone.
 */
public class EmailBodyQueue implements BodyQueue{
	
	private static final String SEND_MAIL_HEAD_RGX = "^.*? sendmail .*?\\[.*?([^/\\]]{32})\\] start.*?$"; // group(1) means the only vital mail id.
	private static final String SEND_MAIL_TRACE_RGX = "^.*? sendmail .*?\\[(\\w{32})\\]->\\[(\\w{32})\\].*?$"; // trace-dest id is group(2).
	private static final String SEND_MAIL_TAIL_RGX = "^.* sendmail .*?\\[.*?([^/\\]]{32})\\] deliver success.*?$"; // group(1) also means the only vital mail id.
	private static final String LO_RE_RGX = "^.*? (?:local|remote) .*?\\[(\\w{32})\\].*?$";// group(1) is either the beginning or the following id.
	private Pattern smHeadPattern = Pattern.compile(SEND_MAIL_HEAD_RGX);
	private Pattern smTracePattern = Pattern.compile(SEND_MAIL_TRACE_RGX);
	private Pattern smTailPattern = Pattern.compile(SEND_MAIL_TAIL_RGX);
	private Pattern lrPattern = Pattern.compile(LO_RE_RGX);
	private Map<String,StringBuilder> emailLogCache;
	private Map<String,List<String>> traceMap;// The first element is source, others are traces.
	private BlockingQueue<String> resultQ;
	
	public EmailBodyQueue(){
		emailLogCache = new HashMap<String, StringBuilder>();
		traceMap = new HashMap<String, List<String>>();
		resultQ = new ArrayBlockingQueue<String>(10000);
	}

	@Override
	public synchronized void put(String body) throws InterruptedException {
		// Patterns are tried in order and the first match wins. A sendmail line is therefore never
		// treated as a delivery line.
		Matcher matcher = smHeadPattern.matcher(body);
		if(matcher.find()) {
			// Parsing sendmail starting lines.
			String source = matcher.group(1);
			ArrayList<String> traceList = new ArrayList<String>();
			traceList.add(body);
			// A repeated start line for the same id replaces its earlier trace list.
			traceMap.put(source, traceList);
		}else{
			// Parsing sendmail tracing lines.
			matcher = smTracePattern.matcher(body);
			if (matcher.find()) {
				String source = matcher.group(1);
				String dest = matcher.group(2);
				List<String> traceList = traceMap.get(source);
				if(traceList!=null){
					traceList.add(dest);
				} else {
					// The exception reaches the caller, and the line is not queued.
					throw new IllegalStateException("Trace list not found, it should not happen. Relevant line: "+body);
				}
				
				/* 
				 * This place will append start log into cache.
				 * the start log can be ensured a sendmail because only traced sendmail will be appended in.
				 */
				StringBuilder sb = new StringBuilder();
				sb.append(traceList.get(0)).append(System.lineSeparator());
				sb.append(body).append(System.lineSeparator());
				
				// Each destination buffer begins with the start line, then the trace line. Any
				// existing buffer for that id is replaced.
				emailLogCache.put(dest, sb);
			} else {
				matcher = smTailPattern.matcher(body);
				// Parsing sendmail ending lines. Once this is found, ready for sending to the destination of trace;
				if (matcher.find()) {
					String source = matcher.group(1);
					List<String> traceList = traceMap.get(source);
					// A success line needs at least one recorded trace. Otherwise it throws, and
					// the trace list is kept.
					if (traceList!=null && traceList.size()>=2){
						for(int i=1;i<traceList.size();i++){
							String traceDest = traceList.get(i);
							StringBuilder sb = emailLogCache.get(traceDest);
							if(sb != null){
								sb.append(body).append(System.lineSeparator());
							}else{
								throw new IllegalStateException("Trace list not found, it should not happen. Relevant line: "+body);
							}
						}
					} else {
						throw new IllegalStateException("Trace list not found, it should not happen. Relevant line: "+body);
					}
					// Removing the trace in the map because it recorded the trace already.
					traceMap.remove(source);
				}else{
					// Parsing local or Remote Delivery Lines.
					matcher = lrPattern.matcher(body);
					if (matcher.find()) {
						String dest = matcher.group(1);
						StringBuilder sb = emailLogCache.get(dest);
						if(sb == null){// Deciding whether the beginning log matters whether this local|remote belongs to sendmail
							sb = new StringBuilder();
							emailLogCache.put(dest, sb);
						}
						
						sb.append(body).append(System.lineSeparator());
						// deliver success anywhere in the line completes the body. The body is
						// emitted with every line ending in a line separator, and its buffer is
						// dropped.
						if (body.contains("deliver success")) {
							resultQ.put(sb.toString());
							emailLogCache.remove(dest);
						}
					} else {
						// Parsing other lines. Just put it in the queue.
						resultQ.put(body);
					}
				}
			}
		}
	}

	@Override
	public String take() throws InterruptedException {
		return resultQ.take();
	}

}
