// Stand-in for the module's own API (com.cinterion), written from the callers in src/main/java.
package com.cinterion.io;

//Recibe la respuesta de un comando enviado con ATCommand.send(cmd, listener)
public interface ATCommandResponseListener {

	void ATResponse(String Respuesta);
}
