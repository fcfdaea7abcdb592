// Stand-in for the module's own API (com.cinterion), written from the callers in src/main/java.
package com.cinterion.io;

import javax.microedition.io.StreamConnection;

//Conexion "i2c:0": tramas <a...> escritas, respuestas {a...} leidas
public interface I2cBusConnection extends StreamConnection {
}
