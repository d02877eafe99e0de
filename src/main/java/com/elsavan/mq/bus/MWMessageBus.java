/*
 * Wraps a FastCast multicast transport so that any object can be published and received on a
 * numbered bus. The constructor registers the transport, subscribes, then creates the publisher,
 * all under the transport name "bus" plus the bus number. Received objects are sent to whichever
 * listener is registered for their exact runtime class. Listeners can be added at any time after
 * construction, since the map is safe for concurrent use.
 */
package com.elsavan.mq.bus;

import java.util.concurrent.ConcurrentHashMap;

import org.nustaq.fastcast.api.FastCast;
import org.nustaq.fastcast.api.util.ObjectPublisher;
import org.nustaq.fastcast.api.util.ObjectSubscriber;
import org.nustaq.fastcast.config.PhysicalTransportConf;
import org.nustaq.fastcast.config.PublisherConf;
import org.nustaq.fastcast.config.SubscriberConf;
import org.nustaq.fastcast.util.FCLog;

public class MWMessageBus {

	private ObjectPublisher writer = null; 
	/**
	 * Keyed by exact class: a listener for a supertype does not receive subclass instances.
	 */
	private ConcurrentHashMap<Class<?>,IMWMessageBusListener> listeners = null;
	
	public MWMessageBus(int bus, String ip) {
		
		this.listeners = new ConcurrentHashMap<Class<?>,IMWMessageBusListener>();

		// Every bus uses the same port, so buses are told apart only by transport name and topic
		// id.
		configureFastCast(bus, ip, 45780);
		
		FastCast.getFastCast().onTransport("bus"+bus).subscribe(new SubscriberConf(bus).receiveBufferPackets(20), new ObjectSubscriber() {

			protected void objectReceived(String sender, long sequence, Object msg) {
				IMWMessageBusListener listener; 
				try {
					if(msg!=null && listeners.size()>0) {
						// getClass() lookup, so an int sent as 1 reaches only an Integer.class
						// listener.
						listener = listeners.get(msg.getClass());
						if(listener!=null)
							listener.received(msg);
					}
				} catch(Exception e) {
					// Listener exceptions are caught here so the receive callback keeps running.
					System.out.println("MQ : "+e.getMessage());
				}
			}
			@Override
			public boolean dropped() {
				return true;
			}

			
		});				

		writer = new ObjectPublisher(FastCast.getFastCast().onTransport("bus"+bus).publish(new PublisherConf(bus).numPacketHistory(50).pps(1000)));
		
		try {
			// Pauses 200 ms before the constructor returns; an interruption is ignored.
			Thread.sleep(200);
		} catch (Exception e1) {
		}
		
		
		
	}
	
	public void writeObject(Object o) {
		if(writer!=null)
			writer.sendObject(null,o, true);
		
	}
	
	public void addListener(IMWMessageBusListener listener, Class<?> clazz) {
		// A second listener for the same class replaces the first.
		this.listeners.put(clazz, listener);
	}

	private void configureFastCast(int bus, String ip, int port) {
		FCLog.get().setLogLevel(FCLog.SEVER);
		FastCast fc = FastCast.getFastCast();
		// The node id is set only once per JVM, so every bus created here shares "MQ1".
		if ( fc.getNodeId() == null )
			fc.setNodeId("MQ1");
		fc.addTransport(new PhysicalTransportConf("bus"+bus).interfaceAdr(ip).port(port).mulitcastAdr("229.9.9.9").setDgramsize(3000));
	}
	
}
