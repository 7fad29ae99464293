/*
 * Builds the app-wide Coil image loader with a decoder for animated images. Because the
 * Application implements ImageLoaderFactory, Coil calls newImageLoader to get that loader.
 */
package world.earthbet.android

import android.app.Application
import android.os.Build
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/**
 * Point d'entrée de l'application. Sert de fournisseur Coil : on y branche les
 * décodeurs animés.
 */
class EarthBetApplication : Application(), ImageLoaderFactory {

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components(
            ComponentRegistry.Builder().apply {
                // The platform ImageDecoder behind ImageDecoderDecoder exists only from API 28
                // (P), so older devices fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }.build()
        )
        .build()
}
