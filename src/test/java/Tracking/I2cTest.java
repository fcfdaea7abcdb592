/*
 * Drives the I2C drivers with in-memory streams instead of the emulated bus. A fake GPS receiver
 * answers read frames from an NMEA sentence, and fixed byte streams feed it malformed or short
 * answers. The tests check that the GPS driver returns the whole sentence and returns an empty
 * string on bad input without throwing. They also check that the accelerometer flags a failed read
 * while keeping its previous values.
 */
package Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

//Los controladores I2C: el receptor GPS Skytraq y el acelerometro
public class I2cTest {

	//Receptor Skytraq: control en 0x08 (bit 0x2: hay datos; bits 7-5: cuantos) y los datos en 0x00
	static class Skytraq {
		/**
		 * Bytes still to be served; each data read removes the chars it returns.
		 */
		String datos;
		final StringBuffer respuesta = new StringBuffer();
		/**
		 * Hands out the queued answer one char at a time and -1 when empty; available() tells the
		 * driver how much is ready.
		 */
		final InputStream in = new InputStream() {
			public int available() {
				return respuesta.length();
			}

			public int read() {
				if (respuesta.length() == 0) return -1;
				char c = respuesta.charAt(0);
				respuesta.deleteCharAt(0);
				return c;
			}
		};
		final OutputStream out = new OutputStream() {
			final StringBuffer trama = new StringBuffer();

			public void write(int b) {
				trama.append((char) b);
			}

			// Each flush ends one frame. The status read <a790001> gets a byte with 0x2 set and
			// the count, capped at 7, in bits 7-5. A data read <a79nnnn> gets nnnn bytes of datos
			// in hex, and any other frame gets an empty ack. Example: 72 chars left gives n = 7
			// and 7<<5|2 = 0xE2, so {a+E2}.
			public void flush() {
				String t = trama.toString();
				trama.setLength(0);
				int n = Math.min(7, datos.length());
				if (t.equals("<a790001>")) respuesta.append(String.format("{a+%02X}", n == 0 ? 0 : n << 5 | 0x2));
				else if (t.startsWith("<a79")) {
					respuesta.append("{a+");
					for (int i = 0; i < Integer.parseInt(t.substring(4, 8), 16); i++) respuesta.append(String.format("%02X", (int) datos.charAt(i)));
					respuesta.append("}");
					datos = datos.substring(Integer.parseInt(t.substring(4, 8), 16));
				} else respuesta.append("{a+}");
			}
		};
	}

	@Test
	public void gpsSkytraqLeeNmea() {
		Skytraq receptor = new Skytraq();
		String nmea = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A\r\n";
		receptor.datos = nmea;
		assertEquals(nmea, new GpsI2CSkytraq(receptor.in, receptor.out).get());
		// datos is now empty, so the status byte is 00 and a second driver returns an empty
		// string.
		assertEquals("", new GpsI2CSkytraq(receptor.in, receptor.out).get());
		//Control que no es hex, y datos sin la llave de cierre: lectura fallida, sin excepcion
		assertEquals("", new GpsI2CSkytraq(new ByteArrayInputStream(String.format("%-20s{a+", "{a+}").getBytes()), new ByteArrayOutputStream()).get());
		// Each answer is padded to 20 chars; status 22 announces one byte ready, then the data
		// answer {a+4142 is cut short.
		assertEquals("", new GpsI2CSkytraq(new ByteArrayInputStream(String.format("%-20s%-20s%-20s{a+4142", "{a+}", "{a+22}", "{a+}").getBytes()), new ByteArrayOutputStream()).get());
	}

	@Test
	public void unHexConLongitudImparODigitoMalo() {
		// An odd trailing digit is dropped: 41 and 42 give AB, and the lone 4 is ignored.
		assertEquals("AB", GpsI2CSkytraq.unHex("41424"));
		// Decoding stops at the first bad pair: 41 gives A and G2 ends it.
		assertEquals("A", GpsI2CSkytraq.unHex("41G2"));
	}

	@Test
	public void acelerometroRechazaRespuestaCorta() {
		// Three answers in turn: a full reading, a NAK and a reading too short for all three axes.
		Acelerometro acel = new Acelerometro(new ByteArrayInputStream("{a+FF00400080FC00}{a-NAK: SIN DATOS}{a+FF0040}".getBytes()), new ByteArrayOutputStream());
		Acelerometro.XYZ xyz = acel.getXYZ();
		assertTrue(xyz.st);
		assertEquals(64, xyz.X);
		assertEquals(-1024, xyz.Z);
		xyz = acel.getXYZ();
		assertFalse(xyz.st);
		xyz = acel.getXYZ();
		// The short answer fails, but X still holds 64 from the first reading.
		assertFalse(xyz.st);
		assertEquals(64, xyz.X);
	}
}
