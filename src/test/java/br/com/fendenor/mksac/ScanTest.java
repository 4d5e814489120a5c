/*
 * Runs the QR code path end to end. The bridge's scan starts ScannerActivity for QR_CODE_REQUEST,
 * synthetic preview frames are pushed through the shadow camera, and the scanner's result is
 * handed back to MainActivity, which sets the site URL and calls onScanResult in the page. It also
 * covers a result that is already a full URL, a cancelled scan that leaves the URL alone, and
 * setting the URL directly.
 */
package br.com.fendenor.mksac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.scanner.ScannerActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** A camera preview frame (NV21) showing the QR code of text. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 is a full-size luminance plane followed by a half-size interleaved chroma plane,
        // hence width times height times 3/2 bytes; filling with 255 makes the luminance white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        if (text != null) {
            // The 300 by 300 code is drawn at x 170, y 90 into the luminance plane, so the preview
            // must be at least 470 by 390; dark modules become 0.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    frame[(y + 90) * size.width + x + 170] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        }
        return frame;
    }

    @Test
    public void scannedQrCodeBecomesTheSiteUrl() throws Exception {
        TestSupport.newProcess();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JavascriptBridge jbA = TestSupport.bridge(main);
        WebView web = main.findViewById(R.id.conteudo_wbv);

        jbA.scan();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JavascriptBridge.QR_CODE_REQUEST, scan.requestCode);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // The camera is private and opened in onResume, so reflection fetches it to learn the
        // preview size and drive its callback.
        Field cameraField = ScannerActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A blank frame holds no code, so the scanner stays open.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(size, "site.example!promo"));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://site.example/promo", jbA.getURLSite());
        assertEquals("javascript:try{onScanResult('http://site.example/promo')}catch(error){console.error(error.message);}",
                shadowOf(web).getLastLoadedUrl());

        // A result that already has a scheme is kept as given.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScannerActivity.SCAN_RESULT, "https://seguro.example/a"));
        assertEquals("https://seguro.example/a", jbA.getURLSite());

        // Back with no result set yields RESULT_CANCELED, and a cancelled result leaves the stored
        // URL unchanged.
        ScannerActivity cancelled = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("https://seguro.example/a", jbA.getURLSite());
        jbA.setURLSite("http://outro.example");
        assertEquals("http://outro.example", jbA.getURLSite());
    }
}
