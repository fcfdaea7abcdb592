// Stand-in for the module's own API (com.cinterion), written from the callers in src/main/java.
package com.cinterion.io;

//Recibe los URC del modem
public interface ATCommandListener {

	void ATEvent(String Event);

	void RINGChanged(boolean SignalState);

	void DCDChanged(boolean SignalState);

	void DSRChanged(boolean SignalState);

	void CONNChanged(boolean SignalState);
}
