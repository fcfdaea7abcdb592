/*
 * Runs on a cellular module as a MIDlet. It reads NMEA sentences from a GPS serial port, turns
 * each valid RMC fix into a comma-separated position frame and sends it to a TCP server. While the
 * link is down, it appends the frame to a flash file instead, and replays that file after the next
 * login. A second serial port serves as a command shell: lines starting with AT# are handled
 * locally by ProcesaAT_Propio, and other AT lines go to the modem; commands that arrive over TCP
 * take the same path. startApp runs one polling loop. The one-second MainTimer and the AT event
 * listener raise shared flags and counters such as flag_envia_tcp, flag_status,
 * flag_comprueba_conexion and flag_HeartBeat, which the loop acts on and clears. A Conector thread
 * opens the socket in the background, and connection progress is kept in toyconectao.
 */
package Tracking;

import com.cinterion.io.ATCommand;
import com.cinterion.io.ATCommandFailedException;
import com.cinterion.io.ATCommandListener;
import com.cinterion.io.ATCommandResponseListener;
import com.cinterion.io.I2cBusConnection;
import com.cinterion.misc.Watchdog2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Tracking_2 extends MIDlet{

	/**
	 * Sent in the login frame and shown by AT#VER and AT#CONFIG.
	 */
	private final String VERSION="0420";

	/**
	 * Prefix of every position frame: it is followed by Vehiculo, Maquina and the UltGps fields.
	 * It is also put in front of each record replayed from a log file.
	 */
	private final String GPS_POS="&XP5PLUS,";

	/**
	 * Login frame prefix, followed by IMEI, VERSION, Vehiculo, SIM_ID, TipoModem and SerieModem.
	 */
	private final String GPS_LOGIN="#LOGIN:";
	/**
	 * Terminator appended to every frame sent to the server, so frames in one batch can be told
	 * apart.
	 */
	private final String GPS_END="\r\n";

	/**
	 * A TCP message starting with this prefix carries an integer after '='. TrataTcp stores it in
	 * VServer and resets the heartbeat state to 0.
	 */
	private final String SERVER_ACK="#BTKSERVER=";

	private final String FILE_PATH="file:///A:/";
	/**
	 * Position log written by saveLocation while offline. IntercambiarArchivo rotates it to
	 * FILE_POS2 once it reaches maxfileSize.
	 */
	private final String FILE_POS="posnt.txt";
	/**
	 * Rotated copy of the position log. It holds older records, so it is always replayed before
	 * FILE_POS.
	 */
	private final String FILE_POS2="posnt.bak";
	/**
	 * Semicolon-separated main configuration read by leeParams and written by GrabaParams. When it
	 * is absent, the JAD properties are used instead.
	 */
	private final String FILE_CONFIG="file:///A:/config.cfg";
	/**
	 * Secondary services and FTP settings, in the layout read by leeParams2 and written by
	 * GrabaParams2.
	 */
	private final String FILE_CONFIG2="file:///A:/config2.cfg";
	/**
	 * Modem type and series written by AT#SERIE, in the form "type;series;".
	 */
	private final String FILE_SERIAL="file:///A:/serial.cfg";
	/**
	 * Vehicle, company and fuel capacity. It is read after config.cfg, so its vehicle value wins.
	 */
	private final String FILE_BUS="file:///A:/bus.cfg";

	/**
	 * Placeholder position used when UltGps is null. It has the same ten fields as TrataNMEA
	 * builds: date, time, latitude, hemisphere, longitude, hemisphere, altitude, speed, heading
	 * and status, with status '0'.
	 */
	private final String NO_GPS="1980/01/01,00:00:00,90.0000000,N,000.0000000,W,500,000.00,000.00,0";

	/**
	 * Base send period in seconds, since MainTimer ticks once a second. The main loop scales it
	 * into TiempoEnvioTCP: times 1 while moving, times 6 while stopped, times 10 without a valid
	 * fix.
	 */
	private long smInterval = 30;

	/**
	 * Number of timer ticks between periodic position sends. A value of 0 stops MainTimer from
	 * ever raising flag_envia_tcp.
	 */
	private long TiempoEnvioTCP = 30;

	private int contaestados=0;
	/**
	 * Main connection state shared by every thread. It is 4 once Conector has opened the socket
	 * streams, 2 when registered without a socket, 0 when not registered, and 6 for some service
	 * error codes. EnviaTcp sends only in state 4.
	 */
	private int toyconectao=0;

	private int internet_st=0;
	/**
	 * Signal value taken from the +CIEV rssi event and reported in the status line. It is 99 when
	 * not yet known or when parsing fails.
	 */
	private int Cobertura=99;
	

	/**
	 * When above 0, frames carry cell data from GetLBS and the heartbeat cycle runs. It is set
	 * from the 'B' flag in config.cfg, from AT#SERVVER or from a SERVER_ACK message.
	 */
	private int VServer=0;
	/**
	 * Heartbeat state. 0 arms a 180-tick wait and 1 waits for it to end. 2 makes the next periodic
	 * frame carry ",V" and moves to 3, which arms a 30-tick wait. 4 waits for that to end, and 5
	 * forces a connection check. SERVER_ACK and each login return it to 0.
	 */
	private int flag_HeartBeat=0;

	/**
	 * The timer and the listeners raise these request flags; the main loop performs the work and
	 * clears them.
	 */
	private boolean flag_envia_tcp=false;
	private boolean flag_actgps=false;
	private boolean flag_ingresaPIN=true;
	private boolean flag_sim_listo=false;
	private boolean flag_comprueba_conexion=false;
	private boolean flag_proc_conexion=false;
	private boolean flag_status=false;

	private boolean FTP_on=false;
	
	/**
	 * True while a Conector thread is running or has connected, so only one connection attempt is
	 * in flight. It is cleared on connect failure, on losing registration and on a failed TCP
	 * write.
	 */
	private boolean conexion_lanzada=false;
	
	private String simPin=null;
	private String ServerAddress = null;
	private String ServerPort = null;
	private String ApnName=null;
	private String ApnUsr=null;
	private String ApnPwd=null;

	private String Vehiculo="0000";
	private String Maquina="0000";

	private String TipoModem="0";
	private String SerieModem="0";
	private String FuelCap="0";
	private String Empresa="0";
	

	/**
	 * Shell line collected across Shell calls until a line feed arrives; characters below 32 are
	 * dropped.
	 */
	private String combufcmd="";

	/**
	 * IMEI and SIM card id read once in startApp. Both go into the login frame.
	 */
	private String IMEI="";
	private String SIM_ID="";

	/**
	 * Service flags set by leeParams2 when the matching address and port (or FTP server) are
	 * configured.
	 */
	private boolean Servicio2   =false;
	private boolean Servicio3   =false;
	private boolean Servicio4   =false;
	private boolean Registrado   =false;

	/**
	 * State of the extra modem services 2, 3 and 4; a value of 4 means the write-ready event for
	 * that service was seen.
	 */
	public int contaestados2=0;
	public int toyconectao2  =0;

	public int contaestados3=0;
	public int toyconectao3  =0;

	public int contaestados4=0;
	public int toyconectao4  =0;


	private String ServerAddress2="";
	private String ServerPort2  ="";

	private String ServerAddress3  ="";
	private String ServerPort3="";

	private String FtpServer  ="";
	private String FtpPort  ="21";
	private String FtpType  ="a";
	private String FtpFile  ="";
	private String FtpUsr  ="";
	private String FtpPwd  ="";

	/**
	 * Caller number taken from the most recent incoming-call event. AT#CALLBACK dials it back.
	 */
	private String LlamadaNumero  ="";

	/**
	 * Latest formatted fix. Every valid RMC sentence overwrites it, and it becomes null if
	 * building it throws.
	 */
	private String UltGps = NO_GPS;
	/**
	 * Frames collected while connected. It is sent once it exceeds 800 characters, or together
	 * with the next periodic frame.
	 */
	private String BufferGps = "";
	/**
	 * NMEA sentence under construction. It survives between loop passes, so a sentence may arrive
	 * in pieces.
	 */
	private String BufGps = "";
	/**
	 * Five-digit altitude from the last GGA sentence, copied into the next RMC-based fix.
	 */
	private String Altitud = "";
	private boolean VerNMEA = false;

	/**
	 * Log size in bytes at which FILE_POS is rotated. The JAD property file_size_max can replace
	 * it.
	 */
	private long maxfileSize = 20000;

	/**
	 * Status character of the current fix: '3' for a valid fix below 200 km/h, '1' for a valid fix
	 * at or above that speed, '0' otherwise.
	 */
	private char estado_gps=0;

	/**
	 * Speed and heading, together with their previous values, used to detect starts, stops and
	 * turns.
	 */
	private int kmh=0;
	private int kmhant=0;
	private int rumbo=0;
	private int rumboant=0;

	/**
	 * 1 while a call is up or ringing, based on ^SLCC, +CIEV call and RING events. It is reported
	 * in the status line.
	 */
	private int flag_llamada=0;

	/**
	 * Countdown in timer ticks that blocks a new dial command. sendATLlamada sets it to 4 on each
	 * accepted dial.
	 */
	private int TiempoDiscado=0;

	private int timeout_socket =0;

	/**
	 * COM0 is the command shell, read and written through comIn and comOut. COM1 is the GPS input,
	 * read through gpsIn.
	 */
	private CommConnection RS232=null;
	private CommConnection RS232_2=null;

	private OutputStream comOut = null;
	private InputStream comIn = null;

	private InputStream gpsIn = null;

	/**
	 * Three separate AT channels. ATCmd carries synchronous commands and the unsolicited events,
	 * ATLlamada carries call commands, and ATCmdAuxiliar carries forwarded commands and the PIN
	 * query.
	 */
	private ATCommand ATCmd;
	private ATCommand ATLlamada;
	private ATCommand ATCmdAuxiliar;

	private Timer xTimer = null;
	private MainTimer mainTimer = null;
	private ATListenerA URClistener = null;
	private PasivRespListener PasivAT = null;
	private SIMRespListener IngresaPIN = null;
	private SerialRespListener SerialAT = null;
	private InternetRespListener InternetAT = null;
	private Watchdog2 Watchdog;

	/**
	 * Set by destroyApp and Apagar to end the startApp loop after its current pass.
	 */
	private boolean  Cerrar=false;

	/**
	 * Socket and its streams, published by the Conector thread once the socket opens. The main
	 * loop and the listener threads both use them.
	 */
	private OutputStream tcpOut = null;
	private InputStream tcpIn = null;;

	private SocketConnection sc=null;

	/**
	 * I2C streams opened in startApp and handed to the accelerometer object.
	 */
	private I2cBusConnection i2c = null;
	private InputStream  inStream =null;
	private OutputStream outStream=null;
	Acelerometro Acel;


	//Abre el socket TCP en un hilo aparte
	public static class Conector extends Thread {
		/**
		 * Complete socket URL, including the bearer profile, built by the main loop.
		 */
		String param;
		SocketConnection scl;
		final Tracking_2 owner;

		/**
		 * The owner reference gives the thread access to the MIDlet's connection fields.
		 */
		Conector(Tracking_2 owner, String params) {
			this.owner = owner;
			param = params;
		}

		/**
		 * The blocking open runs on this thread, so the main loop keeps polling and kicking the
		 * watchdog meanwhile. On success it publishes the socket and streams and sets state 4. It
		 * raises flag_proc_conexion only when the state was not already 4, so a login goes out
		 * once per new connection.
		 */
		public void run() {
			System.out.println("Conector running");
			// State captured before the open, because other threads may change toyconectao while
			// this thread waits.
			int u = owner.toyconectao;
			try {
				scl = (SocketConnection) Connector.open(param);
				if (scl != null) {
					owner.sc = scl;
					owner.tcpIn = owner.sc.openInputStream();
					owner.tcpOut = owner.sc.openOutputStream();
					System.out.println("#I: OS="+owner.tcpOut);
					owner.toyconectao = 4;
					if (u != 4) {
						owner.flag_proc_conexion = true;
					}
				}
			} catch (IOException e) {
				System.out.println("#ERROR: Conector Interrupted");
				// On failure the state drops to 2 and the launch guard is cleared, so the next
				// connection check starts a new thread.
				owner.toyconectao = 2;
				owner.conexion_lanzada = false;
			}
			System.out.println("#I: Conector Finalizando: SC="+owner.sc);
		}
	}


	/**
	 * Scheduled every 1000 ms in startApp, so each counter here counts seconds. It only raises
	 * flags and moves counters; all real work happens in the main loop.
	 */
	private class MainTimer extends TimerTask {
		/**
		 * Each counter advances only while its flag is clear, so every interval restarts after the
		 * main loop has handled the previous request.
		 */
		private int cont_envia_tcp = 0;   
		private int cont_comprueba_conexion = 0;

		private int cont_status = 0;
		private int cont_heartbeat = 0;


		private MainTimer(){
			cont_envia_tcp = 0;
			cont_comprueba_conexion  = 0;
			cont_status= 0;
			cont_heartbeat = 0;
		}
    	



	    public void run() {

		    try {

		    	//Comprueba conexion
		    	if (flag_comprueba_conexion==false){
		    		// The check is requested on the eighth tick after the flag was last cleared:
		    		// the counter reaches 8, passes the "> 7" test and resets.
		    		cont_comprueba_conexion++;
		    		if (cont_comprueba_conexion>7){
		    			cont_comprueba_conexion=0;
		    			flag_comprueba_conexion=true;
		    		}
		    	}

		    	//comprueba Tiempo ENVIO TCP!
		    	if (flag_envia_tcp==false && TiempoEnvioTCP>0){
		    		// With TiempoEnvioTCP at 30, the send flag rises on the 30th tick after the
		    		// loop cleared it.
		    		cont_envia_tcp++;
		    		if (cont_envia_tcp>=TiempoEnvioTCP){
		    			cont_envia_tcp=0;
		    			flag_envia_tcp=true;
		    		}
		    	}

		    	//ENVIO DE STATUS
		    	if (flag_status==false){
		    		// A status line is requested every fourth tick.
		    		cont_status++;
		    		if (cont_status>3){
		    			cont_status=0;
		    			flag_status=true;
		    		}
		    	}

		    	// Counts the dial guard down to zero so a later ATD is allowed again.
		    	if (TiempoDiscado>0) TiempoDiscado --;

		    	//HEARTBEAT
		    	if (VServer>0){
			    	//Decrease counter to zero
			    	if (cont_heartbeat>0) cont_heartbeat--;

			    	// The countdown is decremented before the switch. After case 0 loads 180,
			    	// state 1 therefore reaches 0 after 180 more ticks and moves to 2. State 2 is
			    	// left alone here; the main loop moves it to 3 when it sends ",V".
			    	switch (flag_HeartBeat){
			    		case 0:
			    			cont_heartbeat=180;   			//3 minutos
				    		flag_HeartBeat=1;
				    		break;
			    		case 1:
			    			if (cont_heartbeat==0){
			    				flag_HeartBeat=2;
			       			};
			    			break;
			    		case 3:
			    			cont_heartbeat=30; 
			    			flag_HeartBeat=4;
			    			break;
			    		case 4:
			    			if (cont_heartbeat==0){
			    				flag_HeartBeat=5;
			    			};
			    			break;			    			
			    	}
		    	}
	    	  }
	    	  catch (Exception Sub) {    }
	    };
	}





	/**
	 * Receives unsolicited events from ATCmd, updates shared state from them and echoes each event
	 * to the shell port.
	 */
	class ATListenerA implements ATCommandListener {

	
		/**
		 * Only the first pattern found in the event is handled. After any branch, the event text,
		 * possibly extended with a caller-id line, is written to the serial port.
		 */
		public void ATEvent(String Event) {
			int index;

			try {

				// Data can be read on service 0. The socket is polled at once, and a status line
				// is requested if the link is not in state 4.
				if ((index= Event.indexOf("^SISR: 0, 1"))>=0){
					TrataTcp();
					if (toyconectao!=4){
						flag_status=true;
					}
				}
				else if ((index= Event.indexOf("^SISW: 0, 1"))>=0){
					if (toyconectao!=4){
						flag_status=true;
					}
				}
				else if ((index= Event.indexOf("^SISW: 2, 1"))>=0){
					// Write-ready events for services 2, 3 and 4 mark them usable. AT#W2 and
					// AT#WFTP depend on these states.
					toyconectao2=4;
				}
				else if ((index= Event.indexOf("^SISW: 3, 1"))>=0){
					toyconectao3=4;
				}
				else if ((index= Event.indexOf("^SISW: 4, 1"))>=0){
					toyconectao4=4;
				}
				else if ((index= Event.indexOf("^SIS: 0, 0,"))>=0){
					int i;

					try{
						// Reads the number between the pattern and the next comma. For "^SIS: 0,
						// 0, 48, …" the value 48 gives state 6, while 13 or any other value from 1
						// to 2000 gives 0. A value of 0, a value outside that range or text that
						// cannot be parsed leaves the state as it is.
						i= Integer.parseInt(Event.substring(index+11,Event.indexOf(',',index+11)).trim());
					}
					catch (Exception E){
						i=0;
					}

					if ((i>0) && (i<=2000) ){

						switch (i){
						case 13:
							toyconectao=0;
							break;

							case 21:
							case 47:
							case 48:
							toyconectao=6;
							break;
						default:
								toyconectao=0;
								break;
							}

						flag_status=true;

					}

				}
				else if ((index= Event.indexOf("+CIEV: rssi,"))>=0){
					try{
						// Takes the number up to the carriage return. Values below 6 are
						// multiplied by 6, so 4 becomes 24. A parse failure gives 99. A status
						// line always follows.
						Cobertura=  Integer.parseInt(Event.substring(index+12,Event.indexOf((char)13,index+12)));
						if (Cobertura<6){
							Cobertura=Cobertura*6;
						}
					}
					catch (Exception E){
						Cobertura=99;				//Si falla, parametro a 99
					}

					flag_status=true;

				}

				else if ((index= Event.indexOf("+PBREADY"))>=0){
					System.out.println("#I: PBREADY");
					// Re-enables registration events once this event arrives, so +CGREG updates
					// keep flowing.
					sendAT("AT+CGREG=2");

				}
				else if ((index= Event.indexOf("+CGREG: "))>=0){
					try{

						System.out.println("#I: "+Event);

						// In the unsolicited form "+CGREG: <stat>…" the status digit sits right
						// after the prefix. Statuses 1 and 5 count as registered and set state 2,
						// even if a socket was open; any other status sets 0.
						int aux = Integer.parseInt(Event.substring(index+8,index+9));

						if((aux == 1) || (aux == 5)){
							Registrado = true;
							System.out.println("#I: REGISTRADO EN LA RED 1");
							toyconectao=2;
						} else {
							Registrado = false;
							toyconectao=0;
						}

					}
					catch (Exception E){
						System.out.println("#ERROR: CGREG");
					}

				}
				else if ((index= Event.indexOf("^SLCC:"))>=0){
					try{
						// An incoming call is recognised by "1,4," at offsets 9 to 12 after
						// "^SLCC:". The text between the first pair of quotes becomes
						// LlamadaNumero and is appended as a "#CALLID:" line; without quotes
						// "#CALLID: ?" is appended.
						if (Event.substring(index+9, index+13).compareTo("1,4,")==0){
							flag_llamada=1;
							index = Event.indexOf('"');
							if (index>0){
								LlamadaNumero = Event.substring(index+1,Event.indexOf('"',index+1));
								Event=Event+(char)13;
								Event=Event+"#CALLID: "+LlamadaNumero+(char)13;
							}
							else{
								Event=Event+(char)13;
								Event=Event+"#CALLID: ?"+(char)13;
							}
						}
					}
					catch (Exception E){
					}
				}
				else if ( (index= Event.indexOf("+CIEV: call,"))>=0){
					try{
						// The character after "+CIEV: call," sets the call flag: '1' means 1,
						// anything else means 0.
						if (Event.charAt(index+12)=='1'){
							flag_llamada=1;
						}
						else{
							flag_llamada=0;
						}
					}
					catch (Exception E){
					}
				}else if ( (index= Event.indexOf("RING"))>=0){

					flag_llamada=1;
				}

				EnviarSerie(Event);

			}
			catch (Exception E){
				System.out.println("#ERROR: URC");
			}

		}


		public void RINGChanged(boolean SignalState) {

		}

		public void DCDChanged(boolean SignalState) {

		}

		public void DSRChanged(boolean SignalState) {

		}

		public void CONNChanged(boolean SignalState) {

		}
	}

	/**
	 * Handles the asynchronous replies to AT+CPIN? sent on the auxiliary channel.
	 */
	class SIMRespListener implements ATCommandResponseListener {


		public void ATResponse(String Respuesta) {

			try {
				if (Respuesta.indexOf("+CPIN:")>=0){

					System.out.println("#I: "+Respuesta);

					// READY stops PIN entry, enables registration events and marks the SIM usable.
					// "SIM PIN" re-arms PIN entry only when a PIN is configured, so the main loop
					// sends the PIN again. Any other state is echoed to the shell.
					if (Respuesta.indexOf("+CPIN: READY")>=0){
						flag_ingresaPIN=false;
						EnviarSerie("#SIM LISTO"+(char)13);
						sendAT("AT+CGREG=2");
						flag_sim_listo=true;
					}
					else if (Respuesta.indexOf("+CPIN: SIM PIN")>=0) {
						flag_sim_listo=false;
						if (simPin!=null) flag_ingresaPIN=true;
					}
					else{
						EnviarSerie(Respuesta);
					}
				}
			}
			catch (Exception e){
				System.out.println("#ERROR: SIM PIN");
			}

		}
	}

	/**
	 * Discards replies. It is used where the answer is not needed, such as ATE0 on the extra
	 * channels and ATH or ATD for call-back.
	 */
	class PasivRespListener implements ATCommandResponseListener {
		public void ATResponse(String Respuesta) {
		}
	}

	/**
	 * Relays the reply of a shell-issued modem command back to the serial port.
	 */
	class SerialRespListener implements ATCommandResponseListener {
		public void ATResponse(String Respuesta) {
			EnviarSerie(Respuesta);
		}
	}

	/**
	 * Sends the reply of a modem command that arrived over TCP back over the socket; it is dropped
	 * unless the link is in state 4.
	 */
	class InternetRespListener implements ATCommandResponseListener {
		public void ATResponse(String Respuesta) {
			EnviaTcp(Respuesta);
		}
	}

	// Constructor method.
	public Tracking_2() {

		try {
			// The main AT channel is created first. If that fails, destroyApp runs and the
			// constructor carries on.
			ATCmd = new ATCommand(false);
		} catch (ATCommandFailedException Err1) {
			System.out.println("#ERROR: 1");
			System.out.println(Err1);

			try {
				destroyApp(true);
			}
			catch (Exception e){
			}
		}

		// The shell port must be open before anything calls EnviarSerie, which writes to comOut.
		InicializaPuertoSerie();

		URClistener = new ATListenerA();
		// Only the main channel gets the event listener, so every unsolicited event arrives
		// through ATCmd.
		ATCmd.addListener(URClistener);

		// The timer is created here but scheduled in startApp, once configuration and the modem
		// setup are done.
		xTimer = new Timer();
		mainTimer = new MainTimer();

		PasivAT = new PasivRespListener();
		IngresaPIN = new SIMRespListener();
		SerialAT = new SerialRespListener();
		InternetAT = new InternetRespListener();

		try {
			ATLlamada = new ATCommand(false);
		} catch (ATCommandFailedException Err1) {
			System.out.println("#ERROR: 1 ATLlamada");
		}
		
		try {
			ATCmdAuxiliar = new ATCommand(false);
		} catch (ATCommandFailedException Err1) {
			System.out.println("#ERROR: 1 ATAuxiliar");
		}

	}

	/**
	 * Shuts everything down in order: timers first so no new flags rise, then the socket, I2C, TCP
	 * streams and AT channels. The serial ports close last, so the final "#I: CERRADO" line can
	 * still be written. Each step has its own try, so one failure does not skip the rest.
	 */
	protected void destroyApp(boolean cond) throws MIDletStateChangeException {

		System.out.println("#I: CERRANDO ("+cond+")");
		EnviarSerie("#I: Cerrando..."+(char)13);

		// Ends the startApp loop after its current pass.
		Cerrar=true;

		try { mainTimer.cancel(); } catch (Exception e){System.out.println("#ERROR: 18 MAIN_TIMER");}
		try { xTimer.cancel();	  } catch (Exception e){System.out.println("#ERROR: 18 X_TIMER");}


		
		try { sc.close(); } catch (Exception e){System.out.println("#ERROR: 17 SC CLOSE");}
		try {
			inStream.close();
			outStream.close();
			i2c.close();
		}
		catch (Exception e1){
			System.out.println("#ERROR: 17 I2C CLOSE");
			}		

		
		try { tcpIn.close();
		} catch (Exception e){	e.printStackTrace();System.out.println("#ERROR: 18 TCPIN");}
		
		try { tcpOut.close();
		} catch (Exception e){System.out.println("#ERROR: 18 TCPOUT");}

		 try { ATCmd.removeListener(URClistener); } catch (Exception e){System.out.println("#ERROR: 18 URC LISTENER");}
		try
		{URClistener = null;
		 PasivAT = null;
		 IngresaPIN= null;
		 SerialAT = null;
		 InternetAT = null;
		}
		catch (Exception e){}
		

		
		 try {ATCmd.release(); } catch (Exception e){System.out.println("#ERROR: 18 AT COM RELEASE");}
		   try {ATLlamada.release(); } catch (Exception e){System.out.println("#ERROR: 18 AT LLAMADA RELEASE");}
		   try {ATCmdAuxiliar.release(); } catch (Exception e){System.out.println("#ERROR: 18 AT AUXILIAR RELEASE");}
		 EnviarSerie("#I: CERRADO"+(char)13);
		
		 try { comIn.close();
		 } catch (Exception e){System.out.println("#ERROR: 18 COMIN");}
			
		 try { comOut.close();
		 } catch (Exception e){System.out.println("#ERROR: 18 COMOUT");}

		try { RS232.close(); } catch (Exception e){System.out.println("#ERROR: 18 RS232");}

		try { gpsIn.close(); } catch (Exception e){System.out.println("#ERROR: 18 GPSIN");}

		try { RS232_2.close(); } catch (Exception e){System.out.println("#ERROR: 18 RS232_2");}

		Watchdog.start(0);

		notifyDestroyed();
	}



	protected void pauseApp() {

	}

	//Método  Main
	protected void startApp() throws MIDletStateChangeException {
		
		// Holds the fields of UltGps after split. Slot 7 is speed, slot 8 heading and slot 9
		// status.
		String [] Gps= new String[18];
		int cont_shell=0;

		for (int i=0;i<18;i++) Gps[i]="";

		Watchdog = new Watchdog2();
		Watchdog.start(30); // Start Watchdog for thirty seconds
		
		EnviarSerie("#I: INICIALIZANDO. V "+VERSION+(char)13);

		// The reading order matters. The bus file comes last, so its vehicle value replaces the
		// one from config.cfg or the JAD.
		leeParamFabrica();
		leeParams();
		leeParams2();
		leeParamBus();
		
		Watchdog.start(40); // Start Watchdog for forty seconds
		
		System.out.println("#I:Abriendo I2C");
		
		try {
			// Opened before the accelerometer is created further down. On failure the streams stay
			// null.
			i2c = (I2cBusConnection) Connector.open("i2c:0;baudrate=100");
			inStream = i2c.openInputStream();	
			outStream = i2c.openOutputStream();			
		}
		catch (Exception e){System.out.println("#ERROR: Abriendo I2C");}
		

		sendAT("\rATV1");
		// Echo off, with verbose error replies; the two extra channels get the same echo setting
		// further down.
		sendAT("ATE0");
		sendAT("AT+CMEE=2");
		sendAT("AT+CRC=0");

		sendAT("AT\\Q3");

		//rssi!
		sendAT("AT^SIND=\"rssi\",1");

		sendAT("AT^SIND=\"eons\",1");


		// The PIN state is queried asynchronously; SIMRespListener handles the reply.
		if (simPin!=null) sendATAuxiliar("AT+CPIN?", IngresaPIN);

		//Definir perfil con los valores correctos
		System.out.println("#I: Definiendo perfil de conexion");

		try {
			String cadena=sendAT("AT+GSN");
			// The IMEI is the text between the first carriage return and "OK", trimmed. The SIM id
			// is what follows "+CCID: " up to "OK". If either is missing, substring throws, and
			// the catch leaves the earlier values in place.
			IMEI=cadena.substring(cadena.indexOf((char)13)+1,cadena.indexOf("OK")).trim();

			cadena=sendAT("AT+CCID");
			SIM_ID=cadena.substring(cadena.indexOf("+CCID: ")+7,cadena.indexOf("OK")).trim();

			EnviarSerie("#SIM_ID: "+SIM_ID+(char)13);
			
		}
		catch (Exception e) { e.printStackTrace(); }


		sendATLlamada("ATE0", PasivAT);
		sendATAuxiliar("ATE0", PasivAT);
		
		

		//Lanzar Timer de envios y sincronizacion
		System.out.println("#I: Iniciando timer");
		// First tick after one second, then one tick per second.
		try { xTimer.schedule(mainTimer, 1000, 1000); } catch (Exception e) {e.printStackTrace();}

		// The GPS port opens only now, so gpsIn stays null until just before the loop.
		InicializaPuertoGPS();
		EnviarSerie(""+(char)13+"#I: LISTO"+(char)13);
		
		Acel = new Acelerometro(inStream ,outStream);
		Acel.open();

		sendAT("AT+CGREG=2");

		do {

			// The socket is polled on every pass, not only when the ^SISR event arrives.
			if (tcpIn!=null){
				TrataTcp();
			}

			try {

				// The PIN goes out once per arming. The follow-up query lets SIMRespListener
				// re-arm it if the SIM still asks for a PIN.
				if ((flag_ingresaPIN) && (simPin!=null)){
					sendAT("AT+CPIN="+'\"'+simPin+'\"');
					System.out.println("#I: INGRESANDO PIN");
					flag_ingresaPIN=false;
					sendATAuxiliar("AT+CPIN?", IngresaPIN);
				}

				Watchdog.kick();                 // Kick/restart Watchdog

				//READ CHARACTERS SHELL
				if (cont_shell++ > 10) {

					// The counter is compared before it is incremented, so the shell is read on
					// every twelfth pass.
					cont_shell=0;
					Shell();
				}

				//LEE GPS
				int ch;

				try {

					// Drains the available GPS bytes. Bytes are skipped until a '$' starts a
					// sentence, and only printable characters are kept. At '*' the two checksum
					// characters are read, one sentence is handled, and the loop stops, so at most
					// one sentence is parsed per pass.
					while(true){
						if (gpsIn.available()<=0) break;
						ch = gpsIn.read() ;

						if ((ch != '$') && (BufGps.length() == 0)) continue;

						if (ch >= 32) BufGps +=String.valueOf((char)ch);
						if (ch == '*') {

							ch =gpsIn.read();
							BufGps +=String.valueOf((char)ch);

							ch =gpsIn.read();
							BufGps +=String.valueOf((char)ch);

							// Only a successfully built RMC fix returns 1 and triggers the
							// movement logic below.
							if(TrataNMEA(BufGps) == 1) flag_actgps = true;
							if (VerNMEA)     EnviarSerie(BufGps+(char)13);
							BufGps="";

							break;
						}
					}
				}
				catch (IOException err4){
					System.out.println("#ERROR: 4");
					err4.printStackTrace();
				}

				if ((flag_actgps)&& (UltGps!=null))
				{

					try
					{
						// A parse failure in split returns -1, and the block is skipped for this
						// fix.
						if(split(UltGps, ',', 0, Gps)>=0){
							estado_gps = Gps[9].charAt(0);
							//CALCULO DIRECCION
							boolean cambio=false;
							if(estado_gps == '3'){		//Velocidad con un estado suficiente
								try{
									// The first three characters of the padded speed are parsed.
									// Speeds of 4 or less count as standing still.
									kmh= Integer.parseInt(Gps[7].substring(0,3));
									if (kmh<=4){
										kmh=0;
									}

									// Example with smInterval 30: stopped means a send every 180
									// ticks, moving means every 30. Without a valid fix, the else
									// branch below uses 300.
									if (kmh==0) TiempoEnvioTCP=smInterval*6; else TiempoEnvioTCP=smInterval;

									//ERROR de velocidad, cae a 0 con estado gps 1
									if(kmh>200){
										kmh=0;
										estado_gps = '1';
									}
									else{

										//Apariciones / Desapariciones de velocidad
										if ( ((kmh==0) && (kmhant>0) ) || ((kmh>0) && (kmhant==0)) ){
											cambio=true;
										}

										kmhant=kmh;
									}
								}
								catch (Exception Et){
									System.out.println("#ERROR: Parse KM/H");
								}

								//RUMBO
								try{
									if(estado_gps == '3'){		//Velocidad con un estado suficiente
										rumbo= (int) Double.parseDouble(Gps[8]);

										//ALGORITMO DE RUMBO
										if (kmh>0){
											if (!cambio){				//Solo comprueba el rumbo si ya no se ha disparado
												// The heading difference is folded into 0 to 180
												// degrees. For 350 against 10 the raw value is 340,
												// folded to 20, so there is no change. For 300
												// against 10 it is 290, folded to 70, which exceeds
												// 25 and marks a change. This runs only while moving
												// and when no start or stop was already seen.
												int u = rumbo-rumboant;
												if (u<0) u=-u;
												if (u>180) u=360-u;
												if (u>25) cambio=true;
											}
										}
										rumboant=rumbo;
									}
								}
								catch (Exception Et){
									System.out.println("#ERROR: Parse rumbo");
								}

								// SI HAY UN CAMBIO DE ESTADO GRABE O ENVIE!
								if(cambio){
									// A change while connected adds a frame to BufferGps and sends
									// the batch once it passes 800 characters. While offline the
									// fix is appended to the log file instead.
									if (toyconectao==4){

										BufferGps += GPS_POS+Vehiculo+','+Maquina+','+UltGps;
										if (VServer>0){
											String cadena = GetLBS();
											if (cadena.length()>0)  BufferGps +=','+cadena;
										}
										BufferGps += GPS_END;
										if (BufferGps.length()>800){
											EnviaTcp(BufferGps);
											BufferGps="";
										}

									}
									else{
										saveLocation();   //Llamando a grabar la nueva posición.
									}
								}
							}
							else{			//GPS sin posicion valida
								TiempoEnvioTCP=smInterval*10;
							}

						}
						flag_actgps=false;
					}	catch (Exception err) { }

				}

				//ENVIO DE LOGIN A SERVER
				if (flag_proc_conexion){


					// After a new connection the login frame goes out first. The older log
					// FILE_POS2 is replayed before FILE_POS so records arrive in time order. Then
					// an immediate position send is forced.
					flag_HeartBeat=0;     //La conexion ha ido bien --> resetear bandera Heart Beat

					try{

						System.out.println("#INFO:CONEXION ESTABLECIDA - ENVIANDO LOGIN");

						String cadena=GPS_LOGIN+
						IMEI+','+
						VERSION+','+
						Vehiculo+','+
						SIM_ID+','+
						TipoModem+','+
						SerieModem+GPS_END;

						EnviaTcp(cadena);

						System.out.println(cadena);
					}
					catch (Exception e){
						System.out.println("#ERROR: LOGIN");
					}

					EnviaGrabado(FILE_POS2);

					EnviaGrabado(FILE_POS);

					flag_proc_conexion=false;
					flag_envia_tcp=true;

				}

				//ENVIO A SERVIDOR
				if (flag_envia_tcp){

					if (toyconectao==4){
						// The periodic frame uses NO_GPS when no fix exists. With VServer above 0,
						// cell data is appended, and the ",V" heartbeat marker goes out only when
						// cell data is present. When the buffer plus this frame exceed 800
						// characters they are sent as two writes; otherwise as one.
						String cadena=GPS_POS+Vehiculo+','+Maquina+',';

						if(UltGps!=null) cadena=cadena+UltGps;
						else cadena=cadena+NO_GPS;

						if (VServer>0){
							String cadena2 = GetLBS();
							if (cadena2.length()>0){
								cadena +=','+cadena2;
								if (flag_HeartBeat==2){
									cadena +=",V";
									flag_HeartBeat=3;     //HEARTBEAT ENVIADO!
								}
							}
						}

						cadena+=GPS_END;

						System.out.println(cadena);

						if (BufferGps.length()+cadena.length()>800){
							EnviaTcp(BufferGps);  //Envia la trama grabada
							EnviaTcp(cadena);     //Envía esta trama
						}
						else{
							BufferGps+=cadena;	//Acumula esta trama en el buffer grabado
							EnviaTcp(BufferGps);
						}

						BufferGps="";
					}
					else{
						// While offline, only a fix with status '3' is logged.
						if (estado_gps == '3') saveLocation();   //Llamando a grabar la nueva posición.

					}
					flag_envia_tcp=false;
				}

				if (flag_status){

					String cadena=GetStatus();

					// The flag is cleared only when the serial write succeeds; otherwise the
					// status is retried on the next pass.
					if (EnviarSerie(cadena)==true){
						flag_status=false;
					}
				}

				//Comprobar Conexion TCP
				if (flag_comprueba_conexion){

					if(Registrado == true){

						try
						{
							// The address queries throw when sc is null or unusable, and the catch
							// then sets state 2. The state seen before this check is kept to
							// detect a new connection.
							int u =toyconectao;
							
							try{
								System.out.println("#I: IP-LOCAL="+sc.getLocalAddress());
								System.out.println("#I: IP-REMOTA="+sc.getAddress());
								if (sc!=null) toyconectao=4; else toyconectao=2;
							}
							catch (Exception e){
								System.out.println("#I: TCP NO CONECTADO");
								toyconectao=2;}
							
							sendAT("AT+CGREG=2");
							
							String cadena=sendAT("AT+CGREG?");

							System.out.println("#I: "+cadena);

							int index;
							if ((index=cadena.indexOf("+CGREG: "))>=0){

									try{
										// In the polled reply "+CGREG: <mode>,<stat>" the status
										// digit is two places further on than in the event form.
										// Losing registration closes the socket and clears the
										// launch guard.
										int aux = Integer.parseInt(cadena.substring(index+10,index+11));
										if((aux == 1) || (aux == 5)){
											Registrado = true;
											System.out.println("#I: REGISTRADO EN LA RED 2");
										} else {
											Registrado = false;
											toyconectao=0;
											try{if (sc!=null) sc.close();}catch(Exception e){System.out.println("#I: ERROR sc.close");}
											conexion_lanzada=false;
										}

									}
									catch (Exception E){
										System.out.println("#ERROR: CGREG");
									}

							}

							if (toyconectao==4){
								// A socket found open that was not open before triggers the login
								// on the next pass.
								if (u!=4) flag_proc_conexion=true;  //PROCESS CALLBACK TCP!!
							}
						}

						catch (Exception cr){
							cr.printStackTrace();
						}

					}
					else{
						System.out.println("#I: NO REGISTRADO EN LA RED");
						// Without registration the socket is closed and the state forced to 0. The
						// network is then asked again, and if it is registered now the state
						// becomes 2 and the guard is cleared so a socket can be launched.
						toyconectao=0;
						try{ if (sc!=null) sc.close();}catch(Exception e){System.out.println("#I: ERROR sc.close");}
						
						sendAT("AT+CGREG=2");
						
						String cadena=sendAT("AT+CGREG?");

						System.out.println("#I: "+cadena);

						int index;
						if ((index=cadena.indexOf("+CGREG: "))>=0){

								try{
									int aux = Integer.parseInt(cadena.substring(index+10,index+11));
									if((aux == 1) || (aux == 5)){
										Registrado = true;
										System.out.println("#I: REGISTRADO EN LA RED 2");
										toyconectao=2;
										conexion_lanzada=false;
									} else {
										Registrado = false;
										toyconectao=0;
										conexion_lanzada=false;
									}

								}
								catch (Exception E){
									System.out.println("#ERROR: CGREG");
								}

						}
					}

					//RECONECTA SI NO ESTA CONECTADO
					try{
						// Builds the socket URL from the server address and port plus a GPRS
						// bearer profile made from the APN settings. A new Conector starts only
						// when none is already in flight. Its result arrives asynchronously, so a
						// login usually follows on a later pass through the flag the thread
						// raises.
						if ((toyconectao!=4) && (Registrado == true)){
							int u = toyconectao;
							contaestados=0;
							EnviarSerie("#C: 2"+(char)13);

							Watchdog.start(80); // Start Watchdog for 80 seconds

							System.out.println("#I: RECONECTANDO SOCKET");

							timeout_socket=5;

							String		connProfile	=";bearer_type=gprs"+";access_point="+ApnName+";username="+ApnUsr + ";password="+ApnPwd	+ ";dns=8.8.8.8" + ";timeout=5";
							String		param	=	"socket://"+ServerAddress+":"+ServerPort+connProfile;
							if (conexion_lanzada==false) {
								sc=null;
								System.out.println("#I: Lanzando Thread");
								Conector t1 = new Conector(this,param);
					        	conexion_lanzada=true;
					        	t1.start();
							}


					        System.out.println("#I: SC="+sc);

					        Watchdog.start(30); // Start Watchdog for 30 seconds

							if (toyconectao==4){

								if (u!=4) flag_proc_conexion=true;  //PROCESS CALLBACK TCP!!
							}


						}
					}
					catch (Exception err){
						Watchdog.start(30); // Start Watchdog for 30 seconds
						System.out.println("#ERROR: RECONECTANDO SOCKET");
						err.printStackTrace();
						flag_comprueba_conexion=false;
					}


					// Cleared in every case, so the timer counts eight more ticks before the next
					// check.
					flag_comprueba_conexion=false;
				}


				// State 5 means no SERVER_ACK reset the heartbeat within 30 ticks of sending ",V".
				// The connection is checked at once and the cycle restarts from 0.
				if ((VServer>0) && (flag_HeartBeat==5)){
					flag_comprueba_conexion=true;
					flag_HeartBeat=0;
				}

			} catch (Exception Sub) { }

		} while (Cerrar==false);


	}		//TERMINA MAIN


	/**
	 * Returns 1 when an RMC sentence has been written into UltGps. It returns 0 for a short
	 * sentence, a sentence without '*' or with a wrong checksum, and for a GGA sentence, which
	 * only updates Altitud. It returns -1 for other sentence types or a failure.
	 */
	private int TrataNMEA(String bufin) {

		byte crc=0;
		String aux="";
		String aux2="";
		String ceros = "00000000000";
		int f;
		int iaux;
		double daux;
		// Room for 22 comma-separated fields, enough for GGA and RMC sentences.
		String [] NMEA= {"","","","","","","","","","","","","","","","","","","","","",""};


		try{

			// Sentences shorter than 20 characters or not starting with '$' are ignored.
			if (bufin.length()<20) return 0;   	//Trama corta
			if (bufin.charAt(0)!='$') return 0;

			if (!((bufin.startsWith("$GPGGA")) || (bufin.startsWith("$GPRMC")))) return -1; //Si no empieza con GPGGA o GPRMC fuera

			f =  bufin.indexOf('*');  	//Offset del *

			if (f<=0) return 0;		//No hay asterisco fuera!


			//Calcula CRC de la trama
			crc=0;
			// The checksum is the XOR of every character between '$' and '*', in uppercase hex,
			// padded to two digits: a result of 0x0B becomes "0B". The sentence must end with
			// exactly that text.
			for (iaux=1; iaux<f;iaux++) crc=(byte)(crc^(byte)bufin.charAt(iaux));

			String crcs=Integer.toHexString(crc).toUpperCase();

			if (crcs.length()==1) crcs='0'+crcs;

			//Verifica CRC de la trama
			if (!bufin.endsWith(crcs)) return 0;





			try{
				split(bufin, ',', 0,NMEA);    //Split de todos los datos
			}
			catch (Exception E){
				System.out.println("#ERROR: SPLIT NMEA "+(char)13+ bufin);
			}


			try
			{
				if (NMEA[0].indexOf("$GPGGA")>=0){

					if (NMEA[9]==""){

						Altitud="00000";
						return 0;		//Altitud

					}
					else{
						// The altitude is the integer part of GGA field 9, padded to five digits:
						// "123.4" becomes "00123".
						iaux=NMEA[9].indexOf(".");  	//Donde esta el .
						Altitud=NMEA[9].substring(0,iaux);

						//Completar cadena con ceros
						Altitud= FillLeft(Altitud,5,'0');
						return 0;		//Altitud
					}
				}
			}
			catch (Exception E){
				System.out.println("#ERROR: ALTITUD NMEA "+(char)13+ bufin);
			}

			if (NMEA[0].indexOf("$GPRMC")>=0){ 		//TRAMA ES GPRMC

				boolean parseok = true;

				try {
					try{

						// The date ddmmyy from field 9 becomes "20yy/mm/dd", and the time hhmmss
						// becomes "hh:mm:ss". Each field falls back to zeros and clears parseok
						// when it is malformed.
						aux="20"+NMEA[9].substring(4,6)+"/"+NMEA[9].substring(2,4)+"/"+NMEA[9].substring(0,2);
						UltGps=aux+",";


					}
					catch (Exception e){
						parseok = false;		//Si fecha mal
						System.out.println("#ERROR: PARSE FECHA");
						UltGps="00/00/00,";
					}

					try{
						aux=NMEA[1].substring(0,2)+":"+NMEA[1].substring(2,4)+":"+NMEA[1].substring(4,6);
						UltGps+=aux+",";
					}
					catch (Exception e){
						parseok = false;		//Si hora mal
						System.out.println("#ERROR: PARSE HORA");
						UltGps+="00:00:00,";
					}

					try{
						if (NMEA[3]!=""){
							//INICIALIZA LATITUD

							aux=NMEA[3].substring(0,2);

							// Converts ddmm.mmmm to decimal degrees. For "4030.0000" the degrees
							// are "40" and 30/60 gives "0.5", which is padded with zeros to
							// "0.50000000"; the characters after the '0' give "40.5000000".
							// Longitude below works the same way with three degree digits.
							daux=Double.parseDouble(NMEA[3].substring(2));
							daux=daux/60;

							aux2=String.valueOf(daux);
							iaux=aux2.length();
							if (iaux<10) aux2=aux2+ceros.substring(0,10-iaux);
							aux=aux+aux2.substring(1,9);

							UltGps+=aux+","+NMEA[4]+",";
						}
						else{
							UltGps+="00.0000000,N,";
						}
					}	catch (Exception e){
						parseok = false;		//Si latitud mal
						System.out.println("#ERROR: PARSE LAT");
						UltGps+="00.0000000,N,";
					}

					try{
						if (NMEA[5]!=""){
							//INICIALIZA LONGITUD
							aux=NMEA[5].substring(0,3);

							daux=Double.parseDouble(NMEA[5].substring(3));
							daux=daux/60;

							aux2=String.valueOf(daux);
							iaux=aux2.length();
							if (iaux<10) aux2=aux2+ceros.substring(0,10-iaux);
							aux=aux+aux2.substring(1,9);

							UltGps+=aux+","+NMEA[6]+",";
						}
						else{
							UltGps+="000.00000,E,";
						}
					}	catch (Exception e){
						parseok = false;		//Si longitud mal
						System.out.println("#ERROR: PARSE LONG");
						UltGps+="000.00000,E,";
					}

					// Uses the altitude from the last GGA sentence, or five zeros when none has
					// been seen.
					if (Altitud=="") Altitud="00000";   //Forzar una altura 5 ct

					UltGps+=Altitud+",";

					int vel=0;


					try {

						if (NMEA[7]!=""){
							iaux= (int) Double.parseDouble(NMEA[7]);
							// NMEA speed is in knots. The integer part is converted to km/h with
							// 1852/1000, so 10.7 knots gives 10 × 1852 / 1000 = 18, padded to
							// "018".
							vel=iaux*1852/1000;
						}
					}
					catch (Exception e){
						parseok = false;		//Si vel mal
						vel=0;
						System.out.println("#ERROR: PARSE VELOCIDAD "+NMEA[7]);
					}

					aux=Integer.toString(vel);
					aux=FillLeft(aux,3 ,'0');
					UltGps+=aux+",";


					// The heading is padded to six characters, so "45.20" becomes "045.20".
					UltGps+=FillLeft(NMEA[8],6 ,'0')+",";


					// Status '3' needs an 'A' validity flag, every field parsed and a speed below
					// 200. A valid fix at 200 or more gives '1'; anything else gives '0'.
					if (NMEA[2].charAt(0)=='A' && parseok == true) {		//Estado del GPS
						if (vel<200)                UltGps+='3';  //ESTADO OK!
						else                        UltGps+='1';
					}
					else{
						UltGps+='0'; 		//ESTADO KO!
					}

					EnviarSerie("#GPS: "+UltGps +(char)13);
					System.out.println("#GPS: "+UltGps);

					return 1;

				}
				catch (Exception Err) {

					// A null UltGps stops the movement logic in the main loop, and periodic frames
					// then use NO_GPS.
					UltGps=null;
					System.out.println("#ERROR: PARSE NMEA");
					return -1;

				}

			}
		}
		catch (Exception err1)
		{
			return -1;
		}

		return -1;

	}

	/**
	 * Pads on the left up to lng characters, so ("18", 3, '0') gives "018". Input already at least
	 * lng long comes back unchanged.
	 */
	private String FillLeft(String input, int lng,char relleno){
		String out="";

		if (input.length()>=lng) return input;

		for (int i=0;i<lng-input.length();i++) out+=relleno;
		out+=input;
		return out;

	}

	/**
	 * Stops the timers, clears every request flag and connection state, and cancels commands
	 * pending on two channels. Setting Cerrar ends the main loop. AT#QUIT calls it before
	 * destroyApp, and AT#RESET before the module reset command.
	 */
	private void Apagar() {

		Watchdog.start(40); // Start Watchdog for forty seconds
		EnviarSerie("#I: Finalizando..."+(char)13);

		Cerrar=true;

		try { mainTimer.cancel(); } catch (Exception e){}
		try { xTimer.cancel();	  } catch (Exception e){}

		flag_status=false;

		flag_proc_conexion=false;
		flag_comprueba_conexion=false;
		flag_ingresaPIN=false;


		flag_actgps=false;
		flag_envia_tcp=false;

		try { ATCmd.cancelCommand(); } catch (Exception e){}
		try { ATCmdAuxiliar.cancelCommand(); } catch (Exception e){}

		toyconectao4=0;
		toyconectao3=0;
		toyconectao2=0;
		toyconectao=0;
		internet_st=0;

		EnviarSerie("#I: Modem Cerrado"+(char)13);

		Watchdog.start(0);

	}

	/**
	 * Reads whatever the shell port has buffered. Because ch keeps the last byte read, a command
	 * runs only when this call ended on a line feed; otherwise the partial line waits in
	 * combufcmd. A completed line not starting with AT is dropped. AT# lines are handled locally,
	 * ATD, ATA and ATH go to the call channel, and other AT lines go to the auxiliary channel.
	 */
	private void Shell(){

		int ch=0;
		try{
			//LEE COMANDOS
			while(true){
				if (comIn.available()<=0) break;
				ch = comIn.read() ;
				if (ch >= 32) combufcmd +=String.valueOf((char)ch);
				if (ch == 10) break;
			}

		}
		catch (IOException err1){
			System.out.println("#ERROR: 4_1");
			err1.printStackTrace();
		}

		if (ch ==10){

			if (EsAT_Valido(combufcmd)){

				if (EsAT_Propio(combufcmd)){

					try{
						EnviarSerie(ProcesaAT_Propio(combufcmd));   //PROCESA COMANDO
					}
					catch (Exception E){
						EnviarSerie("ERROR"+(char)13);
					}
				}
				else if(EsAT_Llamada(combufcmd)){
				       			sendATLlamada(combufcmd,SerialAT);
				}
				else{
						try{
							
							sendATAuxiliar(combufcmd,SerialAT);
						}
						catch (Exception E){
							EnviarSerie("ERROR!");
						}

				}

			}
			//Fin de comando
			combufcmd="";
		}

	}

	/**
	 * The "AT" prefix is case-insensitive and needs at least two characters.
	 */
	private boolean EsAT_Valido(String bufcmd){

		//COMANDOS AT?

		if (bufcmd.length()>=2)
		{
			String aux = bufcmd.substring(0,2).toUpperCase();
			if (aux.indexOf("AT")==0) return true;
		}
		return false;

	}

	/**
	 * Needs more than three characters, so a bare "AT#" is not treated as a local command.
	 */
	private boolean EsAT_Propio(String bufcmd){

		if (bufcmd.length()>3)
		{
			String aux = bufcmd.substring(0,3).toUpperCase();
			if (aux.indexOf("AT#")==0) return true;
		}
		return false;

	}


	/**
	 * Dial, answer and hang-up commands, in any case. Callers test for AT# first, so local
	 * commands never land here.
	 */
	private boolean EsAT_Llamada(String bufcmd){

		if (bufcmd.length()>=3)
		{
			String aux = bufcmd.substring(0,3).toUpperCase();

			if ((aux.indexOf("ATD")==0) || (aux.indexOf("ATA")==0) || (aux.indexOf("ATH")==0)) return true;
		}
		return false;

	}

	/**
	 * Reports the main state, signal value, internet_st, call flag, service 2 state and service 4
	 * state, for example "#S: 4,24,0,0,0,0".
	 */
	private String GetStatus(){

		return ("#S: "+toyconectao+','+Cobertura+','+internet_st+","+flag_llamada+","+toyconectao2+","+toyconectao4+(char)13);
	}

	/**
	 * Matches the uppercase command by prefix but takes values from the original text, so their
	 * case is kept. Longer prefixes are tested before shorter ones that also match, such as
	 * GRABA2= before GRABA2, GRABABUS before GRABA, VERNMEA= before VER and UPDATE= before UPDATE.
	 * Only IOException is caught here; a bad number or missing comma throws to the caller, which
	 * answers with an error.
	 */
	private String ProcesaAT_Propio(String bufcmd){


		String aux="";
		String respuesta="";
		int ch;
		int lng=0;
    	// Payload buffer for the write commands; a length above 1000 throws.
    	byte buf [] = new byte [1000];


		try {

			aux = bufcmd.toUpperCase();
			if (aux.indexOf("AT#QUIT")==0)
			{
				respuesta="OK"+(char)13;
				try{
					Apagar();
					destroyApp(true);
				}
				catch (Exception e2){
					e2.printStackTrace();
					respuesta="ERROR QUIT"+(char)13;
				}
			}
			else if (aux.indexOf("AT#ACEL")==0)
			{
				try{
					Acelerometro.XYZ xyz = Acel.getXYZ();
					if (xyz.st){
						respuesta="#I:X:"+xyz.X+" Y:"+xyz.Y+" Z:"+xyz.Z+""+(char)13;
					}
					else{
						respuesta="#ERROR ACEL";
					}
				}
				catch (Exception e3){
					respuesta="#ERROR";
				}
			}
			else if (aux.indexOf("AT#GRABA2=")==0){
				int index   =  bufcmd.indexOf("=");
				// With '=' the rest of the line is stored as the file text. Without it, the file
				// is rebuilt from the current settings.
				GrabaParams2(bufcmd.substring(index+1, bufcmd.length()).trim());
				respuesta="OK"+(char)13;

			}else if (aux.indexOf("AT#GRABA2")==0)
			{
				GrabaParams2("");
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf("AT#GRABABUS=")==0)
			{
				int index   =  bufcmd.indexOf("=");
				GrabaParamBus(bufcmd.substring(index+1, bufcmd.length()).trim());
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf("AT#GRABABUS")==0)
			{
				GrabaParamBus("");
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf("AT#GRABA=")==0)
			{
				int index   =  bufcmd.indexOf("=");
				GrabaParams(bufcmd.substring(index+1, bufcmd.length()).trim());
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf("AT#GRABA")==0)
			{
				GrabaParams("");
				respuesta="OK"+(char)13;

			}
			else if (aux.indexOf("AT#GPS")==0)
			{
				respuesta="#GPS: "+UltGps +(char)13;
			}
			else if (aux.startsWith("AT#LBS"))
			{
				respuesta="#LBS: "+GetLBS() +(char)13;
			}
			else if (aux.indexOf("AT#STATUS")==0)
			{
				respuesta=GetStatus();
			}
			else if (aux.indexOf("AT#RESET")==0)
			{
				try{

					Apagar();
					sendAT("AT+CFUN=1,1");   //RESET
					respuesta="#RESET"+(char)13+"OK"+(char)13;;

				}
				catch (Exception e2){
					respuesta="ERROR RESET"+(char)13;
					System.out.println("#ERROR: 6");
				}
			}
			else if (aux.indexOf("AT#MAQUINA=")==0)
			{
				int index = aux.indexOf('=');
				Maquina = bufcmd.substring (index + 1, bufcmd.length()).trim();
				// Changing the machine id triggers an immediate position send when connected.
				if (toyconectao==4) flag_envia_tcp=true;   //ENVIAR!!
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf("AT#CONFIG")==0)
			{
				//LEE PARAMETROS DE CONFIGURACION
				respuesta="#I:VERSION  = "+VERSION+(char)13;

				respuesta+="#I:VEHICULO = "+Vehiculo+(char)13;
				respuesta+="#I:SIMPIN   = "+simPin+(char)13;
				respuesta+="#I:APNNAME  = "+ApnName+(char)13;
				respuesta+="#I:APNUSR   = "+ApnUsr+(char)13;
				respuesta+="#I:APNPWD   = "+ApnPwd+(char)13;
				respuesta+="#I:SERVADDR = "+ServerAddress+(char)13;
				respuesta+="#I:SERVPORT = "+ServerPort+(char)13;
				respuesta+="#I:SERVVER  = "+Integer.toString(VServer)+(char)13;
				respuesta+="#I:TIMETCP  = "+smInterval+(char)13;
				respuesta+="#I:MAQUINA  = "+Maquina+(char)13;
				respuesta+="#I:TIPO     = "+TipoModem+(char)13;
				respuesta+="#I:SERIE    = "+SerieModem+(char)13;

				if(Servicio2) {
					respuesta+="#I:SERVADDR2= "+ServerAddress2+(char)13;
					respuesta+="#I:SERVPORT2= "+ServerPort2+(char)13;
				}

				if(Servicio3) {
					respuesta+="#I:SERVADDR3= "+ServerAddress3+(char)13;
					respuesta+="#I:SERVPORT3= "+ServerPort3+(char)13;
				}

				if(Servicio4) {
					respuesta+="#I:FTPSERVER= "+FtpServer+(char)13;
					respuesta+="#I:FTPPORT: "+FtpPort+(char)13;
					respuesta+="#I:FTPTYPE: "+FtpType+(char)13;
					respuesta+="#I:FTPUSR: "+FtpUsr+(char)13;
					respuesta+="#I:FTPPWD: "+FtpPwd+(char)13;
					respuesta+="#I:FTPFILE: "+FtpFile+(char)13;
				}

				respuesta+="#I:IMEI     = "+IMEI+(char)13;
				respuesta+="#I:SIM ICC  = "+SIM_ID+(char)13;

			}
			else if (aux.indexOf ("AT#VEHICULO=") == 0)
			{
				int index = aux.indexOf('=');
				Vehiculo = bufcmd.substring (index + 1, bufcmd.length()).trim();
				if (toyconectao==4) flag_envia_tcp=true;   //ENVIAR!!
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#VEHICULO?") == 0)
			{
				respuesta="#I:VEHICULO = "+Vehiculo+(char)13+"#I:EMPRESA  = "+Empresa+(char)13+"#I:FUELCAP  = "+FuelCap+(char)13;
			}
			else if (aux.indexOf ("AT#FUELCAP=") == 0)
			{
				int index = aux.indexOf('=');
				FuelCap = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#EMPRESA=") == 0)
			{
				int index = aux.indexOf('=');
				Empresa = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}

			else if (aux.indexOf ("AT#SERVVER=") == 0)
			{
				int index = aux.indexOf('=');
				VServer = Integer.parseInt(bufcmd.substring (index + 1, bufcmd.length()).trim());
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SIMPIN=") == 0)
			{
				int index = aux.indexOf('=');
				simPin = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#APNNAME=") == 0)
			{
				int index = aux.indexOf('=');
				ApnName = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#APNUSR=") == 0)
			{
				int index = aux.indexOf('=');
				ApnUsr = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#APNPWD=") == 0)
			{
				int index = aux.indexOf('=');
				ApnPwd = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVADDR1=") == 0)    //NO HACE CASO
			{ 
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVPORT1=") == 0)
			{
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVADDR2=") == 0)
			{
				int index = aux.indexOf('=');
				ServerAddress2 = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVPORT2=") == 0)
			{
				int index = aux.indexOf('=');
				ServerPort2 = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVADDR3=") == 0)
			{
				int index = aux.indexOf('=');
				ServerAddress3 = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVPORT3=") == 0)
			{
				int index = aux.indexOf('=');
				ServerPort3 = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#FTPSERVER=") == 0)
			{
				int index = aux.indexOf('=');
				FtpServer = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#FTPPORT=") == 0)
			{
				int index = aux.indexOf('=');
				FtpPort = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#FTPUSR=") == 0)
			{
				int index = aux.indexOf('=');
				FtpUsr = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#FTPPWD=") == 0)
			{
				int index = aux.indexOf('=');
				FtpPwd = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#FTPTYPE=") == 0)
			{
				int index = aux.indexOf('=');
				FtpType = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
				else if (aux.indexOf ("AT#FTPFILE=") == 0)
			{
				int index = aux.indexOf('=');
				FtpFile = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
				else if (aux.indexOf ("AT#FTPON=") == 0)
			{
				int index = aux.indexOf('=');
				// Only "1" enables. Nothing happens, and the reply stays empty, when the requested
				// state equals the current one. Enabling configures service 4 with an ftpput URL
				// built from the FTP settings and opens it. Either way a connection check is
				// forced.
				boolean b_aux  = "1".equals(bufcmd.substring (index + 1, bufcmd.length()).trim());
				if (FTP_on!=b_aux){
					FTP_on  = b_aux;
						if (FTP_on){
							sendAT("AT^SISS=4,address,ftpput://"+FtpUsr+':'+FtpPwd+'@'+FtpServer+':'+FtpPort+'/'+FtpFile+";Type="+FtpType);
							sendAT("AT^SISO=4");
							respuesta = "#FTP: ON"+(char)13;
						}
						else{
							sendAT("AT^SISW=4,0,1");   //Cerrar servicio FTP
							respuesta = "#FTP: OFF"+(char)13;
						}
					flag_comprueba_conexion = true;
				}
			}
			else if (aux.indexOf ("AT#SERVADDR=") == 0)
			{
				int index = aux.indexOf('=');
				ServerAddress = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#SERVPORT=") == 0)
			{
				int index = aux.indexOf('=');
				ServerPort = bufcmd.substring (index + 1, bufcmd.length()).trim();
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#TIMETCP=") == 0)
			{
				int index = aux.indexOf('=');
				smInterval = Integer.parseInt(bufcmd.substring (index + 1, bufcmd.length()).trim());
				// Both values change, so the new period applies at once; movement can rescale it
				// on the next fix.
				TiempoEnvioTCP=smInterval;
				respuesta="OK"+(char)13;
			}
			else if (aux.indexOf ("AT#TIMEHIS=") == 0)
			{
				respuesta="OK"+(char)13;
			}					
			else if (aux.indexOf ("AT#W2=") == 0)
			{
	      	if (toyconectao2==4)
	            {
	      		// Announces the length, then polls the shell port up to 1000 times with 1 ms
	      		// sleeps until that many bytes are buffered. The payload always comes from the
	      		// serial port, even when the command arrived over TCP. A short read answers with
	      		// an error; a full read goes to service 2, and also to service 3 when it is
	      		// configured.
	      		aux=bufcmd.substring(6);
	      		lng = Integer.parseInt(aux);
	      		aux = "#W2: "+lng+(char)13;
	      		EnviarSerie(aux);

					for (int i=0; i<1000; i++){
						if (comIn.available() >= lng) break;
						try{Thread.sleep(1);} catch (Exception e){System.out.println("#ERROR: 7");}

					}

					ch = comIn.read (buf ,0, lng);
	            
	            if (ch >= lng){
	            	EnviaUdp(buf, lng,'2');
	            	respuesta = "#W2 OK"+(char)13;
	            	if (Servicio3) EnviaUdp(buf, lng, '3');
	            	
	            	return respuesta;
	            }
	            else{
	            	  respuesta = "#W2 ERROR"+(char)13;		               
		               return respuesta;
		               }
	            }
	         else respuesta = "#W2 ERROR"+(char)13;
			}
			else if (aux.indexOf ("AT#WFTP=") == 0)
			{
	      	if (toyconectao4==4)
	            {
	      		// Same handshake as AT#W2, but the payload goes through EnviaFTP and needs service
	      		// 4 to be write-ready.
	      		aux=bufcmd.substring(8);
	      		lng = Integer.parseInt(aux);
	      		aux = "#WFTP: "+lng+(char)13;
	      		EnviarSerie(aux);

					for (int i=0; i<1000; i++){
						if (comIn.available() >= lng) break;
						try{Thread.sleep(1);} catch (Exception e){System.out.println("#ERROR: 7");}

					}

					ch = comIn.read (buf ,0, lng);
	            
	            if (ch >= lng){
	            	EnviaFTP(buf, lng);
	            	respuesta = "#WFTP OK"+(char)13;

	            	return respuesta;
	            }
	            else{
	            	  respuesta = "#WFTP ERROR"+(char)13;
		               return respuesta;
		               }
	            }
	         else respuesta = "#WFTP ERROR"+(char)13;
			}
			else if (aux.indexOf ("AT#W=") == 0)
			{
	      	if (toyconectao==4)
	            {
	      		// Same handshake again; the payload is written to the main socket.
	      		aux=bufcmd.substring(5);
	      		lng = Integer.parseInt(aux);
	      		aux = "#W: "+lng+(char)13;
	      		EnviarSerie(aux);

					for (int i=0; i<1000; i++){
						if (comIn.available() >= lng) break;
						try{Thread.sleep(1);} catch (Exception e){System.out.println("#ERROR: 7");}
	                
					}
						ch = comIn.read (buf ,0, lng);
						if (ch >= lng){
							  EnviaTcp(buf, lng);
	               respuesta = "#W OK"+(char)13;

						}
						else{
							  respuesta = "#W ERROR"+(char)13;
		               
							  return respuesta;
		               }
	            }
	         else respuesta = "#W ERROR"+(char)13;
			}

			else if (aux.indexOf ("AT#VERNMEA=") == 0)
			{
				int index = aux.indexOf('=');
				// When set to 1, every assembled NMEA sentence is echoed to the shell.
				VerNMEA = (Integer.parseInt(bufcmd.substring (index + 1, bufcmd.length()).trim())==1);
				respuesta="#OK"+(char)13;
			}
	
			else if (aux.indexOf ("AT#VER") == 0)
			{
				respuesta="VERSION: "+VERSION+(char)13;
			}
			else if (aux.indexOf ("AT#SERIE=") == 0)
			{
				//AT#SERIE=tipo,serie
				
				if (aux.indexOf(',')<=0){
					
					respuesta="#ERROR SINTAXIS";
				}
				else{
				
				try{
					int index  = aux.indexOf('=');
					TipoModem= bufcmd.substring (index + 1, aux.indexOf(",")).trim();
					SerieModem = bufcmd.substring (bufcmd.indexOf(",")+1, bufcmd.length()).trim();
					
					GrabaParamFabrica();
					respuesta="OK"+(char)13;
				}
				catch (Exception E){
					respuesta="ERROR"+(char)13;
				}
				}
			}
			else if (aux.indexOf ("AT#SMS=") == 0)
			{

				// Expects "AT#SMS=number,text". The reply names the number and whether sendSM saw
				// a +CMGS confirmation.
				int index   = aux.indexOf('=');
				respuesta = bufcmd.substring (index + 1, aux.indexOf(",")).trim();
				aux       = bufcmd.substring (bufcmd.indexOf(",")+1, bufcmd.length()).trim();

				try{

					if (sendSM(respuesta,aux) ==true)
						respuesta = "#SMS :"+respuesta+(char)13+"OK"+(char)13;
					else
						respuesta = "ERROR SMS:"+respuesta+(char)13;

				}
				catch (Exception et){
					respuesta="ERROR SMS"+(char)13;
				};
			}	
			else if (aux.indexOf ("AT#MEM") == 0)
			{
				Runtime rt = Runtime.getRuntime();
				respuesta="MEMORIA: "+rt.freeMemory()+'/'+rt.totalMemory()+(char)13;
			}
			else if (aux.indexOf ("AT#BORRALOG") == 0)
			{
	      	respuesta="";
	      	// Deletes both logs, reports each deletion that succeeded, and always ends with OK.
	      	if (BorrarArchivo(FILE_POS2)) respuesta +="#BORRADO: "+FILE_POS2+(char)13;;
	      	if (BorrarArchivo(FILE_POS)) respuesta +="#BORRADO: "+FILE_POS+(char)13;;
	      	respuesta +="OK"+(char)13;
	        }
			else if (aux.indexOf ("AT#VUELCALOG") == 0)
			{
	      	if (toyconectao==4)
	      	{
	      		// The older log is sent first. The current log follows only if the link is still
	      		// in state 4.
	      		EnviaGrabado(FILE_POS2);
	      		respuesta="OK:"+FILE_POS2+(char)13;
	      		
	      		 if (toyconectao==4)
	      			{
	      			 EnviaGrabado(FILE_POS);
	      			 respuesta +="OK:"+FILE_POS+(char)13;
	      			 }	      		
	      	}
	      	else{
	      		respuesta="ERROR:NO CONECTADO"+(char)13;
	      	}
	        }
			else if (aux.indexOf ("AT#UPDATE=") == 0)
			{
				int index   = aux.indexOf('=');
				aux= bufcmd.substring (index + 1).trim();
				
				if(aux.length()<=0) {
					respuesta="ERROR SINTAXIS"+(char)13;
				}
				else{
					try {
						// Passes the given argument and the APN settings to AT^SJOTAP.
						sendAT("AT^SJOTAP=,"+aux+",a:,,,gprs,"+ApnName+","+ApnUsr+","+ApnPwd+",8.8.8.8");
						respuesta="OK"+(char)13;
					} catch (Exception e) {
						respuesta="ERROR"+(char)13;
					}
				}
			}
			else if (aux.indexOf ("AT#UPDATE") == 0)
			{
				// ACTUALIZANDO!!!
				
				Watchdog.start(0);
				
				  // Failed sends come back from sendAT as text starting with "ERROR", which is how
				  // failure is detected here.
				  if (sendAT("AT^SJOTAP").startsWith("ERROR")) {
					respuesta="#ERROR OTAP"+(char)13;
				}
				else {
					respuesta="#I: ACTUALIZANDO..."+(char)13;
				}
			}
			else if (aux.indexOf ("AT#AUTORESET") == 0)
			{
				respuesta="OK"+(char)13;
	    	  
			}
			else if (aux.indexOf ("AT#CALLBACK") == 0)
			{
				// An active call is hung up first, then the last caller is dialled. The dial is
				// dropped while the dial guard is running.
				if (LlamadaNumero.trim().length()>0){
					if (flag_llamada==1){
						try{
							sendATLlamada("ATH",PasivAT);
							Thread.sleep(1);
						}
						catch(Exception e){}
					}

					sendATLlamada("ATD"+LlamadaNumero,PasivAT);

					respuesta="#CALLBACK: "+LlamadaNumero+(char)13+"OK"+(char)13;
				}else{
					respuesta="#NO CALL"+(char)13;
				}
			}
			else if (aux.indexOf ("AT#REGISTRADO") == 0)
			{
				// Forces the registered flag without asking the network, so the next check may
				// launch a socket.
				Registrado=true;
				respuesta="OK"+(char)13;
	    	  
			}
			else if (aux.indexOf ("AT#DESCONEX") == 0)
			{
				flag_comprueba_conexion = true;
				respuesta="OK"+(char)13;
	    	  
			}
			
			
			
			else if (aux.indexOf ("AT#APIREST=") == 0)
			{
				  System.out.println("#SHELL:"+bufcmd);
				  int index   = aux.indexOf('=');
					aux= bufcmd.substring (index + 1).trim();
					
					if(aux.length()<=0) {
						respuesta="ERROR SINTAXIS"+(char)13;
					}
					else{
						// The given URL is fetched with GET; the reply is the raw body or "ERROR".
						aux = getApiRest(aux);
						respuesta=aux+(char)13;
					}
				}
			else if (aux.indexOf ("AT#GET_OP_RDR=") == 0)
			{
				  System.out.println("#SHELL:"+aux.substring(0, aux.indexOf('=')+1));
				  int index   = aux.indexOf('=');
					aux= bufcmd.substring (index + 1).trim();
					
					if(aux.length()<=0) {
						respuesta="ERROR SINTAXIS"+(char)13;
					}
					else{
						// Expects URL, six credential fields, the chip number and a maximum count,
						// split on commas into nine slots.
						String [] params = {"","","","","","","","",""};
						split(aux, ',', 0, params);
						aux = getRDROperaciones(params);
						respuesta=aux+(char)13;
					}
				}
			else if (aux.indexOf ("AT#CONF_OP_RDR=") == 0)
			{
				  System.out.println("#SHELL:"+aux.substring(0, aux.indexOf('=')+1));
				  int index   = aux.indexOf('=');
					aux= bufcmd.substring (index + 1).trim();
					
					if(aux.length()<=0) {
						respuesta="ERROR SINTAXIS"+(char)13;
					}
					else{
						String [] params = {"","","","","","","","",""};
						// Expects URL, six credential fields and the operation identifier.
						split(aux, ',', 0, params);
						aux = confirmarRDROperacion(params);
						respuesta=aux+(char)13;
					}
				}
			
			else if (aux.indexOf ("AT#BORRASMS") == 0)
			{

				// Always answers OK in practice, since deleteSMS cannot fail (see there).
				if (deleteSMS()==true)
					respuesta ="OK"+(char)13;
				else
					respuesta ="ERROR SMS"+(char)13;

			}
			else if (aux.startsWith("AT#LOGIN"))
			{
				// Returns the login frame text without sending it.
				respuesta=GPS_LOGIN+IMEI+','+
				VERSION+','+
				Vehiculo+','+
				SIM_ID+','+
				TipoModem+','+
				SerieModem+GPS_END;
			}




			else{
				respuesta="ERROR"+(char)13;
			}
	      }

	      catch (IOException err1){
	      	respuesta="ERROR"+(char)13;
	      	System.out.println("#ERROR: 8");
	      }

		return  respuesta;

	}

	/**
	 * Shell port at 115200 baud. Both streams are needed, because it carries commands in and
	 * replies and events out.
	 */
	private boolean InicializaPuertoSerie( ) {

	      try {
	    	  RS232 = (CommConnection) Connector.open("comm:COM0;baudrate=115200");
	    	  comOut = RS232.openOutputStream();
	    	  comIn = RS232.openInputStream();
	         return true;
	      }
	      catch (IOException err) {
	         System.out.println("#ERROR: 12");
	         return false;
	      }

	   }

	/**
	 * GPS port at 9600 baud. Only an input stream is opened.
	 */
	private boolean InicializaPuertoGPS( ) {

	      try {
	    	  RS232_2 = (CommConnection) Connector.open("comm:COM1;baudrate=9600");
	    	  gpsIn = RS232_2.openInputStream();
	         return true;
	      }
	      catch (IOException err) {
	         System.out.println("#ERROR: 12_2");
	         return false;
	      }

	   }


	/**
	 * Sends only in state 4 and only non-empty text. ISO-8859-1 gives one byte per character, so
	 * the string length equals the byte count passed on.
	 */
	private void EnviaTcp(String cadena) {
		 try {
			 if ((toyconectao==4) && (cadena.length()>0)){
			 	EnviaTcp(cadena.getBytes("ISO-8859-1"),cadena.length());
			 }
		 }
		 catch (Exception Es){
			 System.out.println("#ERROR: 13");
		 }
	}

	/**
	 * Synchronized on the MIDlet, so the main loop and the listener threads never interleave
	 * writes. A failure sets state 0, clears the launch guard and closes the socket, so the next
	 * connection check reconnects.
	 */
	private synchronized void EnviaTcp(byte []buf, int lng) {


		try {


			System.out.println("#I: Enviando TCP: "+tcpOut.toString());

		} catch (Exception e) {
			
			System.out.println("#ERROR: Enviando TCP");
			toyconectao=0;
			conexion_lanzada=false;
			try{if (sc!=null) sc.close();}catch(Exception e3){System.out.println("#I: ERROR sc.close");}

			e.printStackTrace();
		}
		try {
			tcpOut.write(buf,0,lng);

		} catch (Exception e) {
			System.out.println("#ERROR: Enviando TCP");
			toyconectao=0;
			conexion_lanzada=false;
			try{if (sc!=null) sc.close();}catch(Exception e3){System.out.println("#I: ERROR sc.close");}
			e.printStackTrace();
		}

	}


	private synchronized void EnviaTcpOld(byte [] buf, int lng) {

		try {

			if ((toyconectao==4) && (lng>0)){  //Si esta conectado

				Watchdog.start(30); // Start Watchdog for 30 seconds
				sendAT("AT^SISW=0,"+lng+",0",  "^SISW: 0");
				tcpOut.write(buf,0,lng);

			}

		} catch (Exception e) {
			System.out.println("#ERROR: 14");
		}

	}

/**
 * Announces the length on service 4 with AT^SISW, then writes the payload. Errors are only logged.
 */
private synchronized void EnviaFTP(byte [] buf, int lng) {

		
		try {

			if (toyconectao4==4){  //Si esta conectado
				
				Watchdog.start(30); // Start Watchdog for 30 seconds
				String cadena = "AT^SISW=4,"+lng+",0";
				sendAT(cadena,  "^SISW: 4");
				tcpOut.write(buf,0,lng);

			}

		} catch (Exception e) {
			System.out.println("#ERROR: 14");
		}

	}


	/**
	 * config.cfg holds "vehicle;pin;apn;user;password;server;port;x;interval;flag;". The eighth
	 * field is skipped; GrabaParams writes it as "1". A flag starting with 'B' sets VServer to 1.
	 * The file is read with one 200-byte read. Any error stops parsing and keeps the fields
	 * already parsed.
	 */
	private void leeParams() {

		String caddef;
		String cadena = "";
		FileConnection fconn = null;
		InputStream in = null;
		int tam;
		int pos,posa;

		try {

			//Usar fichero
			byte buf[] = new byte[200];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);

			fconn = (FileConnection) Connector.open(FILE_CONFIG);

			if (!fconn.exists()){
				//Sin fichero: parametros del JAD
				leeParamsJad();
				System.out.println("Leo config.cfg");
				return;
			}

			tam = (int) fconn.fileSize(); //Limit in 200 bytes...

			in = fconn.openInputStream();
			in.read(buf, 0, tam);

			baos.write(buf, 0, tam);

			cadena+=baos.toString();

			caddef = "#CONFIG: "+cadena+(char)13;
			EnviarSerie(caddef);

	        pos = cadena.indexOf(';');
	        Vehiculo= cadena.substring(0,pos);

	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        simPin		  = cadena.substring(posa,pos);

	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
			ApnName =cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ApnUsr = cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ApnPwd	= cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ServerAddress	= cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ServerPort	= cadena.substring(posa,pos);
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
			
			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        
			// The interval sets both the base period and the current send period.
			TiempoEnvioTCP=smInterval=Integer.parseInt(cadena.substring(posa,pos));

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
			
			if (cadena.charAt(posa)=='B') VServer=1; else VServer=0;				
			
			 in.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 16");}

	}

	/**
	 * An empty argument rebuilds the text from the current settings in the layout leeParams reads.
	 * Any other text is written as given. The new contents are echoed to the shell.
	 */
	private void GrabaParams(String caddef) {

		String cadena = "";
		FileConnection fconn = null;
		OutputStream out = null;    //OutputStream (Writer)

		try {

			fconn = (FileConnection) Connector.open(FILE_CONFIG);

			if (!fconn.exists()){
				fconn.create();
			}

			out = fconn.openOutputStream(0);

			if (caddef==""){
				cadena=Vehiculo+';'+simPin+';'+ApnName+';'+ApnUsr+';'+ApnPwd+';'+
				ServerAddress+';'+ServerPort+';'+"1;"+
				smInterval+';';
				if (VServer>0) cadena=cadena+"B;"; else cadena=cadena+"0;";
			}
			else{
				cadena=caddef;
			}

			caddef = "#CONFIG: "+cadena+(char)13;
			EnviarSerie(caddef);

			out.write(cadena.getBytes(), 0, cadena.length());

			//Cerrar salida
			out.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 17");}

	}
	
	/**
	 * bus.cfg holds "vehicle;company;fuel;". A missing file leaves the defaults.
	 */
	private void leeParamBus() {
		String cadena = "";
		FileConnection fconn = null;
		InputStream in = null;



		try {
			//Usar fichero
			int tam;

			byte buf[] = new byte[200];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);

			fconn = (FileConnection) Connector.open(FILE_BUS);

			if (!fconn.exists()) return ;

			tam = (int) fconn.fileSize(); 
			
			in = fconn.openInputStream();
			in.read(buf, 0, tam);

			baos.write(buf, 0, tam);

			cadena  = baos.toString();

	        int pos = cadena.indexOf(';');
	        Vehiculo= cadena.substring(0,pos);

	        int posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        Empresa  = cadena.substring(posa,pos);

	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FuelCap  = cadena.substring(posa,pos);

	        in.close();
		     fconn.close();


		} catch (Exception e) { System.out.println("#ERROR: 16.2");}



	}
	
	private void GrabaParamBus(String caddef) {

		String cadena = "";
		FileConnection fconn = null;
		OutputStream out = null;    //OutputStream (Writer)

		try {

			fconn = (FileConnection) Connector.open(FILE_BUS);

			if (!fconn.exists()){
				fconn.create();
			}

			out = fconn.openOutputStream(0);

			if (caddef==""){
				// Same layout leeParamBus reads.
				cadena = Vehiculo+';'+Empresa+';'+FuelCap+';';
			}
			else{
				cadena=caddef;
			}

			out.write(cadena.getBytes(), 0, cadena.length());

			//Cerrar salida
			out.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 17.2");}

	}
	
	/**
	 * Used only when config.cfg is missing. Each attribute that is absent or literally "null"
	 * leaves the default. sm_interval sets smInterval only; TiempoEnvioTCP keeps its default until
	 * the next fix recomputes it.
	 */
	private void leeParamsJad() {

		try{

			String temp = getAppProperty("file_size_max");
			if (!(( temp==null) || (temp.equals("null")))){
				maxfileSize	  = Long.parseLong(	temp		);
			}
			temp = getAppProperty("sm_interval");

			if (!(( temp==null) || (temp.equals("null")))){
				smInterval = Integer.parseInt( temp);
			}

			temp = getAppProperty("sim_pin");
			if (!(( temp==null) || (temp.equals("null")))){
				simPin		  = temp	;
			}

			temp = getAppProperty("ApnName");
			if (!(( temp==null) || (temp.equals("null")))){
				ApnName	= temp	;
			}

			temp = getAppProperty("ApnUsr");
			if (!(( temp==null) || (temp.equals("null")))){
				ApnUsr =temp		;
			}

			temp = getAppProperty("ApnPwd");
			if (!(( temp==null) || (temp.equals("null")))){
				ApnPwd=temp			;
			}

			temp = getAppProperty("ServerAddress");
			if (!(( temp==null) || (temp.equals("null")))){
				ServerAddress= temp		;
			}

			temp = getAppProperty("ServerPort");
			if (!(( temp==null) || (temp.equals("null")))){
				ServerPort	  = temp  ;
			}


			temp = getAppProperty("Vehiculo");
			if (!(( temp==null) || (temp.equals("null")))){
				Vehiculo	  = temp;
			}

		}
		catch (Exception E){}
	}

	/**
	 * serial.cfg holds "type;series;". A missing file leaves "0" for both.
	 */
	private void leeParamFabrica() {

		String cadena = "";
		FileConnection fconn = null;
		InputStream in = null;

		try {
			//Usar fichero
			int tam;

			byte buf[] = new byte[200];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);

			fconn = (FileConnection) Connector.open(FILE_SERIAL);

			if (!fconn.exists()) return ;

			tam = (int) fconn.fileSize(); 
			
			in = fconn.openInputStream();
			in.read(buf, 0, tam);

			baos.write(buf, 0, tam);

			cadena  = baos.toString();

	        int pos = cadena.indexOf(';');
	        TipoModem= cadena.substring(0,pos);

	        int posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        SerieModem  = cadena.substring(posa,pos);

	        in.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 16.1");}

	}

	private void GrabaParamFabrica() {

		String cadena = "";
		FileConnection fconn = null;
		OutputStream out = null;    //OutputStream (Writer)

		try {

			fconn = (FileConnection) Connector.open(FILE_SERIAL);

			if (!fconn.exists()){
				fconn.create();
			}

			out = fconn.openOutputStream(0);

			cadena=TipoModem+';'+SerieModem+';';

			out.write(cadena.getBytes(), 0, cadena.length());

			//Cerrar salida
			out.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 17.1");}

	}

	/**
	 * Switches to text mode, selects storage and message indication, and waits for the ">" prompt.
	 * The text is then sent ending in Ctrl-Z, as SMS text mode requires. Success needs "+CMGS:" in
	 * the reply after its first character.
	 */
	public synchronized boolean sendSM(String number, String text){

		int t;

		try {

			Watchdog.start(30); // Start Watchdog for 30 seconds

			sendAT("at+cmgf=1");
			sendAT("at+cpms=\"mt\",\"mt\",\"mt\"");
			sendAT ("at+cnmi=2,2");

			sendAT ("at+cmgs=\""+number+"\"", ">");

			t=sendAT(text+'\032',"OK").indexOf("+CMGS:");
			if (t>0) return true; else return false;
			}
		catch (Exception e) { System.out.println("#ERROR: 19 SMS");return false;}
	}

	/**
	 * Deletes message slots 1 to 25. sendAT(String) never throws, so this always returns true.
	 */
	public boolean deleteSMS(){

		int t;

		try {
			for (t=1;t<=25;t++){
			sendAT ("at+cmgd="+(t));
			}
			return true;
			}
		catch (Exception e) { return false;}
	}

	/**
	 * Appends a carriage return and blocks on the main channel. A reply without the expected text
	 * counts as a failure. Failures return "ERROR!" plus CR instead of throwing, so callers must
	 * check the text. Synchronized on the MIDlet, so it also waits for EnviaTcp and EnviarSerie.
	 */
	public synchronized String sendAT(String cmd, String response) throws ATCommandFailedException {
		try {
			String resp = ATCmd.send (cmd + '\r');
			if (resp.indexOf (response) < 0) {
				System.out.println(resp);
				throw new ATCommandFailedException("Respuesta incorrecta al comando "+cmd);
			}
			
			return resp;
		} catch (Exception e) {
			System.out.println("#ERROR: 20 - "+cmd);
			return "ERROR!"+(char)13;
		}
	}

	/**
	 * Convenience form that expects "OK"; it never throws.
	 */
	public String sendAT(String cmd)  {
	try{
		return(sendAT(cmd, "OK"));
	}
	catch (Exception e) { return "ERROR "+cmd;}
	}

	public synchronized void sendAT(String cmd, ATCommandResponseListener ATCResp)  {
		try{
			ATCmd.send(cmd+'\r', ATCResp);
		}
		catch (Exception e) { e.printStackTrace();System.out.println("#ERROR: ATCResponder");}
	}

	/**
	 * A third character of 'D' or 'd' marks a dial. It is dropped while the guard is running, and
	 * otherwise arms the guard for 4 ticks, so a second dial within about four seconds is ignored.
	 * Commands shorter than three characters throw and are only logged.
	 */
	public synchronized void sendATLlamada(String cmd, ATCommandResponseListener ATCResp)  {
		try{

			if ((cmd.charAt(2)=='D') || (cmd.charAt(2)=='d')){
				if (TiempoDiscado!=0) return;
				TiempoDiscado=4;   //4 segundos mínimo
			}
			ATLlamada.send(cmd+'\r', ATCResp);
		}
		catch (Exception e) { System.out.println("#ERROR: 20 ATLlamada");}
	}

	public synchronized void sendATAuxiliar(String cmd, ATCommandResponseListener ATCResp)  {
		try{
			ATCmdAuxiliar.send(cmd+'\r', ATCResp);
		}
		catch (Exception e) { System.out.println("#ERROR: 20 ATAuxiliar");}
	}



	/**
	 * Rotates the log first if needed, then appends "vehicle,machine,fix" plus a carriage return
	 * at the end of FILE_POS. The carriage return is the record separator that EnviaGrabado splits
	 * on.
	 */
	private void saveLocation() {
		//Método que graba el registro enviado en la cadena UltGps en el archivo posnt.txt

		try {

			if (UltGps == null)
				return;
			if (UltGps.length() == 0)
				return;

			Watchdog.start(30); // Start Watchdog for 30 seconds
			IntercambiarArchivo();
			Watchdog.start(30); // Start Watchdog for 30 seconds

			String Data = Vehiculo+','+Maquina+','+UltGps+(char)13;

			FileConnection fconn = null;
			OutputStream os = null;
			fconn = (FileConnection) Connector.open(FILE_PATH + FILE_POS);

			if (!fconn.exists())
				fconn.create();


			long fileSize = fconn.fileSize();

			os = fconn.openOutputStream(fileSize);

			os.write(Data.getBytes(), 0, Data.length());

			os.close();
			fconn.close();

		} catch (Exception e) {
			System.out.println("#ERROR: 22");
		}
	}


	/**
	 * Replays a log only in state 4. Each CR-terminated record is wrapped in GPS_POS and GPS_END
	 * and sent in batches over 800 characters, with a final unterminated line still sent. The file
	 * is deleted only if the link is still up at the end; otherwise it stays for the next replay.
	 * The watchdog is restarted every 700 bytes.
	 */
	private void EnviaGrabado(String Archivo){

		FileConnection fconn = null;
		int ch;
		int i = 0;
		int j=0;
		InputStream is = null ;
		String acumulado="";
		String cad = "";

		//ABRE y verifica ARCHIVO

		try {
			if (toyconectao!=4) return ;

			Watchdog.start(30); // Start Watchdog for 30 seconds  

			fconn = (FileConnection) Connector.open(FILE_PATH+Archivo);

			if (!fconn.exists()) {fconn.close() ; return ;}

			if (fconn.fileSize()==0) {
				System.out.println("#ERROR: "+Archivo+" vacio");
				fconn.close() ;
				return ;
				}

		}
		catch (Exception e) {System.out.println("#ERROR: 27.1");}

		//LEE FICHERO ENVIANDO
		try
		{
			Watchdog.start(30); // Start Watchdog for 30 seconds
			EnviarSerie("#ENVIO: "+Archivo+(char)13);


			is = fconn.openInputStream();
			while (true ) {
				j++;
				if (j>700){
					j=0;
					Watchdog.start(30);
				}
				try
				{
					ch = is.read();
				}
				catch (Exception e ){
					System.out.println("#ERROR: 26");
					fconn.close() ;
					return;
				};

				if (ch == 13) {
					acumulado=acumulado+ GPS_POS+cad+GPS_END;
					if (acumulado.length()>800){
						EnviaTcp(acumulado);
						acumulado="";
					}
					cad = "";
					i = 0;
					continue;
				}

				if (ch == -1) {        //Fin de fichero
					if (i>0) {     //Alguna linea sin terminar?
						acumulado=acumulado+ GPS_POS+cad+GPS_END;
					}
					if (acumulado.length()>0){
						EnviaTcp(acumulado);
						System.out.println("#FIN DE FICHERO");
					}
					is.close();

					if (toyconectao!=4){	//Enlace caido: el archivo queda para el proximo envio
						fconn.close();
						EnviarSerie("#ENVIO ERROR"+(char)13);
						return ;
					}
					fconn.delete();
					fconn.close();
					EnviarSerie("#ENVIO OK"+(char)13);
					return ;
				}
				cad += String.valueOf((char) ch);
				i++;
			}
		}
		catch (Exception e){
		 EnviarSerie("#ENVIO ERROR"+(char)13);
		}
	}

	/**
	 * Returns false when opening or deleting throws, for example when the file does not exist.
	 */
	private boolean BorrarArchivo(String Archivo){
		try{

			FileConnection  fconn = null;
			fconn = (FileConnection) Connector.open(FILE_PATH+Archivo);
			fconn.delete();   				    //Borrado completo
			fconn.close();

			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates FILE_POS if it is missing. Once it reaches maxfileSize, FILE_POS2 is deleted and
	 * FILE_POS renamed to it, so the next write starts a fresh FILE_POS. At most two logs are
	 * kept. A failure to read the size returns false before any rotation.
	 */
	private boolean IntercambiarArchivo(){

		FileConnection fconn = null;
		long tamano = 0;

		//Comprueba si existe el fichero
		try{
			fconn = (FileConnection) Connector.open(FILE_PATH+FILE_POS);
			if (!fconn.exists()){
				fconn.create();
			}

			tamano = fconn.fileSize();
			fconn.close() ;
		}
		catch (Exception e) {
			return false;
		}

		// Si el tamaño del fichero es correcto.
		if (tamano < maxfileSize) return true;

		try{
			//Borra archivo historico
			fconn = (FileConnection) Connector.open(FILE_PATH+FILE_POS2);
			if (fconn.exists())	fconn.delete() ;
			fconn.close() ;
		}
		catch (Exception e){
			System.out.println("#ERROR: BORRAR "+FILE_POS2);
		}

		try
		{
			//Renombra el archivo posnt.txt
			fconn = (FileConnection) Connector.open(FILE_PATH+FILE_POS);
			if (fconn.exists()) fconn.rename(FILE_POS2);
			fconn.close() ;
			return true;
		}
		catch (Exception e) {
			return false;
		}

	}

	/**
	 * Reads what the socket has buffered into a 1000-byte buffer, mapping each byte to one
	 * character. Reads under two bytes are ignored. A SERVER_ACK message updates VServer and
	 * resets the heartbeat. AT lines are dispatched like shell lines, with replies going back over
	 * TCP. Any other data is announced on the serial port as "#R: n" and then passed through
	 * unchanged.
	 */
	private void TrataTcp() {
		int lng=0;
		int index=0;
		int iaux;
		String aux="";
		String bufcmd="";
		byte buf [] = new byte [1000];

		try {

			iaux=tcpIn.available();
			if (iaux <=0) return;

			lng = tcpIn.read(buf,0,iaux);

			if (lng<2) return;

			bufcmd="";

			for (index=0;index<lng;index++) bufcmd=bufcmd+((char)(buf[index]));

			//ORDEN RECIBIDA DEL SERVIDOR?
			if (bufcmd.startsWith(SERVER_ACK)){

				try{
					iaux = Integer.parseInt(bufcmd.substring(bufcmd.indexOf('=') + 1, bufcmd.length()));
					VServer=iaux;
					// A positive server value seen while the heartbeat is idle forces an immediate
					// position send.
					if ((VServer>0) &&(flag_HeartBeat==0)){
						flag_envia_tcp=true;
					}
					System.out.println("#BtkServer: "+VServer);
				}
				catch(Exception E)
				{
					System.out.println("#ERROR SERVERACK");
				}

				flag_HeartBeat=0;     //Heart beat recibido

				return; //Acabo!

			}

			//PROCESA ORDEN TCP
			if (EsAT_Valido(bufcmd)){

				if (EsAT_Propio(bufcmd)){
					EnviaTcp(ProcesaAT_Propio(bufcmd));
				}
				else if(EsAT_Llamada(bufcmd)){
     			   sendATLlamada(bufcmd,InternetAT);
				}
				else{
      			   sendATAuxiliar(bufcmd,InternetAT);
				}

			}
			else{
	   		   aux="#R: "+lng+(char)13;
	   		   if (EnviarSerie(aux)==true) comOut.write(buf,0,lng);
	   		   System.out.println(aux);
			}

		} catch (Exception err1) { System.out.println("#ERROR: 24");}
	}


   /**
    * Splits from index ini on sep into out and returns the index of the last field written, or -1
    * on failure. For "a,b,c": out[0] is "a", then pos moves from 1 to 3, which equals the last
    * separator, so "b" and "c" follow and 2 is returned. Text without a separator, or more fields
    * than out holds, returns -1.
    */
   private int split(String cadena, char sep, int ini, String [] out)  {

		int pos,posa,i;
		int fin;

		try{

			i=-1;
			pos=cadena.indexOf(sep,ini);
			fin=cadena.lastIndexOf(sep);

			out[0]=cadena.substring(ini,pos);

			i=1;
			while(true)
			{
				posa=pos+1;
				if (pos==fin){
					out[i]=cadena.substring(posa);
					break;
				}

				pos=cadena.indexOf(sep,posa);
				out[i]=cadena.substring(posa,pos);
				++i;
			}
			return i;
		}
		catch (Exception e) {
			return -1;
		}
	}


   /**
    * Synchronized so lines from the main loop and the listener threads do not mix on the port. It
    * returns false on an I/O error; comOut must already be open.
    */
   private synchronized boolean EnviarSerie(String cadena){


	   try {

		   comOut.write(cadena.getBytes());
		   
		   return true;
	   } catch (IOException err1) {
		  System.out.println("#ERROR: 3 COM");
	   }

	   return false;

   }
   
   
   /**
    * config2.cfg starts with two ignored fields, written as ";;" by GrabaParams2, followed by
    * address 2, port 2, address 3, port 3, FTP server, port, type, user, password and file. The
    * service flags are derived after parsing, even when parsing stopped early: a service is on
    * only when both its address and port are non-empty, and FTP needs only a server, with the port
    * defaulting to 21.
    */
   private void leeParams2() {

		String caddef;
		String cadena = "";
		FileConnection fconn = null;
		InputStream in = null;
		int tam;
		

	   Servicio4   =false;
	   Servicio3   =false;
	   Servicio2   =false;
	   
	   int posa=0;
	   int pos=0;

		try {

			//Usar fichero
			byte buf[] = new byte[200];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(200);

			fconn = (FileConnection) Connector.open(FILE_CONFIG2);

			if (!fconn.exists()){
				return;
			}

			tam = (int) fconn.fileSize(); //Limit in 200 bytes...

			in = fconn.openInputStream();
			in.read(buf, 0, tam);

			baos.write(buf, 0, tam);

			cadena+=baos.toString();

			caddef = "#CONFIG2: "+cadena+(char)13;
			EnviarSerie(caddef);

			
	       pos = cadena.indexOf(';');

	       posa=pos+1;
	        pos = cadena.indexOf(';',posa);	        
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);	
	        ServerAddress2 = cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ServerPort2  = cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ServerAddress3   = cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        ServerPort3  = cadena.substring(posa,pos);
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpServer  = cadena.substring(posa,pos);
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpPort   = cadena.substring(posa,pos);

			posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpType  = cadena.substring(posa,pos);
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpUsr   = cadena.substring(posa,pos);

	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpPwd  = cadena.substring(posa,pos);
	        
	        posa=pos+1;
	        pos = cadena.indexOf(';',posa);
	        FtpFile   = cadena.substring(posa,pos);
	        

	        in.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 16.2");}
		
		if (!((("").equals (ServerAddress2)) || (("").equals (ServerPort2)))) Servicio2   =true;
		if (!((("").equals (ServerAddress3)) || (("").equals (ServerPort3)))) Servicio3   =true;
		if (!("").equals (FtpServer)) Servicio4  =true;
		if (Servicio4 && ("".equals (FtpPort))) FtpPort="21";

	}

	/**
	 * An empty argument rebuilds the text from the current settings in the layout leeParams2
	 * reads. Other text is stored as given.
	 */
	private void GrabaParams2(String caddef) {

		try {
		String cadena = "";
		FileConnection fconn = null;
		OutputStream out = null;    //OutputStream (Writer)

		
			fconn = (FileConnection) Connector.open(FILE_CONFIG2);

			if (!fconn.exists()){
				fconn.create();
			}

			out = fconn.openOutputStream(0);

			if (caddef==""){
				cadena=";;"+ServerAddress2+';'+ServerPort2+';'+ServerAddress3+';'+ServerPort3+';'+FtpServer+';'+
				FtpPort+';'+FtpType+';'+FtpUsr+';'+FtpPwd+';'+FtpFile+';';
			}
			else{
				cadena=caddef;
			}

			caddef = "#CONFIG2: "+cadena+(char)13;
			EnviarSerie(caddef);

			out.write(cadena.getBytes(), 0, cadena.length());

			//Cerrar salida
			out.close();
		     fconn.close();

		} catch (Exception e) { System.out.println("#ERROR: 17.2");}

	}
	
	/**
	 * && binds tighter than ||, so the test means "service 2 ready and '2' requested, or service 3
	 * ready and '3' requested". The length is announced with AT^SISW on that service before the
	 * write.
	 */
	private void EnviaUdp(byte []buf, int lng, char PServicio) {

		try {

			if ((toyconectao2==4) && (PServicio=='2') || (toyconectao3==4) && (PServicio=='3')){  //Si esta conectado

				Watchdog.start(30); // Start Watchdog for 30 seconds
				String cadena="AT^SISW="+PServicio+","+lng+",0";
				sendAT(cadena,  "^SISW: "+PServicio);
				tcpOut.write(buf,0,lng);

			}

		} catch (Exception e) {
			System.out.println("#ERROR: 14.2:"+PServicio);
		}

	}

	
	/**
	 * Runs AT^SMONI and splits from the "^SMONI:" marker. If the first field contains "3G", fields
	 * 5 to 8 are used with field 4 as the level; otherwise fields 3 to 6 with field 2. The level
	 * is raised by 110, so a value of -75 gives 35. Any failure returns an empty string, so
	 * callers skip the cell data.
	 */
	private String GetLBS(){
		
		String aux="";
		
		try{
			aux=sendAT("AT^SMONI","OK");
			System.out.println("#SMONI:"+aux);
			int i = aux.indexOf("^SMONI:");
			
			String [] campos = new String[20];
			
			split(aux,',',i,campos);
			
				if (campos.length>3){
					if (campos[0].indexOf("3G")>=0){  //STATUS 3G
						int rxlevel = Integer.parseInt(campos[4])+110;
						aux=campos[5]+","+campos[6]+","+campos[7]+","+campos[8]+","+String.valueOf(rxlevel);
						}
						else{	 //STATUS 2G
							int rxlevel = Integer.parseInt(campos[2])+110;
							aux=campos[3]+","+campos[4]+","+campos[5]+","+campos[6]+","+String.valueOf(rxlevel);
						}
				}
			
			return aux;
		}
		catch (Exception ee){
			System.out.println("#ERROR LBS");
			return "";
		}
		
	}
	
	//Escapa los caracteres reservados de XML
	private String escapeXml(String s) {
		// Replaces the five XML special characters with entities, so "a<b&c" becomes
		// "a&lt;b&amp;c". null is returned unchanged.
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * params[0] is the URL, params[1..6] are the credentials and params[7] is the operation id.
	 * Each value is escaped into a SOAP body and POSTed with the GPRS profile appended to the URL.
	 * A non-200 status gives an error reply. The body is read by Content-Length when one is given,
	 * otherwise to end of stream. The result is the text between the result tag and the next '<'.
	 */
	private String confirmarRDROperacion(String[] params) {
		
		String url = params[0];
		
		String xml_string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				"<soap:Envelope"+
			        " xmlns:"+"xsi"+"="+"\"http://www.w3.org/2001/XMLSchema-instance\""+
			        " xmlns:"+"xsd"+"="+"\"http://www.w3.org/2001/XMLSchema\""+
			        " xmlns:"+"soap"+"="+"\"http://schemas.xmlsoap.org/soap/envelope/\">"+
			        "<soap:Header><Credenciales xmlns=\"http://tempuri.org/\">"+
			        "<CodigoEmpresa>"+escapeXml(params[1])+"</CodigoEmpresa>"+
			        "<CodigoAgencia>"+escapeXml(params[2])+"</CodigoAgencia>"+
			        "<CodigoPuntoVenta></CodigoPuntoVenta>"+
			        "<NivelCredencial>"+escapeXml(params[3])+"</NivelCredencial>"+
			        "<ClaveCredencial>"+escapeXml(params[4])+"</ClaveCredencial>"+
			        "<NombreUsuario>"+escapeXml(params[5])+"</NombreUsuario>"+
			        "<ContraseniaUsuario>"+escapeXml(params[6])+"</ContraseniaUsuario>"+
			        "</Credenciales>"+
			        "</soap:Header>"+
			        "<soap:Body>"+
			        "<ConfirmarRecargaTarjeta xmlns=\"http://tempuri.org/\">"+
			        "<IdentificadorOperacionRecarga>"+escapeXml(params[7])+"</IdentificadorOperacionRecarga>"+
			        "<ResultadoLlamada>result</ResultadoLlamada>"+
			        "</ConfirmarRecargaTarjeta>"+
			        "</soap:Body>"+
			        "</soap:Envelope>";
		 
	  HttpConnection c =null;
	  InputStream	is = null;
	  OutputStream  os =null;
	  
	  
	  String output="";
	  
	  String connProfile = ";bearer_type=gprs"+";access_point="+ApnName+";username="+ApnUsr + ";password="+ApnPwd	+ ";dns=8.8.8.8" + ";timeout=5";
	  System.out.println("Inicianco conexion RDR: "+url);
	 
	  try{
	        	
	        		String param = url + connProfile;
	        
	        		c =(HttpConnection) Connector.open(param);
	        		
	        	 c.setRequestMethod(HttpConnection.POST);  
		        
		         c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		         c.setRequestProperty("Content-Length",Integer.toString(xml_string.length()));
		         c.setRequestProperty("SOAPAction", "\"http://tempuri.org/ConfirmarRecargaTarjeta\"");  
	        	
	        		
	        		  os = c.openOutputStream();
		             os.write(xml_string.getBytes());  
		               
		             // now try to make the connection
		 		      int rc = c.getResponseCode();
		 		      if (rc != HttpConnection.HTTP_OK) {
		 		    	    System.out.println("ERROR Conexion con API-REST "+rc);
		 		    	  
		 		    	return "CONF_OP_RDR: ERROR CONEXION RDR";
		 		      }
		 		     
		 		    System.out.println("Conexion con API-REST establecida");
		
	              	
			              is = c.openInputStream();
			              
			             
			              String type = c.getType();
			              
			              System.out.println("Conexion con RDR type:" +type); 
	 
			              int len = (int)c.getLength();
			              		              
			              System.out.println("RDR length:" + Integer.toString(len)); 
			              
			              if (len <= 0) {
	
			            	     int ch;
			            	     
			            	     while ((ch = is.read()) != -1) {		 
			            	    	 	output +=(char)ch;
				               }
				            }    
			              else{
				              int bytesread = 0;   
				              byte[] data = new byte[len];   
				              int actual = 0;   
				              while((bytesread != len) && (actual != -1))
				              {                 
				                  actual = is.read(data, bytesread, len - bytesread);                
				                  bytesread += actual;
								}
								
				              output = new String(data);
			              }
			             
		              int tagIndex = 0;			              
		              int closeIndex = 0;
		              String cad="";
		              		              			              		              
		              tagIndex = output.indexOf("<ConfirmarRecargaTarjetaResult>");
		          	  closeIndex = output.indexOf('>', tagIndex);
		          	  // "<ConfirmarRecargaTarjetaResult>OK</…>" yields "CONF_OP_RDR: OK".
		          	  cad = output.substring(closeIndex + 1, output.indexOf('<', tagIndex + 1));
		          		 
		              c.close();
	              
	              return "CONF_OP_RDR: "+cad;
		           		  
	  } catch (ClassCastException e) {
          System.out.println("ERROR Conexion con API-REST ");
           e.printStackTrace();
           return "CONF_OP_RDR: ERROR";
      } 
	  catch (IOException ioe) {
          ioe.printStackTrace();
          return "CONF_OP_RDR: ERROR";
      }
	  finally {

	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }

	        if (c!=null){
	            try {
	                c.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }

	    }
		
	}
	
	/**
	 * Same request pattern as confirmarRDROperacion, with params[7] as the chip number and
	 * params[8] as the maximum operation count. Each OperacionTarjeta element becomes one line
	 * "OP_TJ: n>" followed by its identifier and four more values. The reply starts with the
	 * number of operations found.
	 */
	private String getRDROperaciones(String[] params) {
		
		String url = params[0];
		
		String xml_string = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
				"<soap:Envelope"+
			        " xmlns:"+"xsi"+"="+"\"http://www.w3.org/2001/XMLSchema-instance\""+
			        " xmlns:"+"xsd"+"="+"\"http://www.w3.org/2001/XMLSchema\""+
			        " xmlns:"+"soap"+"="+"\"http://schemas.xmlsoap.org/soap/envelope/\">"+
			        "<soap:Header><Credenciales xmlns=\"http://tempuri.org/\">"+
			        "<CodigoEmpresa>"+escapeXml(params[1])+"</CodigoEmpresa>"+
			        "<CodigoAgencia>"+escapeXml(params[2])+"</CodigoAgencia>"+
			        "<CodigoPuntoVenta></CodigoPuntoVenta>"+
			        "<NivelCredencial>"+escapeXml(params[3])+"</NivelCredencial>"+
			        "<ClaveCredencial>"+escapeXml(params[4])+"</ClaveCredencial>"+
			        "<NombreUsuario>"+escapeXml(params[5])+"</NombreUsuario>"+
			        "<ContraseniaUsuario>"+escapeXml(params[6])+"</ContraseniaUsuario>"+
			        "</Credenciales>"+
			        "</soap:Header>"+
			        "<soap:Body>"+
			        "<ObtenerOperacionesTarjetaParaEquipoEmbarcado xmlns=\"http://tempuri.org/\">"+
			        "<CodigoTarjeta></CodigoTarjeta>"+
			        "<NumeroChipTarjeta>"+escapeXml(params[7])+"</NumeroChipTarjeta>"+
			        "<NumeroMaximoOperacionesADevolver>"+escapeXml(params[8])+"</NumeroMaximoOperacionesADevolver>"+
			        "<EstadoOperacion>2</EstadoOperacion>"+
			        "<OrdenOperaciones>0</OrdenOperaciones>"+
			        "<ResultadoLlamada>result</ResultadoLlamada>"+
			        "</ObtenerOperacionesTarjetaParaEquipoEmbarcado>"+
			        "</soap:Body>"+
			        "</soap:Envelope>";
		 
	  HttpConnection c =null;
	  InputStream	is = null;
	  OutputStream  os =null;
	  
	  
	  String output="";
	  
	  String connProfile = ";bearer_type=gprs"+";access_point="+ApnName+";username="+ApnUsr + ";password="+ApnPwd	+ ";dns=8.8.8.8" + ";timeout=5";
	  System.out.println("Inicianco conexion RDR:"+url);
	 
	  try{
	        	
	        		String param = url + connProfile;
	        
	        		c =(HttpConnection) Connector.open(param);
	        		
	        	 c.setRequestMethod(HttpConnection.POST);  
		        
		         c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		         c.setRequestProperty("Content-Length",Integer.toString(xml_string.length()));
		         c.setRequestProperty("SOAPAction", "\"http://tempuri.org/ObtenerOperacionesTarjetaParaEquipoEmbarcado\"");  
	        	
	        		
	        		  os = c.openOutputStream();
		             os.write(xml_string.getBytes());  
		               
		             // now try to make the connection
		 		      int rc = c.getResponseCode();
		 		      if (rc != HttpConnection.HTTP_OK) {
		 		    	    System.out.println("ERROR Conexion con API-REST "+rc);
		 		    	  
		 		    	return "OP_TJ_RDR: ERROR CONEXION RDR";
		 		      }
		 		     
		 		    System.out.println("Conexion con API-REST establecida");
		
	              	
			              is = c.openInputStream();
			              
			             
			              String type = c.getType();
			              
			              System.out.println("Conexion con RDR type:" +type); 
	 
			              int len = (int)c.getLength();
			              		              
			              System.out.println("RDR length:" + Integer.toString(len)); 
			              
			              if (len <= 0) {
	
			            	     int ch;
			            	     
			            	     while ((ch = is.read()) != -1) {		 
			            	    	 	output +=(char)ch;
				               }
				            }    
			              else{
				              int bytesread = 0;   
				              byte[] data = new byte[len];   
				              int actual = 0;   
				              while((bytesread != len) && (actual != -1))
				              {                 
				                  actual = is.read(data, bytesread, len - bytesread);                
				                  bytesread += actual;
								}
								
				              output = new String(data);
			              }
			             
	              c.close();

		              int tagIndex = 0;
		              int closeIndex = 0;
		              int oper_ini=0;
		              int opStart=0;
		              int count=0;
		              
		              String cad="";
		              
		              
		              try{

		                  while ((opStart = output.indexOf("<OperacionTarjeta>",oper_ini ))!= -1)
		                  {		              
		              
		                	cad+="OP_TJ: "+Integer.toString(count)+'>';
		                	
		              tagIndex = output.indexOf("<Identificador_OperacionTarjeta>",opStart);
		          	  closeIndex = output.indexOf('>', tagIndex);
		          	  cad += output.substring(closeIndex + 1, output.indexOf('<', tagIndex + 1));
		          	  
		          	
		          	 tagIndex = output.indexOf("<FechaInicioValidez_OperacionTarjeta>",opStart);
		          	  closeIndex = output.indexOf('>', tagIndex);
		          	  // These four substrings start at the tag's closing '>', so each value is
		          	  // preceded by '>' and acts as a field separator: for example "OP_TJ:
		          	  // 0>id>start>end>balance>type".
		          	  cad += output.substring(closeIndex, output.indexOf('<', closeIndex));
		          	  
		          	  tagIndex = output.indexOf("<FechaFinalValidez_OperacionTarjeta>",opStart);
			          closeIndex = output.indexOf('>', tagIndex);
			          cad += output.substring(closeIndex, output.indexOf('<', closeIndex));
			          
			          tagIndex = output.indexOf("<Saldo_OperacionTarjeta>",opStart);
				      closeIndex = output.indexOf('>', tagIndex);
				      cad += output.substring(closeIndex, output.indexOf('<', closeIndex));
				          
			          tagIndex = output.indexOf("<Codigo_TipoOperacionTarjeta>",opStart);
				      closeIndex = output.indexOf('>', tagIndex);
				      cad += output.substring(closeIndex, output.indexOf('<', closeIndex));

	                      cad+=GPS_END;
	                                          
				          System.out.println(cad);
	                      
	                      // The next search starts after the last value read. A malformed element
	                      // ends the loop but keeps the lines already built.
	                      oper_ini = closeIndex;
	                      count++;
		                  }
	                
	              }
	              catch (Exception e){
	            	  e.printStackTrace();
		          }
	              
	              return "OP_TJ_RDR: "+Integer.toString(count)+GPS_END+cad;
	              
	    } catch (ClassCastException e) {
	            System.out.println("ERROR Conexion con API-REST ");
	             e.printStackTrace();
	             return "OP_TJ_RDR: ERROR";
	        }
		  
		  catch (IOException ioe) {
	              ioe.printStackTrace();
	              return "OP_TJ_RDR: ERROR";
		  }
		  finally {
		        
		          if (is != null) {
		              try {
		                  is.close();
		              } catch (IOException e) {
		                  e.printStackTrace();
		              }
		          }

		          if (c!=null){
		              try {
		                  c.close();
		              } catch (IOException e) {
		                  e.printStackTrace();
		              }
		          }

		      }
		 	
	}
	
	/**
	 * Sends a GET to the given URL with the GPRS profile appended. It returns the whole body, read
	 * by Content-Length or to end of stream, or "ERROR" on a non-200 status or a connection
	 * failure. The finally block closes the stream and connection on every path.
	 */
	private String getApiRest(String url) {
		
		HttpConnection c =null;
		InputStream	is = null;
		String output="";
		
		String connProfile	=";bearer_type=gprs"+";access_point="+ApnName+";username="+ApnUsr + ";password="+ApnPwd	+ ";dns=8.8.8.8" + ";timeout=5";
		

		System.out.println("Inicianco conexion API-REST:"+url);

		
		try{
			
        		String param= url +connProfile;
        		c =(HttpConnection) Connector.open(param);
	              
	              c.setRequestMethod(HttpConnection.GET);
	              
	              // now try to make the connection
			      int rc = c.getResponseCode();
			      if (rc != HttpConnection.HTTP_OK) {
			    	    System.out.println("ERROR Conexion con API-REST "+rc);
			    	  
			    	return "ERROR";
			      }
			     
			    System.out.println("Conexion con API-REST establecida");
			
          	
		              is = c.openInputStream();
		              String type = c.getType();
		              System.out.println("Conexion con API-REST type:" +type); 
	 
		              int len = (int)c.getLength();
		              		              
		              System.out.println("API-REST length:" + Integer.toString(len)); 
		              
		              if (len <= 0) {

		            	     int ch;
		            	     
		            	     while ((ch = is.read()) != -1) {		 
		            	    	 	output +=(char)ch;
			               }
			            }
		              else{
			              int bytesread = 0;   
			              byte[] data = new byte[len];   
			              int actual = 0;   
			              while((bytesread != len) && (actual != -1))
			              {                 
			                  actual = is.read(data, bytesread, len - bytesread);                
			                  bytesread += actual;
							}
							
			              output = new String(data);
		              }

	           		  return output;  
                   
          
  } catch (ClassCastException e) {
          System.out.println("ERROR Conexion con API-REST ");
           e.printStackTrace();
           return "ERROR";
      }
	  catch (IOException ioe) {
          ioe.printStackTrace();
          return "ERROR";
      }
	  finally {
	        
	          if (is != null) {
	              try {
	                  is.close();
	              } catch (IOException e) {
	                  e.printStackTrace();
	              }
	          }

	          if (c!=null){
	              try {
	                  c.close();
	              } catch (IOException e) {
	                  e.printStackTrace();
	              }
	          }

	      }
		
	}

}
