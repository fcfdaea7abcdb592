/*
 * Starts the program three ways and checks its console on COM0. The first run has settings files
 * already written to A: and a SIM PIN to give. The second saves settings with AT commands, quits,
 * restarts in the same home folder and reads them back. The third resets the module, which must
 * end the process. Each test builds its own Programa, so it gets a fresh home folder and free
 * ports, and closes it in finally so no emulator process outlives a failing assertion.
 */
package Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

//Arranque, ajustes guardados en A:/ y leidos en el siguiente arranque, parada y reinicio
public class ArranqueTest {

	/**
	 * Writes straight into the emulated A: root before arranca, so the program finds the file on
	 * its first read; the text is encoded with the platform default charset.
	 */
	static void escribe(Programa p, String nombre, String texto) throws Exception {
		Files.write(new File(p.a, nombre).toPath(), texto.getBytes());
	}

	@Test
	public void arranqueConArchivosYPin() throws Exception {
		Programa p = new Programa();
		escribe(p, "serial.cfg", "7;123456;");
		// Uses p.puertoServidor so the stored server port is the one this Programa reserved and
		// wrote into the jad.
		escribe(p, "config.cfg", "0009;1234;apn.test;u;pw;127.0.0.1;" + p.puertoServidor + ";1;5;B;");
		escribe(p, "config2.cfg", ";;127.0.0.1;6000;;;ftp.test;2121;i;fu;fp;f.txt;");
		escribe(p, "bus.cfg", "0010;EMP;80;");
		try {
			// The extra -D setting goes on the java command line, and with modem.pin set the modem
			// answers AT+CPIN? with SIM PIN until the matching PIN is sent.
			p.arranca("-Dmodem.pin=1234");
			// startsWith because more output follows; the CONFIG and CONFIG2 lines echo config.cfg
			// and config2.cfg verbatim, so both files were read before LISTO.
			assertTrue(p.com0.recibido.toString().startsWith("#I: INICIALIZANDO. V 0420\r"
					+ "#CONFIG: 0009;1234;apn.test;u;pw;127.0.0.1;" + p.puertoServidor + ";1;5;B;\r"
					+ "#CONFIG2: ;;127.0.0.1;6000;;;ftp.test;2121;i;fu;fp;f.txt;\r"
					+ "#SIM_ID: 8934071234567890123\r\r#I: LISTO\r"));
			// espera searches only past its last match, so this looks after the #I: LISTO that
			// arranca already consumed; the assertTrue above reads recibido without moving that
			// offset.
			p.com0.espera("#SIM LISTO\r");
			// The regex ends at the SIM ICC line, the last of the AT#CONFIG listing, so the
			// returned text spans the whole listing up to it.
			String config = p.escribe("AT#CONFIG", "#I:VERSION[^\n]*SIM ICC[^\r]*\r");
			for (String valor : new String[] { "VEHICULO = 0010", "APNNAME  = apn.test", "SERVVER  = 1", "TIMETCP  = 5",
					"TIPO     = 7", "SERIE    = 123456", "SERVPORT2= 6000", "FTPPORT: 2121", "FTPFILE: f.txt" })
				assertTrue(valor, config.contains("#I:" + valor + "\r"));
			// bus.cfg is checked only through AT#VEHICULO?, which lists vehicle, company and fuel
			// capacity.
			p.escribe("AT#VEHICULO?", "#I:VEHICULO = 0010\r#I:EMPRESA  = EMP\r#I:FUELCAP  = 80\r");
		} finally {
			p.cierra();
		}
	}

