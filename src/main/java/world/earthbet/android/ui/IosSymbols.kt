/*
 * Defines a set of icon vectors, each parsed and built on first read and then reused. Most
 * properties hand a name and one or more SVG path strings to one of three private builders.
 * stroked draws each string as its own black stroked path, filled draws each as its own black
 * filled path, and evenOdd merges all strings into one path filled by the even-odd rule. trophy
 * builds its vector directly because it mixes a filled path with a stroked one.
 */
package world.earthbet.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * SF Symbols analogues as `ImageVector`s, drawn in a 24×24 grid. Stroked symbols are rendered
 * with round caps/joins; filled symbols use plain fills.
 *
 * Each glyph is defined as SVG path data on a 24×24 grid and built with `addPathNodes`, so it's
 * resolution-independent whatever the canvas size.
 */
object IosSymbols {
    /**
     * `by lazy` uses Kotlin's synchronized default, so the path string is parsed once, on first
     * access, even if several threads read the property at the same time.
     */
    val ecg: ImageVector by lazy { stroked("ecg", "M1.5 12.5h4.2l2.1-5.5 3.6 11.5 3.1-9.2 1.9 3.2h6.1") }

    val uptrend: ImageVector by lazy {
        stroked("uptrend",
            "M3 3.5v17h17.5", "M6.5 15.5l4.2-4.6 3.3 3 5.8-6.6", "M16.3 7.3h3.5v3.5")
    }

    /**
     * Because strokeWidth follows the vararg, it can only be passed by name, as here with 1.6f.
     */
    val court: ImageVector by lazy {
        stroked("court",
            "M4 5.5h16a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2z",
            "M12 5.5v13",
            "M12 9.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5",
            "M2 9.5h2.8v5H2M22 9.5h-2.8v5H22",
            strokeWidth = 1.6f)
    }

    val spade: ImageVector by lazy {
        filled("spade",
            "M12 2.2C9.6 5.6 4 8.9 4 13.1c0 2.5 1.9 4.2 4.1 4.2 1.4 0 2.6-.6 3.3-1.6-.2 2-1 3.6-2.6 4.9v.6h6.4v-.6c-1.6-1.3-2.4-2.9-2.6-4.9.7 1 1.9 1.6 3.3 1.6 2.2 0 4.1-1.7 4.1-4.2 0-4.2-5.6-7.5-8-10.9z")
    }

    // Even-odd face: the body, with the D-pad and two action buttons as further subpaths.
    val gameController: ImageVector by lazy {
        // The D-pad and button subpaths lie inside the body, so even-odd filling cuts them out as
        // holes; with filled they would be painted over in the same black and vanish.
        evenOdd("gamecontroller.fill",
            "M7.3 5.6h9.4c2.4 0 4 1.3 4.7 3.7l1.4 5.3c.7 2.5-.6 4.4-2.7 4.4-1.3 0-2.2-.6-2.9-1.7l-.9-1.3c-.4-.6-.9-.8-1.5-.8H9.2c-.6 0-1.1.2-1.5.8l-.9 1.3c-.7 1.1-1.6 1.7-2.9 1.7-2.1 0-3.4-1.9-2.7-4.4l1.4-5.3c.7-2.4 2.3-3.7 4.7-3.7z",
            "M6.6 8.3h1.5v1.6h1.6v1.5H8.1V13H6.6v-1.6H5v-1.5h1.6z",
            "M16.4 8.4a1 1 0 1 1 0 2a1 1 0 1 1 0-2z",
            "M18.2 10.4a1 1 0 1 1 0 2a1 1 0 1 1 0-2z")
    }

    val people: ImageVector by lazy {
        filled("person.2.fill",
            "M9 4.6a3.3 3.3 0 1 1 0 6.6a3.3 3.3 0 1 1 0-6.6z",
            "M2.4 18.6c0-3.2 2.9-5.6 6.6-5.6s6.6 2.4 6.6 5.6c0 .7-.4 1.1-1.1 1.1H3.5c-.7 0-1.1-.4-1.1-1.1z",
            "M16.6 5.1a2.8 2.8 0 1 1 0 5.6a2.8 2.8 0 1 1 0-5.6z",
            "M14.2 13.2c.7-.3 1.5-.4 2.4-.4 3.1 0 5.3 2 5.3 4.7 0 .6-.4 1-1 1h-3.6c-.2-2.1-1.3-4-3.1-5.3z")
    }

    val bubble: ImageVector by lazy {
        filled("bubble.left.fill",
            "M12 3.3c5.3 0 9.6 3.5 9.6 7.9s-4.3 7.9-9.6 7.9c-1 0-2-.1-2.9-.4-1.3 1.1-3.1 1.9-5.1 2.1-.5 0-.7-.4-.4-.8.7-.9 1.2-2 1.3-3.2C3.4 15.4 2.4 13.4 2.4 11.2 2.4 6.8 6.7 3.3 12 3.3z")
    }

