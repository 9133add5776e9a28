/*
 * A UDP source in which a listener thread receives datagrams into a bounded queue and a processor
 * thread turns each one into an event. Each event gets hostname and source headers, and its body
 * is the message cut at the first NUL byte, optionally with its leading fields removed. Events go
 * to a FlushCache, which sends them to the channel in batches. configure must run first because it
 * builds that cache, and start binds the socket before it starts any thread.
 */
package com.cloud.flume.source;

import com.cloud.flume.util.FlushCache;
import com.cloud.util.LoggerExceptionHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.source.AbstractSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UDP source that is capable of reading messages from syslog and sending
 * them to flume. The sender's address is put in a header called hostname.
 * The syslog message, optionally unwrapped, will be in the message body.
 * <p>
 * <b>configuration options</b>
 * <p>
 * port - the udp port to listen on
 */
public class SyslogUDPSource extends AbstractSource implements EventDrivenSource, Configurable {
    public static final String SYSLOG = "syslog";
    private int port;
    /**
     * The queue is capped at 1000. When it is full, the listener blocks in put and stops calling
     * receive until the processor takes a packet.
     */
    private final BlockingQueue<DatagramPacket> dataCacheQ = new LinkedBlockingQueue<DatagramPacket>(1000);
    private Logger logger = LoggerFactory.getLogger(SyslogUDPSource.class);
    private DatagramSocket socket;
	private boolean unwrap;
	private FlushCache fc;
    private Thread processor, listener;   
    
    @Override
    public synchronized void start() {
    	logger.info("Starting source " + getName() + "...");
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
        	logger.error("Failed to bind port "+port+", exception follows. ", e);
        	// Returning here leaves the source unstarted and socket null, and stop checks that to
        	// skip threads that were never made.
        	return;
        }
        // The cache's timer thread is started before the processor, so small batches are still
        // sent when the timeout expires.
        fc.start();
        processor = new Thread(new PacketProcessor(), "SyslogUDPSource - processor");
        processor.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
        listener = new Thread(new PacketListener(), "SyslogUDPSource - listener");
        listener.setUncaughtExceptionHandler(LoggerExceptionHandler.getInstance());
        processor.start();
        listener.start();
        super.start();
        logger.info("Source "+ getName() +" Started.");
    }
    
    @Override
    public synchronized void stop() {
    	logger.info("Stopping source " + getName() + "...");
        // Closing the socket first wakes a listener blocked in receive, which an interrupt alone
        // does not do. After a failed bind, start made none of them.
        if (socket != null) {
            socket.close();
            listener.interrupt();
            processor.interrupt();
            fc.stop();
        }
        super.stop();
        logger.info("Source " + getName() + " stopped.");
    }
    
    
    public class PacketProcessor implements Runnable {
        public void run() {
            while(!Thread.interrupted()) {
            	DatagramPacket packet;
				try {
					packet = dataCacheQ.take();
					if(packet!=null){
	            		Event e = extractEvent(packet);
						fc.cache(e);
	            	}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e){
                    logger.error("Unrecognizable packet. ", e ); 
				}
            }
        }

		private Event extractEvent(DatagramPacket packet) {
			Map<String,String> headers = new HashMap<String, String>();
			headers.put("hostname", packet.getAddress().getHostAddress());
			headers.put("source", SYSLOG);

			// Only the bytes actually received are copied. receive truncates any datagram longer
			// than the 1024-byte buffer.
			byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());

			return EventBuilder.withBody(unwrap? unwrap(data) : keepWrap(data), headers);
		}

		/**
		 * Skips four space-separated fields and keeps the rest. For "a b c d msg" the spaces are
		 * found at 1, 3, 5 and 7, so the result starts at 8 and is "msg". A single extra space
		 * after a separator is skipped. If fewer than four separators come before the end, the
		 * whole message is returned.
		 */
		private byte[] unwrap(byte[] data){
			int end = messageEnd(data);
			int fromIndex = -1;
			byte space = 0x20;
			for(int i = 0; i<4; i++){
				int next = fromIndex + 1;
				if(next < end && data[next] == space){
					next++;
				}
				fromIndex = searchByte(data, space, next);
				if(fromIndex < 0 || fromIndex >= end){
					return Arrays.copyOfRange(data, 0, end);
				}
			}
			fromIndex ++;

			return Arrays.copyOfRange(data, fromIndex, end);
		}

		private byte[] keepWrap(byte[] data){
			return Arrays.copyOfRange(data, 0, messageEnd(data));
		}

		/**
		 * The message ends at the first zero byte, or at the end of the array when there is none.
		 */
		private int messageEnd(byte[] data){
			byte delimiter = 0x0;
			int end = searchByte(data, delimiter, 0);
			return end < 0 ? data.length : end;
		}

		private int searchByte(byte[] data, byte b, int fromIndex){
			for (int pos = fromIndex; pos < data.length; pos++){
				if (data[pos] == b){
					return pos;
				}
			}
			return -1;
		}

    }
    

    public class PacketListener implements Runnable {
        public void run() {
        	final int buffSize = 1024;
            while(!Thread.interrupted()) {
            	// A new packet is made on every loop because the queued packet keeps its buffer.
            	// Reusing it would let the next receive overwrite data that has not been processed
            	// yet.
            	DatagramPacket packet = new DatagramPacket(new byte[buffSize], buffSize);
				try {
					// Once stop closes the socket, receive throws. That error is logged, and the
					// loop ends when it sees the interrupt.
					socket.receive(packet);
				} catch (IOException e) {
					logger.error("Failed to receive packet, exception follows. ", e);
					continue;
				}
            	try {
					dataCacheQ.put(packet);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
            }
        }
    }


	@Override
	public void configure(Context context){
		port = context.getInteger("port", 514);
		int batchSize = context.getInteger("batch-size", 500);
		long batchTimeout = context.getLong("batch-timeout", 1000L);
		// The cache is built here with the batch size (default 500) and timeout (default 1000).
		fc = new FlushCache(batchTimeout, batchSize, this);
		// With unwrap false, which is the default, the whole message up to the NUL byte is kept.
		unwrap = context.getBoolean("unwrap", false);
	}

}
