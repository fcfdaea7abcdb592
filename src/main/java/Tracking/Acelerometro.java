/*
 * Drives a three-axis accelerometer by writing short ASCII command frames to an output stream and
 * reading the reply from an input stream. open and setRange send a configuration frame and report
 * whether any reply was buffered. getXYZ requests a sample and parses three signed 16-bit hex
 * values into one shared XYZ object. Replies are checked with available() straight after flush, so
 * a reply that arrives later counts as missing.
 */
package Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//Clase para las coordenadas de carga del dispositivo 3 ejes
public class Acelerometro {

	OutputStream outStream;
	InputStream inStream;
	public class  XYZ
	{
		int X;
		int Y;
		int Z;
		boolean st;
	};
	/**
	 * A single XYZ is reused, so every getXYZ call returns this same object; st tells whether the
	 * latest read parsed.
	 */
	XYZ xyz=new XYZ();
	final static public String RANGE_2G="00";
	final static public String RANGE_4G="01";
	final static public String RANGE_8G="02";
	public Acelerometro(InputStream inStr,OutputStream outStr)
	{
		xyz.X=0;
		xyz.Y=0;
		xyz.Z=0;
		xyz.st=false;
		outStream=outStr;
		inStream=inStr;
	}
	public boolean open()
	{
		System.out.println("#Abriendo Acelerometro");
		try {
			String frame="<a382A01>";
			outStream.write(frame.getBytes(), 0,frame.length());
			outStream.flush();
			byte[] inBuf=new byte[20];
			if(inStream.available()>0)
			{
				inStream.read(inBuf);
				String s=new String(inBuf);
				System.out.println("#I:Respuesta Acelerometro:"+s);
			}else
				return false;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean setRange(String range)
	{
		try {
			System.out.println("#I:Cambiando rango dinamico");
			// The range code is inserted as-is; RANGE_4G gives the frame "<a380E01>".
			String frame="<a380E"+range+">";
			System.out.println("#I:Trama enviada:"+frame);
			outStream.write(frame.getBytes(), 0,frame.length());
			outStream.flush();
			byte[] inBuf=new byte[20];

			if(inStream.available()>0)
			{
				inStream.read(inBuf);
				String s=new String(inBuf);
				System.out.println("#I:Respuesta Acelerometro:"+s);
			}else
				return false;

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public XYZ getXYZ()
	{
		String frame="<a390007>";
		try {
			outStream.write(frame.getBytes(), 0,frame.length());
			outStream.flush();
			byte[] inBuf=new byte[20];
			// With no buffered reply, st and the axes keep their previous values.
			if(inStream.available()>0)
			{
				int inBufLen=inStream.read(inBuf,0,18);
				// A reply shorter than 18 bytes clears st but leaves the old X, Y and Z.
				if(inBufLen<18)
				{
					xyz.st=false;
					return xyz;
				}
				String s=new String(inBuf);
				System.out.println("#I:Respuesta Acelerometro:"+s);
				//Aceleros
				xyz.X=(short) Integer.parseInt(s.substring(5, 9), 16);
				// Each axis is four hex digits at offsets 5, 9 and 13; the short cast makes them
				// two's complement, so "FFF0" parses to 65520 and becomes -16.
				xyz.Y=(short) Integer.parseInt(s.substring(9, 13), 16);
				xyz.Z=(short) Integer.parseInt(s.substring(13, 17), 16);
				xyz.st=true;
			}

		} catch (Exception e) {
			// A malformed hex field or stream error also clears st.
			xyz.st=false;
			e.printStackTrace();
		}


		return xyz;
	}
}
