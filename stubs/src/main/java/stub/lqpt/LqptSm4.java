// Replacement for the tax platform (lqpt) used by tests and the example; not the real service.
package stub.lqpt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4-ECB with PKCS#5/7 padding, as the tax platform expects: the secret is a 32-char hex string
 * (the 16-byte key) and the ciphertext travels as standard Base64 text.
 */
public final class LqptSm4 {

    private static final Provider BC = new BouncyCastleProvider();
    private static final String TRANSFORMATION = "SM4/ECB/PKCS5Padding";

    private LqptSm4() {
    }

    public static String encrypt(String hexSecret, String plain) {
        byte[] out = run(Cipher.ENCRYPT_MODE, hexSecret, plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String hexSecret, String base64) {
        byte[] in = Base64.getDecoder().decode(base64.trim());
        return new String(run(Cipher.DECRYPT_MODE, hexSecret, in), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String hexSecret, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, BC);
            cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(hexSecret.trim()), "SM4"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("SM4 " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed: " + e.getMessage(), e);
        }
    }
}
