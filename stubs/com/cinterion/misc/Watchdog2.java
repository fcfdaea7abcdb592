// Stand-in for the module's own API (com.cinterion): a plain watchdog that resets nothing.
package com.cinterion.misc;

public class Watchdog2 {

	public void start(int segundos) {
	}

	public void kick() {
	}
}
