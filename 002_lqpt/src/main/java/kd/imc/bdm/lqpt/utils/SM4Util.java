/*
 * Encrypts and decrypts UTF-8 text with SM4 in ECB mode with PKCS5 padding, through the
 * BouncyCastle provider. The key is given as a hex string and the ciphertext is exchanged as
 * Base64. Both public methods build a fresh Cipher through newCipher, so no cipher state is shared
 * between calls.
 */
package kd.imc.bdm.lqpt.utils;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM4 ECB 加解密：秘钥为32位十六进制串，密文为 Base64 文本
 */
public class SM4Util {

    private static final String ALGORITHM = "SM4";

    private static final String TRANSFORMATION = "SM4/ECB/PKCS5Padding";

    private static final Provider PROVIDER = new BouncyCastleProvider();

    private SM4Util() {
    }

    /**
     * 加密
     * @param hexKey 十六进制秘钥
     * @param text 明文(UTF-8)
     * @return Base64 密文
     */
    public static String encryptEcb(String hexKey, String text) throws Exception {
        Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, hexKey);
        byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * 解密
     * @param hexKey 十六进制秘钥
     * @param base64 Base64 密文
     * @return 明文(UTF-8)
     */
    public static String decryptEcb(String hexKey, String base64) throws Exception {
        Cipher cipher = newCipher(Cipher.DECRYPT_MODE, hexKey);
        // Whitespace around the Base64 text is trimmed before decoding; a wrong key or altered
        // ciphertext can surface as an exception from doFinal when the padding check fails.
        byte[] out = cipher.doFinal(Base64.getDecoder().decode(base64.trim()));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher newCipher(int mode, String hexKey) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
        // The key is trimmed before hex decoding, and the decoded bytes must form a 16-byte SM4
        // key.
        cipher.init(mode, new SecretKeySpec(Hex.decode(hexKey.trim()), ALGORITHM));
        return cipher;
    }
}
