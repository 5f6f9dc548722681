package com.galsatia.io;

import javax.microedition.io.StreamConnection;

/**
 * Connection to the module's I2C bus, opened through Connector with an "i2c:" URL
 */
public interface I2cBusConnection extends StreamConnection {
}
