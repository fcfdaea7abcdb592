/*
 * Checks the position log kept in A: while there is no server. Fixes are logged to posnt.txt and,
 * with file_size_max lowered, posnt.bak. Once the link opens both files are sent and deleted.
 * AT#VUELCALOG resends whatever files are present, and a link lost mid-send leaves the data on
 * disk.
 */
package Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

//Registro de posiciones en A:/ sin enlace, y su envio al abrirse el enlace
public class RegistroTest {

	@Test
	public void registroSinEnlaceSeEnviaAlConectar() throws Exception {
		Programa p = new Programa();
		// Each logged line is 76 bytes with its CR, so two lines make 152, over the 150 limit; the
		// test expects posnt.bak to hold exactly those two.
		p.jad = p.jad.replace("file_size_max: 20000", "file_size_max: 150");
		try {
			p.arranca();
			p.escribe("AT#TIMETCP=1", "OK\r");
			// The same fix keeps being logged, which is why the server later sees it at least
			// three times.
			p.gps(Programa.rmc("101010", 'A', "020.0", "084.40"));
			String linea = "0001,0000,2094/03/23,10:10:10,48.1173000,N,011.5166666,E,00000,037,084.40,3\r";
			while (p.archivo("posnt.bak") == null) Thread.sleep(100);
			assertEquals(linea + linea, p.archivo("posnt.bak"));
			Programa.Extremo s = p.servidor();
			p.com0.espera("#ENVIO: posnt.bak\r#ENVIO OK\r#ENVIO: posnt.txt\r#ENVIO OK\r");
			// {3,} covers the two lines from posnt.bak plus at least one from posnt.txt.
			s.espera("#LOGIN:[^\n]*\n(&XP5PLUS," + Pattern.quote(linea) + "\n){3,}");
			assertNull(p.archivo("posnt.txt"));
			assertNull(p.archivo("posnt.bak"));
			// A hand-written line, to show that AT#VUELCALOG sends whatever posnt.txt holds.
			Files.write(new File(p.a, "posnt.txt").toPath(), "0001,0000,X\r".getBytes());
			p.escribe("AT#VUELCALOG", "OK:posnt.bak\rOK:posnt.txt\r");
			s.espera("&XP5PLUS,0001,0000,X\r\n");
			//El enlace cae a mitad del envio: el archivo se queda para el proximo
			StringBuilder largo = new StringBuilder();
			// 20000 lines of 76 bytes, about 1.5 MB, so the send is still running when the link is
			// cut.
			for (int i = 0; i < 20000; i++) largo.append(linea);
			Files.write(new File(p.a, "posnt.txt").toPath(), largo.toString().getBytes());
			// Linger 0 makes close reset the connection, so the program's send fails while it is
			// still writing.
			s.s.setSoLinger(true, 0);
			p.com0.envia("AT#VUELCALOG\r\n");
			s.espera("&XP5PLUS,");
			s.s.close();
			p.com0.espera("#ENVIO: posnt.txt\r#ENVIO ERROR\r");
			// The data must survive in one of the two files, whichever one the program left it in.
			assertTrue((p.archivo("posnt.bak") + p.archivo("posnt.txt")).contains(largo));
		} finally {
			p.cierra();
		}
	}
}
