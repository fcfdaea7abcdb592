/*
 * Reads NMEA text from a GPS module through a bridge that exchanges hex-encoded frames. getControl
 * fetches a control byte. get loops while its 0x2 bit is set: it takes a byte count from bits 5 to
 * 7, requests that many bytes, and appends the hex text found between offset 3 and "}". It then
 * resets control and repeats. The accumulated hex is turned into characters by unHex.
 */
package Tracking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GpsI2CSkytraq {
	InputStream inStream;
	OutputStream outStream;
	
	public GpsI2CSkytraq(InputStream inStr,OutputStream outStr)
	{
		inStream=inStr;
		outStream=outStr;
	}
	private int getControl()
	{
		try {
			// -9999 is the failure value, returned on an error, a bad reply or when the second frame
			// gets no buffered reply.
			int out=-9999;
			// The reply to this pointer frame is read only to discard it.
			String frame="<a7808>";
			//Pone el pointer al inicio
			outStream.write(frame.getBytes(), 0,frame.length());
			outStream.flush();
			byte[] inBuf=new byte[20];
			if(inStream.available()>0)
			{
				//Desechar respuesta
				inStream.read(inBuf);
			}
			//devolver control
			frame="<a790001>";
			outStream.write(frame.getBytes(), 0,frame.length());
			outStream.flush();

			if(inStream.available()>0)
			{
				inStream.read(inBuf);
				String s=new String(inBuf);
				// The control byte is the two hex digits at positions 3 and 4 of the reply.
				out=Integer.parseInt(s.substring(3, 5),16);
			}
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			return -9999;
		}
	}
	public String get()
	{
		String nmea="";
		String sout="";
		boolean seguir=true;
		int intentos=0;
		int control=0;
		try {
		while(seguir)
		{
			control=getControl();
			if(control==-9999)
				break;
			if((control&0x2)==0x2)
			{
				//Get count byte
				int tam=(control&0xE0)>>5;
				// For control 0x62, tam is (0x60)>>5 = 3, so the request frame becomes
				// "<a790003>".
				String frame="<a7800>";
				//Pone el pointer al inicio
				outStream.write(frame.getBytes(), 0,frame.length());
				outStream.flush();
				byte[] inBuf=new byte[20];
				if(inStream.available()>0)
				{
					//Desechar respuesta
					inStream.read(inBuf);
				}
				//devolver n
				frame="<a79000"+tam+">";
				outStream.write(frame.getBytes(), 0,frame.length());
				outStream.flush();
				
				inBuf=new byte[1000];
				if(inStream.available()>0)
				{
					inStream.read(inBuf);
					String s=new String(inBuf);
					int pos=s.indexOf("}");
					// A reply without "}" at index 3 or later ends the loop, and text already
					// collected is still decoded.
					if(pos<3)
						break;
					sout+=s.substring(3, pos);
					intentos=0;
					//return control to 0 
					frame="<a780800>";
					outStream.write(frame.getBytes(), 0,frame.length());
					outStream.flush();
					inBuf=new byte[20];
					if(inStream.available()>0)
					{
						//Desechar respuesta
						inStream.read(inBuf);
					}
				}
				else
				{
					intentos++;
					// The counter resets after each successful chunk, so only 101 consecutive
					// empty replies stop the loop.
					if(intentos>100)
				       seguir=false;
				}
			}
			else
			{
				break;
			}
		}
		if(sout.length()>0)
		   nmea=unHex(sout);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return nmea;
	}
	public static String unHex(String arg) {

		String str = "";
		try {
		// Each pair of hex digits becomes one character; "4724" gives "G$".
		for(int i=0;i<arg.length();i+=2)
		{		   
		    String s = arg.substring(i, (i + 2));
		    int decimal = Integer.parseInt(s, 16);
		    str = str + (char) decimal;
		}
		return str;
		} catch (Exception e) {
			// An odd length or a non-hex pair throws, and the characters decoded so far are
			// returned.
			return str;
		}
	}

}
