package com.renrilin.utils;

import java.util.HexFormat;

/** Lower-case hexadecimal text of bytes. */
public class Base16 {
    public String encode(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
