package nl.lorritec

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Herkent "klap klap" (twee klappen dicht op elkaar).
 * Werkt met korte blokken microfoondata (FRAME sample), als statemachine: een snelle piek
 * (echte knal) die snel wegebt = één "event"; twee events net op elkaar = trigger.
 * Pure logica, zonder Android-afhankelijkheden (testbaar).
 */
class SoundDetector(private val onClap: () -> Unit) {

  companion object {
    const val SAMPLE_RATE = 16000
    const val FRAME = 512             // ~32 ms per frame
    /**
     * 512 * 1000 / 16000 = 32 ms per frame, in integer arithmetic.
     */
    private const val FRAME_MS = FRAME * 1000L / SAMPLE_RATE
    private const val CLAP_MIN_GAP_MS = 150L
    private const val CLAP_MAX_GAP_MS = 900L
    private const val CLAP_MAX_FRAMES = 5      // een knal duurt hooguit ~160 ms
    private const val CLAP_DECAY = 0.4         // daalt beneden 40% pieken => knal voorbij
  }

  private var noise = 300.0          // lopend geschat "huis-geruis"-niveau
  private var prevRms = 0.0
  /**
   * Far in the past, so the first clap can never pair with anything.
   */
  private var lastClapMs = -10000L
  private var timeMs = 0L

  // knal-detectie: is er een knal gaande, en waar was zijn START
  // (de gap tussen twee klappen wordt van start tot start gemeten)
  private var pendingStart = -1L
  private var pendingFrames = 0
  private var pendingPeak = 0.0

  fun feed(samples: ShortArray, count: Int) {
    var sum = 0.0
    for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
    // count must be positive. The RMS covers only the first count samples.
    val rms = sqrt(sum / count)
    // Time advances by one fixed frame length, whatever count is.
    timeMs += FRAME_MS

    detectClap(rms)

    // ruisvloer alleen bijwerken op stille frames (zodat een knal hem niet ophoogt), met
    // een minimum van 50
    if (rms < noise * 3 && pendingStart < 0) noise = max(50.0, noise * 0.97 + rms * 0.03)
    prevRms = rms
  }

  /** Een knal = in één frame een duidelijke piek EN het frame ervoor was veel zachter; wat volgt,
   *  moet WEG-EBBEN binnen een paar frames. */
  private fun detectClap(rms: Double) {
    if (pendingStart >= 0) {
      pendingFrames++
      if (rms < pendingPeak * CLAP_DECAY) {     // de knal is voorbij
        registerClap(pendingStart)
        pendingStart = -1
      } else if (pendingFrames > CLAP_MAX_FRAMES) {
        pendingStart = -1                       // bleef te lang luid: geen knal
      }
      return
    }
    // With noise 300 the threshold is max(3000, 2000) = 3000. The 2000 floor keeps quiet rooms
    // from triggering on small sounds.
    val onset = rms > max(10 * noise, 2000.0)
    // The previous frame must be below 40% of this one, for example under 1200 when rms is 3000.
    val wasQuiet = prevRms < CLAP_DECAY * rms   // vorig frame veel zachter
    if (onset && wasQuiet) { pendingStart = timeMs; pendingPeak = rms; pendingFrames = 0 }
  }

  /** Twee echte knallen (korte boven-minimum-gap) net op elkaar => klap klap. */
  private fun registerClap(at: Long) {
    // Measured start to start. 150 to 900 ms is about 5 to 28 frames.
    val gap = at - lastClapMs
    if (gap >= CLAP_MIN_GAP_MS && gap <= CLAP_MAX_GAP_MS) {
      // Reset so that a third clap cannot pair with the second one and trigger again.
      lastClapMs = -10000
      onClap()
    } else lastClapMs = at
  }
}
