/*
 * Stand-in for the QR mode of the app's native engine (libsimcat-engine.so --lpa-qr-stream): reads
 * one JSON request per line, {"image_base64": <PNG/JPEG bytes>, "fast": bool}, decodes the QR
 * code in the image with ZXing and answers one JSON line, {"ok":true,"text":...} or
 * {"ok":false,"error":...}, until its input ends.
 */
package stubs.engine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public final class QrMode {
    private QrMode() {
    }

    public static void run(InputStream in, OutputStream out) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) continue;
            writer.write(answer(line).toString());
            writer.newLine();
            writer.flush();
        }
    }

    private static JSONObject answer(String line) throws Exception {
        JSONObject reply = new JSONObject();
        BufferedImage image;
        boolean fast;
        try {
            JSONObject request = new JSONObject(line);
            fast = request.optBoolean("fast", false);
            byte[] bytes = Base64.getDecoder().decode(request.getString("image_base64"));
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            return reply.put("ok", false).put("error", "bad request: " + e.getMessage());
        }
        if (image == null) {
            return reply.put("ok", false).put("error", "unreadable image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, java.util.Collections.singletonList(BarcodeFormat.QR_CODE));
        if (!fast) hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            return reply.put("ok", true).put("text", result.getText());
        } catch (NotFoundException e) {
            return reply.put("ok", false).put("error", "no QR code found");
        } catch (Exception e) {
            return reply.put("ok", false).put("error", "QR code unreadable");
        }
    }
}
