package nl.lorritec

import org.junit.Assert.assertEquals
import org.junit.Test

class SoundDetectorTest {
    private fun frame(level: Int) = ShortArray(SoundDetector.FRAME) { (if (it % 2 == 0) level else -level).toShort() }

    /** Feeds frames: a number is that many quiet frames, "C" a one-frame clap, "L" a loud frame. */
    private fun claps(vararg script: Any): Int {
        var n = 0
        val d = SoundDetector { n++ }
        for (s in script) when (s) {
            is Int -> repeat(s) { d.feed(frame(100), SoundDetector.FRAME) }
            "C" -> d.feed(frame(8000), SoundDetector.FRAME)
            "L" -> d.feed(frame(8000), SoundDetector.FRAME)
        }
        return n
    }

    @Test
    fun twoClapsCloseTogetherTriggerOnce() {
        assertEquals(1, claps(20, "C", 9, "C", 20))
        // A third clap right after does not pair with the second.
        assertEquals(1, claps(20, "C", 9, "C", 9, "C", 20))
    }

    @Test
    fun clapsTooCloseTooFarOrTooLongDoNotTrigger() {
        assertEquals("under 150 ms apart", 0, claps(20, "C", 2, "C", 20))
        assertEquals("over 900 ms apart", 0, claps(20, "C", 40, "C", 20))
        assertEquals("a long loud sound is no clap", 0, claps(20, "L", "L", "L", "L", "L", "L", "L", 9, "C", 20))
    }
}
