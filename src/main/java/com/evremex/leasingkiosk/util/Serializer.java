/*
 * Turns a Serializable object into a string made only of the letters 'a' to 'p' and back, using
 * Java serialization and a nibble-per-letter encoding. serialize returns an empty string on a
 * write failure. deserialize returns null on empty input or on a read failure. encode and decode
 * must stay exact inverses of each other.
 */
package com.evremex.leasingkiosk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serializer {

    public static String serialize(Serializable obj) {
        String encodedStr = "";
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(obj);
            objOut.close();
            encodedStr = encode(byteOut.toByteArray());
        } catch (IOException e) {
        }
        return encodedStr;
    }

    public static Object deserialize(String string) {
        Object obj = null;
        try {
            if (string.length() > 0) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(decode(string));
                ObjectInputStream objIn = new ObjectInputStream(byteIn);
                obj = objIn.readObject();
                byteIn.close();
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return obj;
    }

    // Each byte becomes two letters 'a'..'p', high nibble first
    private static String encode(byte[] stringByte) {
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < stringByte.length; i++) {
            // Masking after the shift keeps a negative byte's sign bits out, so 0x3C gives 'd'
            // then 'm'.
            temp.append((char)((stringByte[i] >> 4 & 0xF) + 97));
            temp.append((char)((stringByte[i] & 0xF) + 97));
        }
        return temp.toString();
    }

    private static byte[] decode(String stringToDecode) {
        byte[] stringByte = new byte[stringToDecode.length()/2];
        for (int i = 0; i < stringToDecode.length(); i+=2) {
            // Each letter pair rebuilds one byte, so the input must have even length. For example,
            // "pp" gives (byte)0xF0 + 15 = -1.
            stringByte[i/2] = (byte) ((stringToDecode.charAt(i) - 97) << 4);
            stringByte[i/2] += (byte) ((stringToDecode.charAt(i+1) - 97));
        }
        return stringByte;
    }
}
