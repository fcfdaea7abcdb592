package Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

//Registro de posiciones en A:/ sin enlace, y su envio al abrirse el enlace
public class RegistroTest {

	@Test
	public void registroSinEnlaceSeEnviaAlConectar() throws Exception {
		Programa p = new Programa();
		p.jad = p.jad.replace("file_size_max: 20000", "file_size_max: 150");
		try {
			p.arranca();
			p.escribe("AT#TIMETCP=1", "OK\r");
			p.gps(Programa.rmc("101010", 'A', "020.0", "084.40"));
			String linea = "0001,0000,2094/03/23,10:10:10,48.1173000,N,011.5166666,E,00000,037,084.40,3\r";
			while (p.archivo("posnt.bak") == null) Thread.sleep(100);
			assertEquals(linea + linea, p.archivo("posnt.bak"));
			Programa.Extremo s = p.servidor();
			p.com0.espera("#ENVIO: posnt.bak\r#ENVIO OK\r#ENVIO: posnt.txt\r#ENVIO OK\r");
			s.espera("#LOGIN:[^\n]*\n(&XP5PLUS," + Pattern.quote(linea) + "\n){3,}");
			assertNull(p.archivo("posnt.txt"));
			assertNull(p.archivo("posnt.bak"));
			Files.write(new File(p.a, "posnt.txt").toPath(), "0001,0000,X\r".getBytes());
			p.escribe("AT#VUELCALOG", "OK:posnt.bak\rOK:posnt.txt\r");
			s.espera("&XP5PLUS,0001,0000,X\r\n");
		} finally {
			p.cierra();
		}
	}
}
