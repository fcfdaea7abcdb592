// Stand-in for the module's own API (com.cinterion): the modem, written from the callers in
// src/main/java. It answers the AT commands that the MIDlet sends, and raises each line typed on
// standard input, followed by CR, as a URC to every listener, as the network would send it.
// Run settings: -Dmodem.imei, -Dmodem.iccid, -Dmodem.pin (a SIM PIN to ask for), -Dmodem.celda
// (the serving cell that AT^SMONI reports: arfcn,level,mcc,mnc,lac,cell and what follows).
package com.cinterion.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

public class ATCommand {

	private static final Vector listeners = new Vector();
	private static Thread entrada = null;
	private static boolean pinDado = false;
	private static String numeroSms = null;
	private static int mensajes = 0;

	/**
	 * csd is ignored here; the module's ATCommand uses it to allow data calls.
	 */
	public ATCommand(boolean csd) throws ATCommandFailedException {
		synchronized (listeners) {
			if (entrada == null) {
				entrada = new Thread() {
					public void run() {
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
							String linea;
							while ((linea = in.readLine()) != null) avisa(linea + '\r');
						} catch (Exception e) { }
					}
				};
				entrada.setDaemon(true);
				entrada.start();
			}
		}
	}

	public void addListener(ATCommandListener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(ATCommandListener listener) {
		listeners.removeElement(listener);
	}

	public void release() {
	}

	public void cancelCommand() {
	}

	/**
	 * The listener is called before send returns, on the caller's thread; the module answers it
	 * later, apart from the call.
	 */
	public void send(String cmd, ATCommandResponseListener listener) throws ATCommandFailedException {
		listener.ATResponse(send(cmd));
	}

	public String send(String cmd) throws ATCommandFailedException {
		String resp = responde(cmd.trim());
		System.out.println("#MODEM: " + cmd.trim() + " -> " + resp.trim());
		return resp;
	}

	private static synchronized String responde(String cmd) {
		String c = cmd.toUpperCase();
		String pin = System.getProperty("modem.pin");
		if (numeroSms != null) {
			System.out.println("#MODEM: SMS a " + numeroSms + ": " + cmd);
			numeroSms = null;
			return linea("+CMGS: " + (++mensajes));
		}
		if (c.equals("AT+GSN")) return linea(System.getProperty("modem.imei", "351234567890123"));
		if (c.equals("AT+CCID")) return linea("+CCID: " + System.getProperty("modem.iccid", "8934071234567890123"));
		if (c.equals("AT+CGREG?")) return linea("+CGREG: 2,1");
		if (c.equals("AT+CPIN?")) return linea((pin != null && !pinDado) ? "+CPIN: SIM PIN" : "+CPIN: READY");
		if (c.startsWith("AT+CPIN=") && pin != null) {
			if (!cmd.substring(8).equals('"' + pin + '"')) return "\r\n+CME ERROR: incorrect password\r\n";
			pinDado = true;
		}
		if (c.equals("AT^SMONI")) return linea("^SMONI: 2G," + System.getProperty("modem.celda", "62,-70,214,07,2B5C,8F1A,0"));
		if (c.startsWith("AT+CMGS=")) {
			if (cmd.length() <= 10) return "\r\n+CMS ERROR: invalid input value\r\n";
			numeroSms = cmd.substring(8);
			return "\r\n> ";
		}
		if (c.startsWith("AT^SISW=")) {
			String[] p = cmd.substring(8).split(",");
			return linea("^SISW: " + p[0] + "," + p[1] + ",0");
		}
		if (c.startsWith("AT^SISO=")) {
			final String urc = "^SISW: " + cmd.substring(8) + ", 1\r";
			new Thread() { public void run() { avisa(urc); } }.start();
		}
		if (c.equals("AT+CFUN=1,1")) {
			new Thread() {
				public void run() {
					try { Thread.sleep(500); } catch (InterruptedException e) { }
					System.out.println("#MODEM: REINICIO");
					System.exit(0);
				}
			}.start();
		}
		return "\r\nOK\r\n";
	}

	private static String linea(String texto) {
		return "\r\n" + texto + "\r\n\r\nOK\r\n";
	}

	private static void avisa(String urc) {
		Object[] todos = listeners.toArray();
		for (int i = 0; i < todos.length; i++) ((ATCommandListener) todos[i]).ATEvent(urc);
	}
}