    // Filled cup and base, with stroked handles.
    val trophy: ImageVector by lazy {
        // Default size 24dp over a 24×24 viewport, so one path unit maps to one dp at default
        // size.
        val builder = ImageVector.Builder("trophy.fill", 24.dp, 24.dp, 24f, 24f)
        // The three subpaths share one path with the default fill rule, so they render as a single
        // black shape.
        builder.addPath(
            addPathNodes(
                "M6.8 3.3h10.4v5.9c0 3-2.3 5.4-5.2 5.4s-5.2-2.4-5.2-5.4z " +
                    "M10.9 14.4h2.2v2.8h-2.2z " +
                    "M7.6 18.6c0-.8.6-1.4 1.4-1.4h6c.8 0 1.4.6 1.4 1.4v1.6H7.6z"
            ),
            fill = SolidColor(Color.Black)
        )
        // The handle subpaths are open (no z) and are stroked, not filled; they are added after
        // the fill, so they draw on top of it.
        builder.addPath(
            addPathNodes(
                "M7 5.2H4.4c-.5 0-.9.4-.9.9 0 2.7 1.7 4.6 4.1 5.1 " +
                    "M17 5.2h2.6c.5 0 .9.4.9.9 0 2.7-1.7 4.6-4.1 5.1"
            ),
            stroke = SolidColor(Color.Black), strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        )
        builder.build()
    }

    /**
     * The head and shoulder subpaths sit inside the outer circle, so they are carved out of it
     * rather than drawn over it.
     */
    val personCircle: ImageVector by lazy {
        evenOdd("person.crop.circle.fill",
            "M12 1.8a10.2 10.2 0 1 1 0 20.4a10.2 10.2 0 1 1 0-20.4z",
            "M12 5.6a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z",
            "M5.4 18.4c1.4-2.4 3.8-3.8 6.6-3.8s5.2 1.4 6.6 3.8c-1.7 1.8-4 2.8-6.6 2.8s-4.9-1-6.6-2.8z")
    }

    val crown: ImageVector by lazy {
        filled("crown.fill",
            "M3.2 7.6l4.6 3.6 3.5-5.6c.3-.5 1.1-.5 1.4 0l3.5 5.6 4.6-3.6c.6-.4 1.4.1 1.2.8l-2 9.1c-.1.4-.5.7-.9.7H5.9c-.4 0-.8-.3-.9-.7l-2-9.1c-.2-.7.6-1.2 1.2-.8z")
    }

    val compose: ImageVector by lazy {
        stroked("square.and.pencil",
            "M11 4.5H6.5a2.5 2.5 0 0 0-2.5 2.5v10.5a2.5 2.5 0 0 0 2.5 2.5H17a2.5 2.5 0 0 0 2.5-2.5V13",
            "M17.6 3.6a1.6 1.6 0 0 1 2.3 2.3l-7.6 7.6-3.1.8.8-3.1z",
            strokeWidth = 1.7f)
    }

    val gameControllerOutline: ImageVector by lazy {
        // Segments only 0.01 long with round caps at width 1.6 render as dots about 1.6 units
        // across.
        stroked("gamecontroller",
            "M7.3 6.2h9.4c2.2 0 3.6 1.2 4.2 3.3l1.3 4.9c.6 2.2-.5 3.8-2.3 3.8-1.1 0-1.9-.5-2.5-1.5l-.8-1.2c-.4-.6-.9-.8-1.6-.8H9c-.7 0-1.2.2-1.6.8l-.8 1.2c-.6 1-1.4 1.5-2.5 1.5-1.8 0-2.9-1.6-2.3-3.8l1.3-4.9c.6-2.1 2-3.3 4.2-3.3z",
            "M7.3 9.2v3.4M5.6 10.9H9",
            "M16.3 9.5h.01M18 11.4h.01",
            strokeWidth = 1.6f)
    }

    // --- Path builders ---------------------------------------------------------------------

    private fun stroked(name: String, vararg paths: String, strokeWidth: Float = 1.5f): ImageVector {
        // Every builder uses the same 24dp size and 24×24 viewport, which keeps symbols
        // interchangeable in size.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Each string becomes a separate path with identical stroke settings; an empty vararg
        // produces a vector that draws nothing.
        for (p in paths) {
            builder.addPath(
                addPathNodes(p),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = strokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        return builder.build()
    }

    /**
     * Paths are filled one after another with the default fill rule, so a later path overlapping
     * an earlier one adds to it and never cuts a hole.
     */
    private fun filled(name: String, vararg paths: String): ImageVector {
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (p in paths) {
            builder.addPath(addPathNodes(p), fill = SolidColor(Color.Black))
        }
        return builder.build()
    }

    // For symbols with inner notches: all paths in ONE even-odd path, so a second subpath
    // carves the hole out of the first instead of painting over it.
    private fun evenOdd(name: String, vararg paths: String): ImageVector {
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        builder.addPath(
            addPathNodes(paths.joinToString(" ")),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.Black)
        )
        return builder.build()
    }
}
