/*
 * Builds a wavy polyline through a chain of circle centres. offsetPath gives each centre an angle
 * and splits the chain into Segments, each carrying an ArcSeg offset profile. It then steps a
 * global parameter from 0 to 1, maps it to a segment and a local fraction, and shifts the
 * straight-line point sideways by the profile plus a random-phase oscillation. seededRandom
 * supplies a repeatable rnd built from a string.
 */
package app.geometry

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Геометрия пути между окружностями: углы, смещения и семплирование точек. */
internal object PathGeometry {

    data class Pt(val x: Double, val y: Double)
    data class Circle(val x: Double, val y: Double, val r: Double)

    /**
     * Семплирует путь через центры [circles] с шагом [step] по параметру 0..1,
     * смещая точки по профилю [ArcSeg] и добавляя колебание с фазой из [rnd].
     */
    fun offsetPath(
        circles: List<Circle>,
        mirrored: Boolean,
        rnd: () -> Double,
        chaos: Double,
        squish: Double,
        step: Double,
    ): List<Pt> {
        val n = circles.size
        /**
         * With fewer than two circles there is no segment to sample.
         */
        if (n < 2) return emptyList()
        val centers = circles.map { Pt(it.x, it.y) }
        val angles = DoubleArray(n)
        /**
         * End angles of PI/2 make cos zero, so the path starts and ends exactly at the first and
         * last centres.
         */
        angles[0] = PI / 2
        for (k in 1 until n - 1) {
            // Half the angle between the neighbouring directions, in [0, 2π); adding PI when
            // mirrored flips the sign of cos.
            var t = turnAngle(centers[k], centers[k + 1], centers[k - 1]) / 2
            if (mirrored) t += PI
            angles[k] = t
        }
        angles[n - 1] = PI / 2

        val segs = ArrayList<Segment>(n - 1)
        for (k in 0 until n - 1) {
            val dx = centers[k].x - centers[k + 1].x
            val dy = centers[k].y - centers[k + 1].y
            // Centre distance minus each end's cos(angle)*r, floored at 1 so shares and divisions
            // stay positive; for centres 10 apart with both angles PI/2, L is 10.
            val L = max(
                1.0,
                hypot(dx, dy) - cos(angles[k]) * circles[k].r - cos(angles[k + 1]) * circles[k + 1].r,
            )
            // y grows downward in bearing, hence the minus signs in sy and cy.
            val th = bearing(centers[k], centers[k + 1])
            val sx = centers[k].x + cos(angles[k]) * circles[k].r * cos(th)
            val sy = centers[k].y - cos(angles[k]) * circles[k].r * sin(th)
            segs.add(Segment(L, th, sx, sy, ArcSeg(L, circles[k].r, circles[k + 1].r, angles[k], angles[k + 1], squish)))
        }
        val total = segs.sumOf { it.length }
        /**
         * rnd returns values in [0, 1), so phi lies in [0, 2.2).
         */
        val phi = rnd() * 2.2
        val sgn = if (mirrored) -1.0 else 1.0

        val pts = ArrayList<Pt>()
        var carry = 1.0
        var target = 0.0
        /**
         * The small slack keeps the point at 1 despite float drift; step 0.25 yields five points:
         * 0, 0.25, 0.5, 0.75 and 1.
         */
        while (target <= 1.0001) {
            var current = segs.last()
            var carried = 0.0
            for (seg in segs) {
                val share = seg.length / total
                // The 1e-9 slack puts a boundary target in the earlier segment. If nothing
                // matches, current stays the last segment and carry is 1.0.
                if (target <= carried + share + 1e-9) {
                    // Local fraction within the segment; min caps the overshoot allowed by the
                    // slack.
                    carry = min(1.0, (target - carried) / share)
                    current = seg
                    break
                }
                carried += share
                carry = 1.0
            }
            val tt = carry
            val base = current.arc.offsetAt(tt)
            val w = 15 * tt + phi
            // min(tt, 1-tt) makes the wobble zero at both segment ends and largest mid-segment,
            // scaled by chaos and length squared.
            val osc = (sin(w) + cos(2 * w)) *
                chaos * current.length * current.length * min(tt, 1 - tt)
            // Mirroring flips only the profile, not the oscillation.
            val off = base * sgn + osc
            val cx = current.startX + tt * current.length * cos(current.angle) + sin(current.angle) * off
            val cy = current.startY - tt * current.length * sin(current.angle) + off * cos(current.angle)
            pts.add(Pt(cx, cy))
            target += step
        }
        return pts
    }

