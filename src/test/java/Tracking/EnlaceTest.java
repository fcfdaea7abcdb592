/*
 * Runs the program against a tracking server played by the test and checks the link. It covers the
 * login line, the position frames and when they are sent, the commands the server sends back, and
 * transparent data from COM0. Each test gets a fresh Programa from @Before and closes it in
 * @After. enlaza opens the server socket and consumes the login, so later waits on the server
 * start with the frames after it.
 */
package Tracking;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

//El enlace con el servidor de seguimiento: login, posiciones y sus reglas, ordenes del servidor
public class EnlaceTest {

	/**
	 * Login with the modem's default IMEI and ICCID, version 0420, vehicle 0001, and type and
	 * serial 0.
	 */
	static final String LOGIN = "#LOGIN:351234567890123,0420,0001,8934071234567890123,0,0\r\n";
	/**
	 * Cell fields as frames carry them when asked to; they match the modem's default AT^SMONI
	 * answer.
	 */
	static final String LBS = ",214,07,2B5C,8F1A,40";

	Programa p;

	@Before
	public void arranca() throws Exception {
		p = new Programa();
		p.arranca();
	}

	@After
	public void cierra() throws Exception {
		p.cierra();
	}

	/**
	 * servidor() blocks up to 60 s for the program to connect, then the login must arrive within
	 * espera's 60 s default.
	 */
	Programa.Extremo enlaza() throws Exception {
		Programa.Extremo s = p.servidor();
		s.espera(LOGIN);
		return s;
	}

	@Test
	public void loginYPosiciones() throws Exception {
		Programa.Extremo s = enlaza();
		// Before any fix the first frame carries the default position and time; the leading ^
		// anchors at the start of what the server has received.
		s.espera("^&XP5PLUS,0001,0000,1980/01/01,00:00:00,90.0000000,N,000.0000000,W,500,000.00,000.00,0\r\n");
		p.escribe("AT#TIMETCP=1", "OK\r");
		p.gps(Programa.rmc("123519", 'A', "022.4", "084.40"));
		s.espera("&XP5PLUS,0001,0000,2094/03/23,12:35:19,48.1173000,N,011.5166666,E,00000,040,084.40,3\r\n");
	}

	@Test
	public void posicionesExtraAlArrancarPararYGirar() throws Exception {
		// A long TIMETCP so that timed sends do not add frames to the list checked below.
		p.escribe("AT#TIMETCP=100", "OK\r");
		Programa.Extremo s = enlaza();
		// Eight fixes one second apart, with speed and course chosen so that only some of them
		// should give a frame.
		String[][] tramas = { { "100001", "020.0", "084.40" }, { "100002", "020.0", "120.00" }, { "100003", "020.0", "130.00" },
				{ "100004", "020.0", "350.00" }, { "100005", "020.0", "010.00" }, { "100006", "000.0", "010.00" },
				{ "100007", "020.0", "010.0" }, { "100008", "020.0", "050.0" } };
		for (String[] t : tramas) {
			p.gps(Programa.rmc(t[0], 'A', t[1], t[2]));
			// Waiting for each fix on COM0 makes sure the program has handled it before the next
			// one is written.
			p.com0.espera("#GPS: [^\r]*" + t[2] + ",3\r");
		}
		// A new machine number gives one more frame, with the last fix time and the new number.
		p.escribe("AT#MAQUINA=7", "OK\r");
		s.espera("&XP5PLUS,0001,7,[^\r]*\r\n");
		List<String> enviadas = new ArrayList<String>();
		// Collects the machine number and time of every frame the server received, the initial one
		// without a fix included.
		Matcher m = Pattern.compile("&XP5PLUS,0001,(\\d+),[^,]*,(\\d\\d:\\d\\d:\\d\\d),").matcher(s.recibido);
		while (m.find()) enviadas.add(m.group(1) + " " + m.group(2));
		// At 10:00:03 the course goes from 120 to 130, a 10 degree turn, and at 10:00:05 from 350
		// to 10, 20 degrees across north; neither time appears. The 130 to 350 turn, the stop at
		// 10:00:06 and the restart at 10:00:07 each give a frame.
		assertEquals(Arrays.asList("0000 00:00:00", "0000 10:00:01", "0000 10:00:02", "0000 10:00:04", "0000 10:00:06",
				"0000 10:00:07", "0000 10:00:08", "7 10:00:08"), enviadas);
	}

	@Test
	public void intervaloParadoYSinPosicion() throws Exception {
		p.escribe("AT#TIMETCP=1", "OK\r");
		Programa.Extremo s = enlaza();
		p.gps(Programa.rmc("110000", 'A', "000.0", "000.00"));
		// Stopped with a valid fix, frames come every 6 s even though TIMETCP is 1; with status V
		// they come every 10 s.
		assertEquals(6, segundosEntreEnvios(s, "11:00:00"));
		p.gps(Programa.rmc("120000", 'V', "000.0", "000.00"));
		assertEquals(10, segundosEntreEnvios(s, "12:00:00"));
	}

	/**
	 * The fix is fed once, so frames keep the same time; each espera moves past its match, so the
	 * second call finds the next frame with that time. The gap is rounded to whole seconds, so 5.6
	 * s gives 6.
	 */
	static long segundosEntreEnvios(Programa.Extremo s, String hora) {
		s.espera(hora);
		long t = System.currentTimeMillis();
		s.espera(hora);
		return Math.round((System.currentTimeMillis() - t) / 1000.0);
	}

	@Test
	public void celdaYLatido() throws Exception {
		// With SERVVER=1 the frames end with the cell fields.
		p.escribe("AT#SERVVER=1", "OK\r");
		p.escribe("AT#TIMETCP=1", "OK\r");
		Programa.Extremo s = enlaza();
		s.espera("&XP5PLUS,0001,0000,1980/01/01,[^\r]*,0" + LBS + "\r\n");
		// A lone cell line ending in V; the 200 s limit leaves room for a beat far slower than the
		// one-second frames.
		s.espera(LBS + ",V\r\n", 200);
	}

	@Test
	public void reconectaAlCaerElEnlace() throws Exception {
		Programa.Extremo s = enlaza();
		p.escribe("AT#TIMETCP=1", "OK\r");
		// Closing the test's socket drops the link; a fresh servidor() on the same port must then
		// see a new login.
		s.s.close();
		p.servidor().espera(LOGIN);
	}

	@Test
	public void ordenesDelServidor() throws Exception {
		Programa.Extremo s = enlaza();
		s.espera("&XP5PLUS[^\n]*\n");
		// The server's #BTKSERVER=1 makes the next frame end with the cell fields.
		s.envia("#BTKSERVER=1");
		s.espera("&XP5PLUS,0001,0000,[^\r]*" + LBS + "\r\n");
		s.envia("AT#VER\r\n");
		s.espera("VERSION: 0420\r");
		// AT commands from the server are answered back on the link, here with the modem's raw
		// reply.
		s.envia("AT+GSN\r\n");
		s.espera("351234567890123\r\n\r\nOK");
		s.envia("hola");
		// Other text from the server goes to COM0 after #R: and its length, 4 for "hola".
		p.com0.espera("#R: 4\rhola");
	}

	@Test
	public void datosTransparentes() throws Exception {
		Programa.Extremo s = enlaza();
		// AT#W=5 announces five raw bytes for the server, and HELLO is exactly five.
		p.com0.envia("AT#W=5\r\nHELLO");
		p.com0.espera("#W: 5\r#W OK\r");
		s.espera("HELLO");
	}
}
