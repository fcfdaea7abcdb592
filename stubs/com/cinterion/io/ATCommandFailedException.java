// Stand-in for the module's own API (com.cinterion), written from the callers in src/main/java.
package com.cinterion.io;

public class ATCommandFailedException extends Exception {

	public ATCommandFailedException(String mensaje) {
		super(mensaje);
	}
}