    private fun bearing(from: Pt, to: Pt): Double =
        atan2(from.y - to.y, to.x - from.x)

    /**
     * The difference of the two directions, moved into [0, 2π).
     */
    private fun turnAngle(at: Pt, incoming: Pt, outgoing: Pt): Double {
        var x = atan2(outgoing.y - at.y, outgoing.x - at.x) -
            atan2(incoming.y - at.y, incoming.x - at.x)
        if (x < 0) x += 2 * PI
        return x
    }

    /**
     * Negative radicands are clamped to 0 to avoid NaN.
     */
    private fun hypotenuse(c: Double, n: Double): Double =
        sqrt(clampNonNegative(c * c - n * n))

    private fun arcOffset(angle: Double, chord: Double, radius: Double, n: Double): Double {
        val s = n - cos(angle) * (radius + chord)
        return sqrt(clampNonNegative(chord * chord - s * s)) - chord
    }

    /**
     * NaN maps to 0 and out-of-range ratios are clamped before asin.
     */
    private fun safeAsin(ratio: Double): Double {
        if (ratio.isNaN()) return 0.0
        return asin(ratio.coerceIn(-1.0, 1.0))
    }

    private fun clampNonNegative(n: Double): Double = max(0.0, n)

    /** [ArcSeg] — профиль смещения пути между двумя соседними окружностями. */
    internal class ArcSeg(
        val L: Double,
        val r0: Double,
        val r1: Double,
        a0: Double,
        a1: Double,
        k: Double,
    ) {
        // The start blend radius is fixed at half r0, while the end blend radius k1 depends on
        // squish.
        private val c0 = 0.5 * r0
        private val k1 = r1 * k

        private val o0: Double = r0 * cos(a0)
        private val o1 = r1 * cos(a1)
        private val t0 = safeAsin(if (r0 + c0 == 0.0) 0.0 else c0 / (r0 + c0))
        private val t1 = safeAsin(if (r1 + k1 == 0.0) 0.0 else k1 / (r1 + k1))
        // Breakpoints along the segment: [0,u0) follows circle r0, [u0,u1) a blend arc, (u3,u2] a
        // blend arc, (u2,L] circle r1, and the offset is 0 between.
        private val u0 = cos(t0) * r0 - o0
        private val u1 = u0 + cos(t0) * c0
        private val u2 = L - cos(t1) * r1 + o1
        private val u3 = u2 - cos(t1) * k1

        // Start zones are tested first, so where zones overlap on a short segment the start
        // profile wins.
        fun offsetAt(t: Double): Double {
            val x = t * L
            return when {
                x < u0 -> hypotenuse(r0, x + o0)
                x < u1 -> -arcOffset(t0, c0, r0, x + o0)
                x > u2 -> hypotenuse(r1, L - x + o1)
                x > u3 -> -arcOffset(t1, k1, r1, L + o1 - x)
                else -> 0.0
            }
        }
    }

    /**
     * Length, bearing and start point of one straight piece of the path, plus its offset profile.
     */
    internal class Segment(
        val length: Double,
        val angle: Double,
        val startX: Double,
        val startY: Double,
        val arc: ArcSeg,
    )

    /** Детерминированный PRNG, засеянный хэшем строки; значения в [0, 1). */
    @JvmName("seededRandom")
    internal fun seededRandom(s: String): () -> Double {
        // FNV-1a 32-bit
        var state = -2128831035
        /**
         * An empty string leaves the initial state unchanged.
         */
        for (c in s) {
            state = (state xor c.code) * 16777619
        }
        // Шаг состояния на 0x9E3779B9 и перемешивание битов
        return {
            // Each returned closure advances its own captured state, so the same string always
            // yields the same sequence, and the unsigned result divided by 2^32 lies in [0, 1).
            state += 0x9E3779B9.toInt()
            var t = (state xor (state ushr 16)) * 569420461
            t = (t xor (t ushr 15)) * 1935289751
            t = t xor (t ushr 15)
            (t.toLong() and 0xFFFFFFFFL) / 4294967296.0
        }
    }
}
