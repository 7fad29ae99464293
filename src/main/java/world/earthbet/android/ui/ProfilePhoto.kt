/*
 * Decodes a photo from a Uri into a Bitmap and shows a full-screen modal where the user pans and
 * pinches that bitmap under a circular mask, then exports the framed square as a 640×640 JPEG. The
 * crop screen keeps zoom and offset as Compose state. Gestures update them through clamp so the
 * image always covers the crop square, and the image's graphics layer reads them when drawing. On
 * confirm, the same zoom, offset and base scale are inverted to map the on-screen square back to
 * source pixels. Any decode exception becomes null through runCatching.
 */
package world.earthbet.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.ByteArrayOutputStream

/** Décode une photo (Uri) vers une bitmap, ~2048px max à partir d'Android 9. */
fun decodePhoto(context: Context, uri: Uri): Bitmap? = runCatching {
    // Only API 28+ goes through ImageDecoder with downsampling; older devices decode at full
    // resolution via BitmapFactory.
    if (Build.VERSION.SDK_INT >= 28) {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val longest = maxOf(info.size.width, info.size.height)
            // The sample size is an integer divisor, so the result can land well under 2048: a
            // 4000px side gives 4000/2048+1 = 2, about 2000px, while 4096px gives 3, about 1365px.
            if (longest > 2048) decoder.setTargetSampleSize(longest / 2048 + 1)
            // Software allocation keeps the pixels in ordinary memory so the later crop and JPEG
            // compression can read them on the CPU.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // If openInputStream returns null, the whole function returns null.
        @Suppress("DEPRECATION")
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}.getOrNull()

/** Plein écran modal : recadrage circulaire,
 *  pan + pinch, puis rendu 640×640 JPEG. */
@Composable
fun PhotoCropScreen(
    source: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (bytes: ByteArray) -> Unit,
) {
    val view = LocalView.current
    // Zoom multiplies baseScale and is kept within 1 to 5 by the gesture handler. Offset is a
    // screen-pixel shift of the image from the box centre.
    var zoom by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // Keyed on source so a new bitmap rebuilds the ImageBitmap. Zoom and offset have no key and
    // carry over.
    val image = remember(source) { source.asImageBitmap() }

    // Back géré ici : annule le recadrage.
    BackHandler { onCancel() }

    // usePlatformDefaultWidth = false lets the black background fill the whole screen instead of a
    // dialog-width card.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            val density = LocalDensity.current
            // The crop square is the available width minus a 40dp margin, capped at 340dp.
            val sideDp = minOf(maxWidth - 40.dp, 340.dp)
            val side = with(density) { sideDp.toPx() }
            // The base scale makes the shorter source side exactly fill the square at zoom 1. For
            // example, a 2000×1500 source with a 900px side gives 0.6, so the base size is
            // 1200×900.
            val baseScale = side / minOf(source.width, source.height).toFloat()
            val baseW = source.width * baseScale
            val baseH = source.height * baseScale

            // The limit on each axis is half of how far the scaled image overhangs the square, so
            // no empty edge can show. With the 1200×900 base at zoom 1, maxX = 150 and maxY = 0.
            fun clamp(z: Float, off: Offset): Offset {
                val maxX = ((baseW * z - side) / 2f).coerceAtLeast(0f)
                val maxY = ((baseH * z - side) / 2f).coerceAtLeast(0f)
                return Offset(off.x.coerceIn(-maxX, maxX), off.y.coerceIn(-maxY, maxY))
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Cadre ta photo",
                        style = bodyStyle(20, FontWeight.Bold),
                        color = Color.White,
                    )
                    Text(
                        "Déplace et pince pour centrer ton visage.",
                        style = bodyStyle(14),
                        color = Color.White.copy(alpha = 0.6f),
                    )
                }

                Box(
                    modifier = Modifier
                        .size(sideDp)
                        .clipToBounds()
                        .pointerInput(Unit) {
                            // Span is the scale factor since the previous event, so it multiplies
                            // the current zoom. Zoom is clamped first so the offset is clamped
                            // against the new size. Rotation is ignored.
                            detectTransformGestures { _, pan, span, _ ->
                                val z = (zoom * span).coerceIn(1f, 5f)
                                zoom = z
                                offset = clamp(z, offset + pan)
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // requiredSize lets the image be larger than the clipped box, and centring it
                    // makes a zero offset mean a centred picture.
                    Image(
                        bitmap = image,
                        contentDescription = null,
                        modifier = Modifier
                            .requiredSize(
                                width = with(density) { baseW.toDp() },
                                height = with(density) { baseH.toDp() },
                            )
                            .align(Alignment.Center)
                            .graphicsLayer {
                                // The layer scales around its centre, which is why clamp splits
                                // the overhang evenly between both sides.
                                scaleX = zoom
                                scaleY = zoom
                                translationX = offset.x
                                translationY = offset.y
                            },
                        contentScale = ContentScale.FillBounds,
                    )
                    // Voile sombre hors du cercle + anneau (le masque circulaire).
                    Canvas(
                        modifier = Modifier
                            .matchParentSize()
                            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
                    ) {
                        // Offscreen compositing confines BlendMode.Clear to this canvas layer. The
                        // circle therefore cuts a clear hole in the dark veil and leaves the photo
                        // beneath it untouched.
                        drawRect(Color.Black.copy(alpha = 0.62f))
                        drawCircle(
                            color = Color.Black,
                            radius = size.minDimension / 2f,
                            blendMode = BlendMode.Clear,
                        )
                        // Inset by 1dp so the 1.5dp stroke stays inside the clipped box.
                        drawCircle(
                            color = Color.White.copy(alpha = 0.9f),
                            radius = size.minDimension / 2f - 1.dp.toPx(),
                            style = Stroke(width = 1.5f.dp.toPx()),
                        )
                    }
                }

                // Both buttons take weight 1, so they share the row width equally up to 420dp.
                Row(
                    modifier = Modifier.padding(horizontal = 24.dp).widthIn(max = 420.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel goes through the same onCancel as Back and dialog dismissal.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 50.dp)
                            .background(Color.White.copy(alpha = 0.12f), CircleShape)
                            .pressable(onClick = onCancel),
                        contentAlignment = Alignment.Center,
                    ) { Text("Annuler", style = bodyStyle(16, FontWeight.SemiBold), color = Color.White) }
                    // On confirm, visiblePx = side / zoom / baseScale is the number of source
                    // pixels across the square; for example, 900 / 2 / 0.6 = 750. The offset is
                    // converted to source pixels the same way and subtracted, because moving the
                    // image right reveals its left part. left and top are kept inside the bitmap,
                    // and size is trimmed to fit and kept at least 1. The square is then scaled to
                    // 640×640 and compressed to JPEG at quality 82.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 50.dp)
                            .background(EB.games, CircleShape)
                            .pressable(onClick = {
                                Haptics.soft(view)
                                // Render : taille visible en pixels source, autour
                                // du point central de la vue.
                                val visiblePx = side / zoom / baseScale
                                val cxSrc = source.width / 2f - offset.x / zoom / baseScale
                                val cySrc = source.height / 2f - offset.y / zoom / baseScale
                                val left = (cxSrc - visiblePx / 2).toInt().coerceIn(0, source.width - 1)
                                val top = (cySrc - visiblePx / 2).toInt().coerceIn(0, source.height - 1)
                                val size = minOf(visiblePx.toInt(), source.width - left, source.height - top)
                                    .coerceAtLeast(1)
                                val cropped = Bitmap.createBitmap(source, left, top, size, size)
                                val out = Bitmap.createScaledBitmap(cropped, 640, 640, true)
                                val stream = ByteArrayOutputStream()
                                out.compress(Bitmap.CompressFormat.JPEG, 82, stream)
                                onConfirm(stream.toByteArray())
                            }),
                        contentAlignment = Alignment.Center,
                    ) { Text("Valider", style = bodyStyle(16, FontWeight.Bold), color = EB.bg) }
                }
            }
        }
    }
}
