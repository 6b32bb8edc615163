/*
 * A full-screen camera viewfinder that scans QR images for LPA activation data and returns the
 * first accepted result to its caller. Preview frames arrive on the UI thread, are throttled,
 * copied, cropped to JPEG and decoded on a single worker thread. The same worker also decodes an
 * image picked from the gallery. Whichever path succeeds first sets the finished flag, so exactly
 * one result is returned. The camera and decode session are released when the surface goes away,
 * on pause, or on destroy.
 */
package org.jm01.euicc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.NotLpaException;
import unnamed.QrEngineClient;
import unnamed.QrScanResult;
import unnamed.SimCatUtils;

public final class QrScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Keys of the result Intent; returnResult fills all three from one QrScanResult.
     */
    static final String EXTRA_LPA_CODE = "lpa_code";
    static final String EXTRA_MASKED = "lpa_masked";
    static final String EXTRA_CONFIRM_REQ = "lpa_confirm_req";

    /**
     * Request codes that tell the permission callback and the gallery result apart.
     */
    private static final int REQ_CAMERA = 4101;
    private static final int REQ_GALLERY = 4102;

    private SurfaceView preview;
    private TextView hint;
    private Camera camera;
    /**
     * Decode session reused across camera frames. It is created lazily on the worker thread and
     * closed on failure or at finish.
     */
    private QrEngineClient streamSession;

    /**
     * One thread serialises all decoding, so a gallery image waits behind any frame already being
     * decoded.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is queued or decoding. It keeps at most one frame in flight and drops the
     * others.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * Set once, by the first delivered result or by onDestroy. After that, frames are ignored and
     * the camera will not reopen.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Written only on the worker thread, to rate-limit the "not an LPA code" hint.
     */
    private long lastNonLpaNoticeAt;
    private long lastDecodeAt;
    /**
     * Tracks whether the preview surface exists. The camera can only be started when it exists and
     * permission is granted.
     */
    private boolean surfaceReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimCatUtils.applyFullscreenWindow(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        preview.setOnClickListener(this::onPreviewTap);
        root.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View frame = new View(this);
        GradientDrawable frameBg = new GradientDrawable();
        frameBg.setColor(0x00000000);
        frameBg.setCornerRadius(dp(16));
        frameBg.setStroke(dp(2), 0xCCA6BBF4);
        frame.setBackground(frameBg);
        int frameSize = dp(240);
        FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(frameSize, frameSize, Gravity.CENTER);
        root.addView(frame, frameLp);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.VERTICAL);
        topBar.setGravity(Gravity.CENTER_HORIZONTAL);
        topBar.setPadding(dp(20), dp(48), dp(20), dp(32));

        hint = new TextView(this);
        hint.setText("将 eSIM 二维码对准方框自动识别（轻触屏幕对焦）");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(14);
        hint.setBackgroundColor(0x99000000);
        hint.setPadding(dp(16), dp(10), dp(16), dp(10));
        topBar.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(topBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(dp(16), dp(16), dp(16), dp(32));

        Button gallery = SimCatUtils.createActionButton(this, "从相册选择", true, this::onGalleryClick);
        LinearLayout.LayoutParams g1lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        buttons.addView(gallery, g1lp);

        Button cancel = SimCatUtils.createActionButton(this, "取消", false, this::onCancelClick);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
        clp.leftMargin = dp(14);
        buttons.addView(cancel, clp);

        root.addView(buttons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        setContentView(root);

        // If permission is missing, the camera starts later from onRequestPermissionsResult. The
        // gallery path stays usable either way.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    public void onPreviewTap(View v) {
        triggerFocus();
    }

    public void onGalleryClick(View v) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        startActivityForResult(Intent.createChooser(pick, "选择 eSIM 二维码图片"), REQ_GALLERY);
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Reads the field once into a local, so a concurrent stopCamera that nulls it cannot cause a
     * null dereference here. A failing autoFocus is ignored because a tap-to-focus is optional.
     */
    private void triggerFocus() {
        Camera cam = camera;
        if (cam == null) {
            return;
        }
        try {
            cam.autoFocus(QrScanActivity::onAutoFocusDone);
        } catch (Throwable t) {
            // ignore
        }
    }

    public static void onAutoFocusDone(boolean success, Camera camera) {
        // Nothing to do once focusing completes.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // surfaceCreated skipped startCamera while permission was missing, so the camera
                // is started here if the surface already exists.
                if (surfaceReady) {
                    startCamera();
                }
            } else {
                hint.setText("未授予相机权限，可点击下方「从相册选择」解析二维码");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            hint.setText("正在识别二维码…");
            // The picked image is decoded off the UI thread on the shared decoder thread.
            decoder.execute(() -> loadGalleryImage(uri));
        }
    }

    /**
     * Any failure, including a non-LPA code, is reported in the hint with the exception's message,
     * and the activity stays open.
     */
    public void loadGalleryImage(Uri uri) {
        try {
            QrScanResult res = SimCatUtils.loadQrImage(this, uri);
            deliverResult(res);
        } catch (Exception e) {
            runOnUiThread(() -> showDecodeErrorMessage(e));
        }
    }

    public void showDecodeErrorMessage(Exception e) {
        hint.setText("未识别到有效 eSIM 二维码：" + e.getMessage());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopCamera();
    }

    /**
     * Returns early if a camera is already open, so the overlapping calls from surfaceCreated,
     * onResume and the permission callback open it only once. It refuses to open after a result
     * has been delivered.
     */
    private void startCamera() {
        if (camera != null || finished.get()) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                hint.setText("无法打开相机，请使用「从相册选择」");
                return;
            }
            Camera.Parameters p = camera.getParameters();
            List<String> focusModes = p.getSupportedFocusModes();
            // Continuous-picture focus is preferred, then auto focus. If neither is supported, the
            // device default is kept.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<Size> sizes = p.getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                Size best = sizes.get(0);
                int bestScore = Integer.MAX_VALUE;
                int target = 1280;
                // Picks the size closest to 1280x720 by summed distance. For example, 1920x1080
                // scores 640+360=1000 and 1280x960 scores 240, so 1280x720 (score 0) wins. On a
                // tie, the earlier size is kept.
                for (Size s : sizes) {
                    int score = Math.abs(s.width - target) + Math.abs(s.height - 720);
                    if (score < bestScore) {
                        bestScore = score;
                        best = s;
                    }
                }
                p.setPreviewSize(best.width, best.height);
            }
            // NV21 is the layout that onPreviewFrame passes to YuvImage.
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            // This only rotates the on-screen preview for portrait. The frame bytes given to
            // onPreviewFrame stay in sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Throwable t) {
            // Releases whatever was partially opened so a later start can retry.
            stopCamera();
            hint.setText("相机启动失败，请使用「从相册选择」");
        }
    }

    /**
     * Clears the field before releasing, so other methods see no camera. Each step has its own
     * try, so a failing stopPreview still lets release run.
     */
    private void stopCamera() {
        Camera c = camera;
        camera = null;
        if (c != null) {
            try {
                c.setPreviewCallback(null);
            } catch (Throwable t) {
                // ignore
            }
            try {
                c.stopPreview();
            } catch (Throwable t) {
                // ignore
            }
            try {
                c.release();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    private synchronized void closeStream() {
        QrEngineClient s = streamSession;
        streamSession = null;
        if (s != null) {
            s.close();
        }
    }

    /**
     * Exceptions of type IllegalArgumentException are rethrown to the caller. Any other failure
     * discards the session and decodes this one image through SimCatUtils.decodeQrWithEngine. The
     * next frame then creates a fresh session.
     */
    private QrScanResult decodeCameraJpeg(byte[] jpeg) {
        try {
            if (streamSession == null) {
                streamSession = new QrEngineClient(this);
            }
            return streamSession.decode(jpeg);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable t) {
            closeStream();
            return SimCatUtils.decodeQrWithEngine(this, jpeg);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (finished.get() || data == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttles decoding to one frame per 220 ms. At 30 fps, with frames about 33 ms apart, a
        // decode at t=0 means the next one accepted is near t=231.
        if (now - lastDecodeAt < 220) {
            return;
        }
        // If a decode is still running, this frame is dropped instead of queued.
        if (!decoding.compareAndSet(false, true)) {
            return;
        }
        lastDecodeAt = now;
        Camera.Size size;
        try {
            // The preview size is re-read from the camera so that w and h match the frame buffer.
            Camera.Parameters p = camera.getParameters();
            size = p.getPreviewSize();
        } catch (Throwable t) {
            // The flag must be cleared on this early exit, or every later frame would be dropped.
            decoding.set(false);
            return;
        }
        int w = size.width;
        int h = size.height;
        // The worker gets its own copy, independent of the camera's buffer.
        final byte[] frame = data.clone();
        decoder.execute(() -> {
            try {
                YuvImage source = new YuvImage(frame, ImageFormat.NV21, w, h, null);
                // Crops the central square first. For a 1280x720 frame, cropSize=720, left=280,
                // top=0, so the rect is (280,0)-(1000,720).
                int cropSize = Math.min(w, h);
                int left = (w - cropSize) / 2;
                int top = (h - cropSize) / 2;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                source.compressToJpeg(new Rect(left, top, left + cropSize, top + cropSize), 88, out);
                try {
                    QrScanResult res = decodeCameraJpeg(out.toByteArray());
                    deliverResult(res);
                    return;
                } catch (NotLpaException e) {
                    notifyNonLpaOnce();
                    return;
                } catch (Throwable ignored) {
                    // try full frame
                }
                // Only other failures of the cropped attempt fall back to the whole frame, at
                // quality 85.
                out = new ByteArrayOutputStream();
                source.compressToJpeg(new Rect(0, 0, w, h), 85, out);
                try {
                    QrScanResult res = decodeCameraJpeg(out.toByteArray());
                    deliverResult(res);
                } catch (NotLpaException e2) {
                    notifyNonLpaOnce();
                } catch (Throwable ignored) {
                    // next frame
                }
            } finally {
                // A session opened on this thread after the activity finished is released here.
                if (finished.get()) {
                    closeStream();
                }
                // Always re-enabled, whatever the decode outcome, so the next frame can be taken.
                decoding.set(false);
            }
        });
    }

    /**
     * Shows the hint at most once every 1800 ms, so repeated non-LPA frames do not flood the UI
     * thread.
     */
    private void notifyNonLpaOnce() {
        long now = System.currentTimeMillis();
        if (now - lastNonLpaNoticeAt < 1800) {
            return;
        }
        lastNonLpaNoticeAt = now;
        runOnUiThread(this::showNonLpaHint);
    }

    public void showNonLpaHint() {
        // This is queued on the UI thread. A result may have been delivered in the meantime, in
        // which case the hint is not overwritten.
        if (!finished.get() && hint != null) {
            hint.setText("扫到二维码，但不是有效的 eSIM LPA 激活码（请对准 eSIM 二维码）");
        }
    }

    /**
     * The compare-and-set lets only the first caller through. The camera and gallery paths, or two
     * queued frames, can never return twice.
     */
    private void deliverResult(QrScanResult res) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        runOnUiThread(() -> returnResult(res));
    }

    /**
     * Runs on the UI thread. It releases the camera and session before finishing and copies the
     * result's code, masked code and confirmation flag into the three extras.
     */
    public void returnResult(QrScanResult res) {
        stopCamera();
        closeStream();
        Intent data = new Intent();
        data.putExtra(EXTRA_LPA_CODE, res.code);
        data.putExtra(EXTRA_MASKED, res.maskedCode);
        data.putExtra(EXTRA_CONFIRM_REQ, res.confirmationRequired);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera that onPause released, when the surface survived the pause. A
        // recreated surface is handled by surfaceCreated instead.
        if (surfaceReady && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void onDestroy() {
        // The finished flag is set first, so a decode still running on the worker cannot deliver.
        // shutdownNow then interrupts it and drops queued work.
        finished.set(true);
        stopCamera();
        closeStream();
        decoder.shutdownNow();
        super.onDestroy();
    }

    /**
     * Converts dp to pixels, rounded. At density 2.75, dp(16) is 44.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }
}
