/*
 * Port transports; USB uses its own port class, the rest share one.
 */
package com.jalrator.rfidlib.port;

public enum EPortType {
    PORT_TYPE_BLE,
    PORT_TYPE_UART,
    PORT_TYPE_STREAM,
    PORT_TYPE_USB
}
