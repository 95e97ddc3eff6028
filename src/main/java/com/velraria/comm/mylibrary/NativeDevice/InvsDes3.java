/*
 * Encrypts bytes with triple DES through the platform's JCE.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class InvsDes3 {

    /**
     * 3DES in CBC mode with PKCS#5 padding under the first 24 bytes of key; a null iv is all zero.
     */
    public static byte[] des3EncodeCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
        // A fresh Cipher on each call, so calls share no cipher state.
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)),
                new IvParameterSpec(iv == null ? new byte[8] : iv));
        return cipher.doFinal(data);
    }
}
