/*
 * Joins lines into bodies: a line that matches the regex anywhere starts a new body, and the lines
 * gathered before it are queued as one string.
 */
package com.cloud.flume.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexBodyQueue implements BodyQueue {
	
	private Pattern pattern;
	private StringBuilder sb;
	private BlockingQueue<String> resultQ;
	
	public RegexBodyQueue(String regex){
		pattern = Pattern.compile(regex);
		sb = new StringBuilder();
		resultQ = new ArrayBlockingQueue<String>(100);
	}

	@Override
	public void put(String body) throws InterruptedException {
		Matcher matcher = pattern.matcher(body);
		// The first match with an empty builder queues nothing. The last body waits in sb until a
		// later line matches.
		if(matcher.find() && sb.length()!=0){
			resultQ.put(sb.toString());
			sb = new StringBuilder();
		}
		// Lines are joined with no separator.
		sb.append(body);
	}

	@Override
	public String take() throws InterruptedException {
		return resultQ.take();
	}

}
