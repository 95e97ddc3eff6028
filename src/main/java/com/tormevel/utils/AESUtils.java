/*
 * Encrypts and decrypts strings with AES in CBC mode with ISO 10126 padding, and carries the
 * ciphertext as Base64 text. Both methods turn the key and IV strings into bytes the same way. A
 * string encrypted by one method decrypts with the other only when the same key and IV strings are
 * used.
 */
package com.tormevel.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public static String encryptAES(String str, String key, String iv) throws Exception{
        // 定义要加密的字符串
        byte[] textBytes = str.getBytes("UTF-8");
        // The key must come to 16, 24 or 32 bytes and the IV to 16 bytes, otherwise init throws.
        byte[] keyBytes = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // 指定IV向量
        byte[] ivBytes = iv.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        // 指定Padding方式
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        // Padding always adds 1 to 16 bytes, so 20 plain bytes become 32 and 16 plain bytes also
        // become 32.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        // 执行加密操作
        byte[] encrypted = cipher.doFinal(textBytes);
        // 将加密后的结果编码成Base64格式
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decryptAES(String str, String key, String iv) throws Exception {
        // 定义要解密的字符串
        byte[] encryptedBytes = Base64.decode(str, Base64.DEFAULT);
        byte[] keyBytes = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // 指定IV向量（与加密时相同的IV向量）
        byte[] ivBytes = iv.getBytes();
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        // 指定Padding方式（与加密时相同的Padding方式）
        Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
        // doFinal throws when the recovered padding or the block length is invalid.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        // 执行解密操作
        byte[] decrypted = cipher.doFinal(encryptedBytes);
        // 将解密后的结果转换为字符串
        return new String(decrypted, "UTF-8");
    }
}
