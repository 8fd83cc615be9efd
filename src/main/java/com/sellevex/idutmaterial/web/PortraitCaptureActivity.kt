/*
 * Runs the library's barcode capture screen locked to portrait, then adjusts the scanner view that
 * the base class's layout holds under the library's scanner id. The decoder accepts only QR codes,
 * the camera uses continuous focus with metering and barcode scene mode, and a torch toggle sits
 * near the bottom of the view. If that view is missing or is not a DecoratedBarcodeView, onCreate
 * returns right after super and none of these adjustments apply.
 */
package com.sellevex.idutmaterial.web

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.client.android.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.journeyapps.barcodescanner.camera.CameraSettings

/**
 * 二维码扫描页，改成竖屏。
 *
 * - 强制竖屏
 * - 只认二维码
 * - CONTINUOUS 对焦 + 测光与条码场景模式
 * - 底部居中的按钮开关手电筒
 */
class PortraitCaptureActivity : CaptureActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the base class starts with portrait already requested.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        // CaptureActivity 在 R.id.zxing_barcode_scanner 上呈现 DecoratedBarcodeView，
        // 这里只认二维码、调相机参数、往上面盖一个手电筒按钮。
        val barcodeView = findViewById<View>(R_ID_BARCODE_SCANNER) as? DecoratedBarcodeView
            ?: return

        tuneDecoder(barcodeView)
        tuneCamera(barcodeView)
        addTorchButton(barcodeView)
    }

    /** 只认二维码。 */
    private fun tuneDecoder(barcodeView: DecoratedBarcodeView) {
        // TRY_HARDER and a fixed UTF-8 character set apply to every decode from this factory.
        barcodeView.setDecoderFactory(
            DefaultDecoderFactory(
                setOf(BarcodeFormat.QR_CODE),
                mapOf(
                    DecodeHintType.TRY_HARDER to true,
                    DecodeHintType.CHARACTER_SET to "UTF-8"
                ),
                null, 2
            )
        )
    }

    /** 连续对焦，并打开测光与条码场景模式。 */
    private fun tuneCamera(barcodeView: DecoratedBarcodeView) {
        // Reuses the view's existing settings when present, so only the listed fields change.
        barcodeView.cameraSettings = (barcodeView.cameraSettings ?: CameraSettings()).apply {
            focusMode = CameraSettings.FocusMode.CONTINUOUS
            isContinuousFocusEnabled = true
            isAutoFocusEnabled = true
            isMeteringEnabled = true
            isBarcodeSceneModeEnabled = true
        }
    }

    /**
     * Tracked only locally: it starts off, flips on each tap and is never read back from the
     * camera.
     */
    private var torchOn = false

    private fun addTorchButton(barcodeView: DecoratedBarcodeView) {
        val pad = dp(10)
        val button = TextView(this).apply {
            text = "手电筒"
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            setPadding(dp(18), pad, dp(18), pad)
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                setColor(0x73000000)
                setStroke(dp(1), 0x66FFFFFF)
            }
            setOnClickListener {
                torchOn = !torchOn
                if (torchOn) barcodeView.setTorchOn() else barcodeView.setTorchOff()
                text = if (torchOn) "关闭手电" else "手电筒"
            }
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            // Places the button 104 dp above the bottom edge of the scanner view, horizontally
            // centred.
            bottomMargin = dp(104)
        }
        barcodeView.addView(button, params)
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        val R_ID_BARCODE_SCANNER: Int = R.id.zxing_barcode_scanner
    }
}
