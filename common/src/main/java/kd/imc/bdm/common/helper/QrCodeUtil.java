/*
 * Builds a link from a base URL, a type and an id, encodes it as a PNG QR code, and returns the
 * image as Base64 text for embedding in a page.
 */
package kd.imc.bdm.common.helper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QrCodeUtil {

    /**
     * Width and height of the square image, in pixels.
     */
    private static final int SIZE = 300;

    private QrCodeUtil() {
    }

    /**
     * 生成指向 {baseUrl}/?type={type}&id={id} 的二维码
     * @return PNG 图片的 Base64 文本（不带 data URI 前缀）
     */
    public static String generateCodeAsBase64Str(String baseUrl, String type, String id) throws WriterException, IOException {
        // type and id are appended as given; e.g. base X, type inv and id 7 give X/?type=inv&id=7.
        String content = baseUrl + "/?type=" + type + "&id=" + id;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded, and a margin of 1 keeps a one-module quiet zone
        // instead of the library's wider default.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(matrix, "png", out);
        // Standard Base64 with no line breaks; a page shows it by prefixing
        // data:image/png;base64,.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
