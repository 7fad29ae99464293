package world.earthbet.android.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import android.view.TextureView
import world.earthbet.android.R

/**
 * The intro's video surface — a plain TextureView playing the muted intro
 * video once with a MediaPlayer.
 *
 * Fit mode fits the video inside the bounds. Fill mode covers the bounds,
 * crops the overflow around the center and is blurred where supported.
 */
internal class IntroTexture(
    context: Context,
    val fill: Boolean,
    private val prepared: (IntroTexture) -> Unit,
    private val end: () -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {

    var isPrepared = false
        private set
    private var player: MediaPlayer? = null
    private var surface: Surface? = null

    init {
        surfaceTextureListener = this
        // Non-opaque, so letterbox areas left by fit mode show what lies behind.
        isOpaque = false
        // Blur is offered from API 31; below it the fill copy stays sharp.
        if (fill && Build.VERSION.SDK_INT >= 31) {
            setRenderEffect(
                RenderEffect.createBlurEffect(110f, 110f, Shader.TileMode.CLAMP),
            )
        }
    }

    val videoWidth: Int get() = player?.videoWidth ?: 0
    val videoHeight: Int get() = player?.videoHeight ?: 0

    fun begin() { player?.start() }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val captured = Surface(texture)
        surface = captured
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setSurface(captured)
        mediaPlayer.setVolume(0f, 0f)
        context.resources.openRawResourceFd(R.raw.earthbet_intro).use { descriptor ->
            mediaPlayer.setDataSource(
                descriptor.fileDescriptor, descriptor.startOffset, descriptor.length,
            )
        }
        // Video size is 0 until known, so fit reruns once it arrives.
        mediaPlayer.setOnVideoSizeChangedListener { _, _, _ -> fit() }
        mediaPlayer.setOnPreparedListener {
            fit()
            // Start from 1.56 s into the video rather than its first frame.
            it.seekTo(1560L, MediaPlayer.SEEK_CLOSEST)
        }
        mediaPlayer.setOnSeekCompleteListener {
            // Later seeks also land here; the flag keeps prepared to a single call.
            if (!isPrepared) {
                // Reported as prepared only once the initial seek has landed.
                isPrepared = true
                prepared(this)
            }
        }
        mediaPlayer.setOnCompletionListener { end() }
        // Returning true marks the error handled, so completion does not also fire end().
        mediaPlayer.setOnErrorListener { _, _, _ -> end(); true }
        mediaPlayer.prepareAsync()
        player = mediaPlayer
    }

    private fun fit() {
        val p = player ?: return
        // Skips until both video size and layout are known, avoiding division by zero.
        if (p.videoWidth == 0 || width == 0) return
        val sx = width.toFloat() / p.videoWidth
        val sy = height.toFloat() / p.videoHeight
        // Fill covers (scale up past the tighter axis, crop the rest);
        // fit contains (scale down past the looser axis, letterbox).
        val scale = if (fill) maxOf(sx, sy) else minOf(sx, sy)
        setTransform(
            Matrix().apply {
                // View 1080×1920, video 1920×1080: fill scale 1.778 gives x 3.16, y 1.0 (sides
                // cropped); fit scale 0.5625 gives x 1.0, y 0.316.
                setScale(p.videoWidth * scale / width, p.videoHeight * scale / height,
                    width / 2f, height / 2f)
            },
        )
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = fit()
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Player stops drawing before the surface goes; true lets the texture be freed.
        release()
        return true
    }

    fun release() {
        // Nulling makes repeat calls do nothing.
        player?.release(); player = null
        surface?.release(); surface = null
    }
}
