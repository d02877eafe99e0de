/*
 * A serializable position message with three coordinates and a timestamp, filled in place by its
 * setters.
 */
package com.elsavan.mq.tests;

import java.io.Serializable;

public class OptPos implements Serializable {

	public double x, y, z;
	public long tms;

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setTimestamp(long tms) {
		this.tms = tms;
	}
}
