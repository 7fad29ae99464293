package world.earthbet.android.ui

import org.json.JSONObject

// Friends who are currently playing sort before the others.
class PlayingFirstComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // Playing maps to 0 and sorts first; ties return 0, so a stable sort keeps their order.
        val pa = if (playing(a)) 0 else 1
        val pb = if (playing(b)) 0 else 1
        return compareValues(pa, pb)
    }
}
