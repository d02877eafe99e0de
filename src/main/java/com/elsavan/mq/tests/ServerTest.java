/*
 * Server side: it answers Integer 1 on bus 1 with an OptPos and broadcasts its clock on bus 2 once
 * a second.
 */
package com.elsavan.mq.tests;

import com.elsavan.mq.bus.IMWMessageBusListener;
import com.elsavan.mq.bus.MWMessageBus;

public class ServerTest {


	/**
	 * Reply counter, incremented only inside the bus 1 listener.
	 */
	static int count = 0;

	public static void main(String[] args) {

		MWMessageBus bus1 = new MWMessageBus(1,"127.0.0.1");
		MWMessageBus bus2 = new MWMessageBus(2,"127.0.0.1");

		bus1.addListener(new IMWMessageBusListener() {

			@Override
			public void received(Object message) {
				Integer i = (Integer) message;
				// Only request value 1 gets a reply; other values are ignored.
				switch(i) {
				case 1:
					OptPos pos = new OptPos();
					pos.set(0, 0, ++count);
					pos.setTimestamp(System.currentTimeMillis());
					bus1.writeObject(pos);
					break;
				}
			}

		},Integer.class);

		while(true) {
			// Boxed as Long, matching the client's Long.class listener.
			bus2.writeObject(System.currentTimeMillis());
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
