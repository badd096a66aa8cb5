package com.cysavio.androidnfchelper;

public class Utils {

    /**
     * @param bytes
     * @return toda a data em array bytes separada por espaço no formato String.
     */
    public static String bytesToHex(byte[] bytes) {

        int n = bytes.length;
        String aux = "";
        for (int i = 0; i < n; i++) {
            // Each byte becomes two uppercase hex digits plus a space, e.g. {0x0A, 0xFF} gives "0A
            // FF " with a trailing space; an empty array gives "".
            aux += String.format("%02X ", bytes[i]);
        }

        return aux;
    }
}
