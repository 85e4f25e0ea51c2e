/*
 * Part of the web-service stand-in (see WebServiceStandIn): the image paths. Barcodes and QR codes are drawn from
 * the request's text with ZXing; the content's images (/images/<name>.png) are plain one-colour placeholders.
 */
package standin.web;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

class ImagePaths {

    static void register(WebServiceStandIn service) {
        service.on("/lib/barcode/barcode.php", (request, state) -> barcode(request));
        service.on("/lib/qrcode/getqrcode.php", (request, state) -> qrCode(request.param("code")));
        service.on("/ws/mobile/getqrcode.php", ImagePaths::memberQrCode);
        service.on("/images/", (request, state) -> placeholder(request.path));
    }

    /** barcode.php?text=&size=<height>&orientation=horizontal|vertical&codetype=code39|code128|...&sizefactor=<bar width> */
    static Object barcode(WebServiceStandIn.Request request) throws Exception {
        String text = request.param("text");
        BarcodeFormat format;
        switch (request.param("codetype").toLowerCase(Locale.US)) {
            case "code128": format = BarcodeFormat.CODE_128; break;
            case "code93": format = BarcodeFormat.CODE_93; break;
            case "codabar": format = BarcodeFormat.CODABAR; break;
            case "ean13": format = BarcodeFormat.EAN_13; break;
            case "upca": format = BarcodeFormat.UPC_A; break;
            case "i25": case "itf": format = BarcodeFormat.ITF; break;
            default: format = BarcodeFormat.CODE_39;
        }
        BitMatrix bars;
        try {
            bars = new MultiFormatWriter().encode(text, format, 0, 1);
        } catch (Exception e) {
            return badRequest("Cannot draw [" + text + "] as " + format + ": " + e.getMessage());
        }
        int height = number(request.param("size"), 100);
        int barWidth = number(request.param("sizefactor"), 2);
        boolean vertical = "vertical".equals(request.param("orientation"));
        int length = bars.getWidth() * barWidth;
        BufferedImage image = new BufferedImage(vertical ? height : length, vertical ? length : height, BufferedImage.TYPE_INT_RGB);
        for (int along = 0; along < length; along++) {
            int colour = bars.get(along / barWidth, 0) ? Color.BLACK.getRGB() : Color.WHITE.getRGB();
            for (int across = 0; across < height; across++) {
                image.setRGB(vertical ? across : along, vertical ? along : across, colour);
            }
        }
        return png(image);
    }

    static Object qrCode(String text) throws Exception {
        if (text.isEmpty()) {
            return badRequest("No text for the QR code");
        }
        BitMatrix modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, Map.of(EncodeHintType.MARGIN, 2));
        BufferedImage image = new BufferedImage(modules.getWidth(), modules.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < modules.getWidth(); x++) {
            for (int y = 0; y < modules.getHeight(); y++) {
                image.setRGB(x, y, modules.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
            }
        }
        return png(image);
    }

    /** getqrcode.php?appid=&email=: the member's user id (what the scan screen shows under it), else the e-mail. */
    static Object memberQrCode(WebServiceStandIn.Request request, WebServiceStandIn service) throws Exception {
        JSONObject member = StartUpPaths.member(service, request.param("email"));
        return qrCode(member == null ? request.param("email") : member.optString("userId"));
    }

    /** A solid rectangle whose colour follows the image name, dark enough for white text on it. */
    static Object placeholder(String path) throws Exception {
        float hue = (path.hashCode() & 0xffff) / (float) 0xffff;
        BufferedImage image = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        int colour = Color.HSBtoRGB(hue, 0.6f, 0.5f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        return png(image);
    }

    static WebServiceStandIn.Response png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new WebServiceStandIn.Response(200, "image/png", out.toByteArray());
    }

    static WebServiceStandIn.Response badRequest(String message) {
        return new WebServiceStandIn.Response(400, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }

    static int number(String value, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
