/*
 * Client side of a round trip: it polls the server with Integer requests on bus 1 and prints the
 * replies and the bus 2 timestamps.
 */
package com.elsavan.mq.tests;

import com.elsavan.mq.bus.IMWMessageBusListener;
import com.elsavan.mq.bus.MWMessageBus;

public class ClientTest  {

	public static void main(String[] args) {
		
		MWMessageBus bus1 = new MWMessageBus(1,"127.0.0.1");
		bus1.addListener(new IMWMessageBusListener() {

			@Override
			public void received(Object message) {
				// The cast holds because this listener is keyed on OptPos.class.
				OptPos pos = (OptPos) message;
				System.out.println(pos.tms);
			}
			
		},OptPos.class);
		
		MWMessageBus bus2 = new MWMessageBus(2,"127.0.0.1");
		bus2.addListener(new IMWMessageBusListener() {
			@Override
			public void received(Object message) {
				System.out.println(message);
			}

		},Long.class);
		
		
		try {
			while(true) {
				// Autoboxed to Integer 1, the value that the server's bus 1 listener answers.
				bus1.writeObject(1);
				Thread.sleep(5);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
