/*
 * Encrypts strings to bytes and decrypts Base64 text back with AES-GCM under one fixed key, with
 * both directions built by the shared cipher helper. The byte layout is a 12-byte random nonce
 * followed by ciphertext and tag, and decode reads the nonce back from those same first 12 bytes.
 * Either method returns null instead of throwing on any failure, including a failed tag check.
 */
package com.sg.talvovan.util;

import android.util.Base64;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 与服务器交换数据的对称加密 (AES/GCM)：密文 = 12字节随机nonce + 加密数据及校验
 */
public class BouncyCastleEX {
    private static final byte[] KEY = "sg.talvovan.2024".getBytes(StandardCharsets.UTF_8);
    private static final int NONCE_SIZE = 12;

    /**
     * @return 密文，失败返回null
     */
    public static byte[] encodeAsBytes(String text) {
        try {
            byte[] nonce = new byte[NONCE_SIZE];
            new SecureRandom().nextBytes(nonce);
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            GCMModeCipher cipher = cipher(true, nonce);
            // Copying the nonce into a longer array puts it first and leaves room for
            // getOutputSize bytes, the ciphertext plus the 16-byte tag; a 5-byte text gives 12 + 5
            // + 16 = 33 bytes.
            byte[] out = Arrays.copyOf(nonce, NONCE_SIZE + cipher.getOutputSize(plain.length));
            int len = cipher.processBytes(plain, 0, plain.length, out, NONCE_SIZE);
            // doFinal appends the tag after whatever processBytes has already written.
            cipher.doFinal(out, NONCE_SIZE + len);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param base64 encodeAsBytes 所得密文的Base64
     * @return 明文，不是这样的密文时返回null
     */
    public static String decode(String base64) {
        try {
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            GCMModeCipher cipher = cipher(false, Arrays.copyOf(data, NONCE_SIZE));
            byte[] out = new byte[cipher.getOutputSize(data.length - NONCE_SIZE)];
            int len = cipher.processBytes(data, NONCE_SIZE, data.length - NONCE_SIZE, out, 0);
            // doFinal verifies the tag and throws on a mismatch, so altered or foreign data ends
            // in the catch and yields null.
            len += cipher.doFinal(out, len);
            return new String(out, 0, len, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static GCMModeCipher cipher(boolean encrypt, byte[] nonce) {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        // 128 is the tag length in bits, matching the 16 tag bytes counted above.
        cipher.init(encrypt, new AEADParameters(new KeyParameter(KEY), 128, nonce));
        return cipher;
    }
}
