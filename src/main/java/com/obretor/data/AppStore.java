package com.obretor.data;

import com.obretor.log.PushUtils;

/** Holds the cipher of the broadcast PAYLOAD (AES with the plugin key hash). */
public class AppStore {
    private static final Cipher cipher = new Cipher();

    public static Cipher getCipher() {
        return cipher;
    }

    public static class Cipher {
        public byte[] encrypt(byte[] data) {
            return PushUtils.aesEncrypt(PushUtils.getPluginKeyHash(), data);
        }

        public byte[] decrypt(byte[] data) {
            // PushHelper.decryptText goes through BigInteger, which drops leading 0x00/0xFF bytes:
            // put them back so the AES blocks are whole again.
            int lost = (16 - data.length % 16) % 16;
            if (lost > 0) {
                byte[] whole = new byte[data.length + lost];
                java.util.Arrays.fill(whole, 0, lost, data[0] < 0 ? (byte) -1 : 0);
                System.arraycopy(data, 0, whole, lost, data.length);
                data = whole;
            }
            return PushUtils.aesDecrypt(PushUtils.getPluginKeyHash(), data);
        }
    }
}
