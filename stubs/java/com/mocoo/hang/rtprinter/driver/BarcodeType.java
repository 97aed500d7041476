// Stand-in for BarcodeType of the RT printer vendor's Bluetooth driver (com.mocoo.hang.rtprinter.driver),
// which is not served. Only the type the app prints.
package com.mocoo.hang.rtprinter.driver;

public enum BarcodeType {
    QR_CODE
}