	@Test
	public void ajustesGuardadosSeLeenAlArrancar() throws Exception {
		Programa p = new Programa();
		try {
			p.arranca();
			String[] ordenes = { "VEHICULO=0042", "MAQUINA=5", "SIMPIN=1111", "APNNAME=apn.x", "APNUSR=usr", "APNPWD=pwd",
					"SERVADDR=127.0.0.1", "SERVPORT=" + p.puertoServidor, "SERVVER=1", "TIMETCP=7", "SERVADDR2=10.0.0.2",
					"SERVPORT2=7002", "SERVADDR3=10.0.0.3", "SERVPORT3=7003", "FTPSERVER=ftp.x", "FTPPORT=2121",
					"FTPUSR=fu", "FTPPWD=fp", "FTPTYPE=i", "FTPFILE=f.bin", "FUELCAP=60", "EMPRESA=E7", "SERIE=3,777" };
			for (String orden : ordenes) p.escribe("AT#" + orden, "OK\r");
			p.escribe("AT#GRABA", "#CONFIG: [^\r]*\rOK\r");
			p.escribe("AT#GRABA2", "#CONFIG2: [^\r]*\rOK\r");
			p.escribe("AT#GRABABUS=0042;E7;60;", "OK\r");
			// SERVADDR2, SERVADDR3, the FTP settings, MAQUINA, EMPRESA and FUELCAP are not in
			// config.cfg; the listing after restart shows where the others ended up.
			assertEquals("0042;1111;apn.x;usr;pwd;127.0.0.1;" + p.puertoServidor + ";1;7;B;", p.archivo("config.cfg"));
			// SERIE=3,777 is stored as type then serial, each followed by a semicolon.
			assertEquals("3;777;", p.archivo("serial.cfg"));
			p.escribe("AT#QUIT", "#I: Cerrando");
			// The process exits on its own after AT#QUIT; waiting for it means the second arranca
			// reuses the home folder only once the first emulator is gone.
			assertTrue(p.proceso.waitFor(30, TimeUnit.SECONDS));

			// Same home folder, so the saved files are read again, while arranca picks new COM
			// ports.
			p.arranca();
			String config = p.escribe("AT#CONFIG", "#I:VERSION[^\n]*SIM ICC[^\r]*\r");
			// MAQUINA=5 was set but reads back as 0000, so the machine number does not survive the
			// restart.
			assertEquals("#I:VERSION  = 0420\r#I:VEHICULO = 0042\r#I:SIMPIN   = 1111\r#I:APNNAME  = apn.x\r"
					+ "#I:APNUSR   = usr\r#I:APNPWD   = pwd\r#I:SERVADDR = 127.0.0.1\r#I:SERVPORT = " + p.puertoServidor + "\r"
					+ "#I:SERVVER  = 1\r#I:TIMETCP  = 7\r#I:MAQUINA  = 0000\r#I:TIPO     = 3\r#I:SERIE    = 777\r"
					+ "#I:SERVADDR2= 10.0.0.2\r#I:SERVPORT2= 7002\r#I:SERVADDR3= 10.0.0.3\r#I:SERVPORT3= 7003\r"
					+ "#I:FTPSERVER= ftp.x\r#I:FTPPORT: 2121\r#I:FTPTYPE: i\r#I:FTPUSR: fu\r#I:FTPPWD: fp\r#I:FTPFILE: f.bin\r"
					+ "#I:IMEI     = 351234567890123\r#I:SIM ICC  = 8934071234567890123\r", config);
			p.escribe("AT#VEHICULO?", "#I:VEHICULO = 0042\r#I:EMPRESA  = E7\r#I:FUELCAP  = 60\r");
			p.escribe("AT#VER", "VERSION: 0420\r");
			p.escribe("AT#STATUS", "#S: \\d,99,0,0,0,0\r");
			p.escribe("AT#MEM", "MEMORIA: \\d+/\\d+\r");
			p.escribe("AT#LOGIN", "#LOGIN:351234567890123,0420,0042,8934071234567890123,3,777\r\n");
			// No modem.celda is set, so the cell fields come from the modem's default AT^SMONI
			// answer.
			p.escribe("AT#LBS", "#LBS: 214,07,2B5C,8F1A,40\r");
		} finally {
			p.cierra();
		}
	}

	@Test
	public void paradaYReinicioDelModulo() throws Exception {
		Programa p = new Programa();
		// Output must go to salida.txt so the modem's log of commands can be read after the
		// process exits.
		p.guardaSalida = true;
		try {
			p.arranca();
			for (String orden : new String[] { "AT#REGISTRADO", "AT#AUTORESET", "AT#TIMEHIS=1", "AT#DESCONEX" })
				p.escribe(orden, "OK\r");
			// The modem answers AT+CFUN=1,1 and then ends the whole JVM about half a second later,
			// which is what lets waitFor return.
			p.escribe("AT#RESET", "#I: Modem Cerrado\r#RESET\rOK\r");
			assertTrue(p.proceso.waitFor(30, TimeUnit.SECONDS));
			// The modem logs every command as "#MODEM: command -> reply".
			assertTrue(p.salida().contains("#MODEM: AT+CFUN=1,1 -> OK"));
		} finally {
			p.cierra();
		}
	}
}
