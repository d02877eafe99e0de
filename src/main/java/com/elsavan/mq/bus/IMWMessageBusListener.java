/*
 * Callback that receives objects the bus delivers for one registered message class.
 */
package com.elsavan.mq.bus;

public interface IMWMessageBusListener {
	
	public void received(Object message);

}
