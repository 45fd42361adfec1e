/*
 * Removes bands of background along the borders of an image by comparing border pixels with the
 * median Lab colour of the image centre. The image is shrunk so its short side is at most 384
 * pixels and converted to float Lab, and profiles of Lab distance, read from each border inward,
 * locate where paper resumes. detectPaperBoundaryQuad fits a straight line through depths sampled
 * along each side and intersects the four lines, while detectPaperEdgeTrim measures one depth per
 * side for a rectangular trim. trimDetectedPaperEdgeBands tries the quad first, then the
 * rectangle, and returns null when neither passes the trim and area limits. Results are scaled
 * from analysis pixels back to input pixels, and temporary Mats are released in finally blocks.
 */
package org.privaza.imageprocessing

import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Analysis images are downscaled so their shorter side is at most this many pixels; the pixel
 * counts below are in these analysis pixels.
 */
private const val EDGE_ANALYSIS_SHORT_SIDE = 384.0
/**
 * The reference colour is sampled from the central 15% to 85% box in both directions, away from
 * the borders.
 */
private const val EDGE_REFERENCE_START = 0.15
private const val EDGE_REFERENCE_END = 0.85
/**
 * The whole-side profile used for the rectangular trim reads only the 8% to 92% span along each
 * side.
 */
private const val EDGE_PROFILE_START = 0.08
private const val EDGE_PROFILE_END = 0.92
/**
 * Depth profiles reach at most 16% of the dimension perpendicular to the side.
 */
private const val EDGE_SEARCH_FRACTION = 0.16
private const val EDGE_PROFILE_PERCENTILE = 0.50
/**
 * Contrast and tolerance are Euclidean Lab distances: the outer band must exceed the interior
 * median by 18, and paper is any value within 8 of that median.
 */
private const val EDGE_MINIMUM_CONTRAST = 18.0
private const val EDGE_PAPER_TOLERANCE = 8.0
/**
 * A depth is accepted only where four consecutive profile values are back within paper tolerance.
 */
private const val EDGE_REQUIRED_RUN = 4
/**
 * A result must keep 85% of the area; one side may lose at most 12% of its dimension and opposite
 * sides together at most 16%.
 */
private const val MIN_RETAINED_AREA_RATIO = 0.85
private const val MAX_SINGLE_TRIM_FRACTION = 0.12
private const val MAX_COMBINED_TRIM_FRACTION = 0.16
/**
 * Local windows extend about 1.8% of the side length either side of a sample position, at least
 * two pixels.
 */
private const val EDGE_LOCAL_WINDOW_FRACTION = 0.018
private const val EDGE_LOCAL_PERCENTILE = 0.60
/**
 * Broad evidence needs 16 of up to 17 sample positions, 14 of them consecutive.
 */
private const val EDGE_MINIMUM_BACKGROUND_SAMPLES = 16
private const val EDGE_MINIMUM_BACKGROUND_RUN = 14
private const val EDGE_LOCAL_SAMPLE_COUNT = 17
// Shallow evidence: only a contiguous run of samples that begins at either
// image corner is accepted.
private const val EDGE_SHALLOW_MAX_DEPTH_FRACTION = 0.008
/**
 * Shallow evidence needs at least five qualifying samples forming a five-long run.
 */
private const val EDGE_SHALLOW_MINIMUM_BACKGROUND_RUN = 5
private const val EDGE_SHALLOW_MINIMUM_BACKGROUND_SAMPLES = 5
private const val EDGE_SHALLOW_MINIMUM_CONTRAST = 30.0
// Chroma threshold evaluated on the outermost rows or columns of the image.
private const val EDGE_SHALLOW_MINIMUM_CHROMA_CONTRAST = 10.0

/**
 * Trims detected paper-edge bands, preferring the fitted boundary quadrilateral
 * and falling back to a rectangular trim.
 */
fun trimDetectedPaperEdgeBands(input: Mat): Mat? {
    // A fitted quadrilateral wins; only when it is null is a rectangle measured, and a rectangle
    // failing its own limits also yields null.
    val quad = detectPaperBoundaryQuad(input)
        ?: detectPaperEdgeTrim(input).toBoundaryQuad(input)
        ?: return null
    // The output requested from warpDocument has the same width and height as the input.
    return warpDocument(input, quad, input.cols(), input.rows())
}

internal fun detectPaperEdgeTrim(input: Mat): PaperEdgeTrim {
    // Empty images, or those under 64 pixels on either side, get a zero trim.
    if (input.empty() || input.cols() < 64 || input.rows() < 64) return PaperEdgeTrim()
    // Example: a 3000 x 2000 input gives 384 / 2000 = 0.192 and is analysed at 576 x 384; smaller
    // images are copied unscaled.
    val analysisScale = minOf(1.0, EDGE_ANALYSIS_SHORT_SIDE / min(input.cols(), input.rows()))
    val scaled = Mat()
    val bgr = Mat()
    val lab = Mat()
    try {
        if (analysisScale < 1.0) Imgproc.resize(input, scaled, Size(), analysisScale, analysisScale, Imgproc.INTER_AREA) else input.copyTo(scaled)
        // Only 1, 3 and 4 channel inputs are turned into three-channel BGR; other channel counts
        // give a zero trim.
        when (scaled.channels()) {
            1 -> Imgproc.cvtColor(scaled, bgr, Imgproc.COLOR_GRAY2BGR)
            3 -> scaled.copyTo(bgr)
            4 -> Imgproc.cvtColor(scaled, bgr, Imgproc.COLOR_BGRA2BGR)
            else -> return PaperEdgeTrim()
        }
        // Every later distance is measured in this Lab space against the centre median from
        // estimateReferenceLab.
        Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab)
        lab.convertTo(lab, CvType.CV_32FC3)

        val reference = estimateReferenceLab(lab)
        // Each side gets a whole-side depth profile, but it is only used when
        // hasBroadBackgroundEvidence finds background at enough local positions along that same
        // side.
        val edgeData = Edge.values().associateWith { edge -> edgeProfile(lab, reference, edge) }
        val localEdgeEvidence = Edge.values().associateWith { edge -> hasBroadBackgroundEvidence(lab, reference, edge) }
        // Sides without broad evidence stay at zero; depths here are in analysis pixels.
        val analysisTrim = PaperEdgeTrim(
            left = if (localEdgeEvidence[Edge.LEFT] == true) detectProfileDepth(edgeData[Edge.LEFT]!!) else 0,
            top = if (localEdgeEvidence[Edge.TOP] == true) detectProfileDepth(edgeData[Edge.TOP]!!) else 0,
            right = if (localEdgeEvidence[Edge.RIGHT] == true) detectProfileDepth(edgeData[Edge.RIGHT]!!) else 0,
            bottom = if (localEdgeEvidence[Edge.BOTTOM] == true) detectProfileDepth(edgeData[Edge.BOTTOM]!!) else 0
        )
        // Depths are rescaled per axis, e.g. 10 of 384 analysis rows become 40 rows of a 1536-row
        // input.
        val sourceTrim = PaperEdgeTrim(
            left = scaleDepth(analysisTrim.left, lab.cols(), input.cols()),
            top = scaleDepth(analysisTrim.top, lab.rows(), input.rows()),
            right = scaleDepth(analysisTrim.right, lab.cols(), input.cols()),
            bottom = scaleDepth(analysisTrim.bottom, lab.rows(), input.rows())
        )
        // A trim breaking any limit is dropped as a whole rather than clipped.
        return if (!sourceTrim.isValidFor(input.cols(), input.rows())) PaperEdgeTrim() else sourceTrim
    } finally {
        // Releasing in finally also frees the native buffers when the channel switch returns
        // early.
        lab.release(); bgr.release(); scaled.release()
    }
}

/**
 * One local depth measurement: sampleIndex is its place in localSamplePositions and drives run
 * counting, position is the pixel offset along the side and serves as x in the line fit, and depth
 * is in analysis pixels.
 */
private data class DepthSample(
    val sampleIndex: Int,
    val position: Int,
    val depth: Double,
    val hasBroadBackgroundEvidence: Boolean,
    val hasShallowCornerEvidence: Boolean
)

/**
 * Fits a boundary line on each side and intersects them into a quadrilateral.
 * Sides without a fit fall back to the image border; implausible results
 * return null.
 */
internal fun detectPaperBoundaryQuad(input: Mat): Quad? {
    /**
     * Same size, scale and channel preparation as detectPaperEdgeTrim, but failures return null
     * instead of a zero trim.
     */
    if (input.empty() || input.cols() < 64 || input.rows() < 64) return null
    val analysisScale = minOf(1.0, EDGE_ANALYSIS_SHORT_SIDE / min(input.cols(), input.rows()))
    val scaled = Mat()
    val bgr = Mat()
    val lab = Mat()
    try {
        if (analysisScale < 1.0) Imgproc.resize(input, scaled, Size(), analysisScale, analysisScale, Imgproc.INTER_AREA) else input.copyTo(scaled)
        when (scaled.channels()) {
            1 -> Imgproc.cvtColor(scaled, bgr, Imgproc.COLOR_GRAY2BGR)
            3 -> scaled.copyTo(bgr)
            4 -> Imgproc.cvtColor(scaled, bgr, Imgproc.COLOR_BGRA2BGR)
            else -> return null
        }
        Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab)
        lab.convertTo(lab, CvType.CV_32FC3)

        val reference = estimateReferenceLab(lab)
        val fits = Edge.values().associateWith { edge -> detectEdgeFit(lab, reference, edge) }
        // A single fitted side is enough; unfitted sides default to the image border below.
        if (fits.values.all { it == null }) return null

        val top = fits[Edge.TOP]
        val right = fits[Edge.RIGHT]
        val bottom = fits[Edge.BOTTOM]
        val left = fits[Edge.LEFT]
        // Depths are read at both ends of each fitted line; a missing fit counts as zero.
        val topDepth = top.maximumDepth(lab.cols())
        val rightDepth = right.maximumDepth(lab.rows())
        val bottomDepth = bottom.maximumDepth(lab.cols())
        val leftDepth = left.maximumDepth(lab.rows())
        // The limits match PaperEdgeTrim.isValidFor but apply to the deepest end of each sloped
        // line, in analysis pixels.
        if (topDepth > lab.rows() * MAX_SINGLE_TRIM_FRACTION || bottomDepth > lab.rows() * MAX_SINGLE_TRIM_FRACTION ||
            leftDepth > lab.cols() * MAX_SINGLE_TRIM_FRACTION || rightDepth > lab.cols() * MAX_SINGLE_TRIM_FRACTION ||
            topDepth + bottomDepth > lab.rows() * MAX_COMBINED_TRIM_FRACTION ||
            leftDepth + rightDepth > lab.cols() * MAX_COMBINED_TRIM_FRACTION
        ) return null

        // Lines use a*x + b*y = c; a missing side becomes the matching border, e.g. y = 0 for the
        // top or x = cols - 1 for the right.
        val topLine = top?.toBoundaryLine(Edge.TOP, lab.cols(), lab.rows()) ?: BoundaryLine(0.0, 1.0, 0.0)
        val rightLine = right?.toBoundaryLine(Edge.RIGHT, lab.cols(), lab.rows()) ?: BoundaryLine(1.0, 0.0, lab.cols() - 1.0)
        val bottomLine = bottom?.toBoundaryLine(Edge.BOTTOM, lab.cols(), lab.rows()) ?: BoundaryLine(0.0, 1.0, lab.rows() - 1.0)
        val leftLine = left?.toBoundaryLine(Edge.LEFT, lab.cols(), lab.rows()) ?: BoundaryLine(1.0, 0.0, 0.0)
        val maxX = lab.cols() - 1.0
        val maxY = lab.rows() - 1.0
        // Corners are intersected clockwise from top-left and clamped into the image; parallel
        // lines abort the quad.
        val analysisQuad = Quad(
            intersection(topLine, leftLine)?.bounded(maxX, maxY) ?: return null,
            intersection(topLine, rightLine)?.bounded(maxX, maxY) ?: return null,
            intersection(bottomLine, rightLine)?.bounded(maxX, maxY) ?: return null,
            intersection(bottomLine, leftLine)?.bounded(maxX, maxY) ?: return null
        )
        // Area is measured against (cols - 1) x (rows - 1), so the four default border lines give
        // exactly 1.0.
        val sourceAreaRatio = quadArea(analysisQuad) / ((lab.cols() - 1.0) * (lab.rows() - 1.0))
        if (!analysisQuad.isConvex() || sourceAreaRatio < MIN_RETAINED_AREA_RATIO || sourceAreaRatio > 1.0) return null
        // Corners map from analysis pixel coordinates to input pixel coordinates.
        return analysisQuad.scaledPixelCoordinatesTo(lab.cols(), lab.rows(), input.cols(), input.rows())
    } finally {
        lab.release(); bgr.release(); scaled.release()
    }
}

private fun detectEdgeFit(lab: Mat, reference: DoubleArray, edge: Edge): EdgeFit? {
    // Positions run along the side: columns for top and bottom, rows for left and right.
    val length = when (edge) { Edge.TOP, Edge.BOTTOM -> lab.cols(); Edge.LEFT, Edge.RIGHT -> lab.rows() }
    val positions = localSamplePositions(length)
    if (positions.size < 2) return null
    // Positions where detectLocalDepth finds neither background nor clean paper are dropped; clean
    // paper contributes a depth of zero.
    val samples = positions.mapIndexedNotNull { index, position ->
        detectLocalDepth(lab, reference, edge, position)?.let {
            DepthSample(index, position, it.depth.toDouble(), it.hasBroadBackgroundEvidence, it.hasShallowCornerEvidence)
        }
    }
    // Broad evidence: at least 16 samples with a broad band, 14 of them at consecutive sample
    // indices.
    val hasBroadEvidence = samples.filter { it.hasBroadBackgroundEvidence }
        .let { broad ->
            broad.size >= EDGE_MINIMUM_BACKGROUND_SAMPLES &&
                longestConsecutiveRun(broad.map { it.sampleIndex }) >= EDGE_MINIMUM_BACKGROUND_RUN
        }
    // hasCornerAnchoredRun additionally requires the shallow samples to cover the first five or
    // the last five sample indices.
    val hasCornerShallowEvidence = samples.filter { it.hasShallowCornerEvidence }
        .let { shallow ->
            shallow.size >= EDGE_SHALLOW_MINIMUM_BACKGROUND_SAMPLES &&
                longestConsecutiveRun(shallow.map { it.sampleIndex }) >= EDGE_SHALLOW_MINIMUM_BACKGROUND_RUN &&
                hasCornerAnchoredRun(
                    shallow.map { it.sampleIndex },
                    positions.size,
                    EDGE_SHALLOW_MINIMUM_BACKGROUND_RUN
                )
        }
    if (!hasBroadEvidence && !hasCornerShallowEvidence) return null
    // At least half of the positions must give a usable sample; with 17 positions, 17 / 2 = 8 are
    // needed.
    if (samples.size < positions.size / 2) return null

    // Two passes: a first least-squares line, then a refit on the samples lying close to it.
    val robustFit = fitDepthLine(samples) ?: return null
    val residuals = samples.map { abs(it.depth - robustFit.depthAt(it.position.toDouble())) }
    // Tolerance is 2.5 times the median residual plus 0.5, at least 1.5; a median residual of 2.0
    // gives 5.5, while 0.2 gives 1.0, raised to 1.5.
    val tolerance = max(1.5, percentile(residuals, 0.50) * 2.5 + 0.5)
    val inliers = samples.filter { abs(it.depth - robustFit.depthAt(it.position.toDouble())) <= tolerance }
        .takeIf { it.size >= 3 }
    val finalFit = fitDepthLine(inliers ?: samples) ?: return null
    val maximum = edgeSearchDepth(lab, edge).toDouble()
    val startDepth = finalFit.depthAt(0.0)
    val endDepth = finalFit.depthAt((length - 1).toDouble())
    // The depth at both ends of the side must stay within the search depth, in either sign.
    if (startDepth !in -maximum..maximum || endDepth !in -maximum..maximum) return null
    // A negative intercept is raised to zero with the slope kept, which shifts the whole line
    // until its depth at position 0 is zero.
    return EdgeFit(finalFit.slope, max(0.0, finalFit.intercept))
}

/**
 * Repeats the broad-evidence test of detectEdgeFit for the rectangular trim; it collects sample
 * indices, not pixel positions, so runs count neighbouring samples.
 */
private fun hasBroadBackgroundEvidence(lab: Mat, reference: DoubleArray, edge: Edge): Boolean {
    val length = when (edge) { Edge.TOP, Edge.BOTTOM -> lab.cols(); Edge.LEFT, Edge.RIGHT -> lab.rows() }
    val supportingPositions = localSamplePositions(length)
        .mapIndexedNotNull { index, position ->
            index.takeIf { detectLocalDepth(lab, reference, edge, position)?.hasBroadBackgroundEvidence == true }
        }
    return supportingPositions.size >= EDGE_MINIMUM_BACKGROUND_SAMPLES &&
        longestConsecutiveRun(supportingPositions) >= EDGE_MINIMUM_BACKGROUND_RUN
}

private fun localSamplePositions(length: Int): List<Int> {
    // The outer 4% at each end is skipped; for length 384 the 17 positions run from 15 to 369 in
    // steps of about 22.
    val start = (length * 0.04).roundToInt()
    val end = (length * 0.96).roundToInt().coerceAtMost(length - 1)
    // A side too short gives no positions, and distinct merges rounded duplicates, so fewer than
    // 17 can come back.
    if (end <= start) return emptyList()
    return List(EDGE_LOCAL_SAMPLE_COUNT) { index ->
        ((end - start).toDouble() * index / (EDGE_LOCAL_SAMPLE_COUNT - 1)).roundToInt() + start
    }.distinct()
}

private fun detectLocalDepth(lab: Mat, reference: DoubleArray, edge: Edge, position: Int): LocalDepth? {
    val profile = localEdgeProfile(lab, reference, edge, position).smoothProfile()
    if (profile.size < EDGE_REQUIRED_RUN) return null
    // interior and outer are only used by the clean-paper test at the end; detectProfileDepth
    // computes its own.
    val tailSize = max(EDGE_REQUIRED_RUN, profile.size / 4)
    val headSize = max(2, profile.size / 16)
    val interior = percentile(profile.takeLast(tailSize), EDGE_PROFILE_PERCENTILE)
    val outer = percentile(profile.take(headSize), EDGE_PROFILE_PERCENTILE)
    val broadDepth = detectProfileDepth(profile)
    // With a broad band, shallow corner evidence is also set when the depth is within the shallow
    // limit and the outer rows show chroma contrast, so one sample can feed both evidence tests.
    if (broadDepth > 0) {
        val hasOuterChroma = hasOuterChromaEvidence(lab, reference, edge, position)
        val shallowMaximum = shallowMaximumDepth(lab, edge)
        return LocalDepth(
            depth = broadDepth,
            hasBroadBackgroundEvidence = true,
            hasShallowCornerEvidence = broadDepth <= shallowMaximum && hasOuterChroma
        )
    }
    // Otherwise a thin band of at most shallowMaximumDepth pixels is tried, which also needs the
    // chroma check.
    val shallowDepth = detectShallowProfileDepth(profile, shallowMaximumDepth(lab, edge))
    if (shallowDepth > 0 && hasOuterChromaEvidence(lab, reference, edge, position)) {
        return LocalDepth(
            depth = shallowDepth,
            hasBroadBackgroundEvidence = false,
            hasShallowCornerEvidence = true
        )
    }
    // Clean paper up to the border, meaning a low interior distance, no outer rise and none of the
    // first four values above tolerance, gives a zero-depth sample; anything else yields null.
    if (interior <= 18.0 && outer <= interior + EDGE_PAPER_TOLERANCE &&
        profile.take(EDGE_REQUIRED_RUN).none { it > interior + EDGE_PAPER_TOLERANCE }
    ) return LocalDepth(0, false, false)
    return null
}

private fun shallowMaximumDepth(lab: Mat, edge: Edge): Int {
    val length = when (edge) { Edge.TOP, Edge.BOTTOM -> lab.rows(); Edge.LEFT, Edge.RIGHT -> lab.cols() }
    // 0.8% of the perpendicular dimension, at least 2; 384 rows give 3 and 512 columns give 4.
    return (length * EDGE_SHALLOW_MAX_DEPTH_FRACTION).roundToInt().coerceAtLeast(2)
}

/**
 * Checks the chroma distance from the reference on the outermost one or two
 * rows or columns around the given position.
 */
private fun hasOuterChromaEvidence(
    lab: Mat,
    reference: DoubleArray,
    edge: Edge,
    position: Int
): Boolean {
    val length = when (edge) { Edge.TOP, Edge.BOTTOM -> lab.cols(); Edge.LEFT, Edge.RIGHT -> lab.rows() }
    // Same window as localEdgeProfile; length 384 gives a half-window of round(6.9) = 7, a
    // 15-pixel span.
    val halfWindow = (length * EDGE_LOCAL_WINDOW_FRACTION).roundToInt().coerceAtLeast(2)
    val start = (position - halfWindow).coerceAtLeast(0)
    val end = (position + halfWindow).coerceAtMost(length - 1)
    val sampleStep = (min(lab.cols(), lab.rows()) / 192).coerceAtLeast(1)
    // shallowMaximumDepth is never below 2, so the two outermost layers are always read.
    val outerLayers = minOf(2, shallowMaximumDepth(lab, edge))
    val distances = ArrayList<Double>()
    for (layer in 0 until outerLayers) {
        for (parallel in start..end step sampleStep) {
            val pixel = when (edge) {
                Edge.TOP -> lab.get(layer, parallel)
                Edge.BOTTOM -> lab.get(lab.rows() - 1 - layer, parallel)
                Edge.LEFT -> lab.get(parallel, layer)
                Edge.RIGHT -> lab.get(parallel, lab.cols() - 1 - layer)
            }
            if (pixel != null && pixel.size >= 3) {
                // Only a and b count, so a border differing from the reference in lightness alone
                // does not qualify.
                distances += hypot(pixel[1] - reference[1], pixel[2] - reference[2])
            }
        }
    }
    // An empty distance list gives percentile 0.0 and so false.
    return percentile(distances, EDGE_LOCAL_PERCENTILE) >= EDGE_SHALLOW_MINIMUM_CHROMA_CONTRAST
}

private fun localEdgeProfile(lab: Mat, reference: DoubleArray, edge: Edge, position: Int): DoubleArray {
    val length = when (edge) { Edge.TOP, Edge.BOTTOM -> lab.cols(); Edge.LEFT, Edge.RIGHT -> lab.rows() }
    val halfWindow = (length * EDGE_LOCAL_WINDOW_FRACTION).roundToInt().coerceAtLeast(2)
    val start = (position - halfWindow).coerceAtLeast(0)
    val end = (position + halfWindow).coerceAtMost(length - 1)
    // Pixels in the window are read every min(cols, rows) / 192 pixels; a short side of 384 reads
    // every second pixel.
    val sampleStep = (min(lab.cols(), lab.rows()) / 192).coerceAtLeast(1)
    val maximum = edgeSearchDepth(lab, edge)
    // Entry d is the 60th-percentile distance across the window at d pixels in from the side, so
    // index 0 is the outermost line.
    return DoubleArray(maximum) { depth ->
        val values = ArrayList<Double>()
        for (parallel in start..end step sampleStep) {
            val pixel = when (edge) {
                Edge.TOP -> lab.get(depth, parallel)
                Edge.BOTTOM -> lab.get(lab.rows() - 1 - depth, parallel)
                Edge.LEFT -> lab.get(parallel, depth)
                Edge.RIGHT -> lab.get(parallel, lab.cols() - 1 - depth)
            }
            labDistance(pixel, reference)?.let { values += it }
        }
        percentile(values, EDGE_LOCAL_PERCENTILE)
    }
}

private fun edgeSearchDepth(lab: Mat, edge: Edge): Int =
    when (edge) {
        // For 384 rows this is round(61.44) = 61 profile entries; never fewer than six.
        Edge.TOP, Edge.BOTTOM -> (lab.rows() * EDGE_SEARCH_FRACTION).roundToInt()
        Edge.LEFT, Edge.RIGHT -> (lab.cols() * EDGE_SEARCH_FRACTION).roundToInt()
    }.coerceAtLeast(EDGE_REQUIRED_RUN + 2)

/**
 * Ordinary least squares of depth on position; null for fewer than two samples or when all share
 * one position, which makes the variance zero.
 */
private fun fitDepthLine(samples: List<DepthSample>): EdgeFit? {
    if (samples.size < 2) return null
    val meanX = samples.map { it.position.toDouble() }.average()
    val meanY = samples.map { it.depth }.average()
    var denominator = 0.0
    for (sample in samples) denominator += (sample.position - meanX) * (sample.position - meanX)
    if (denominator < 1e-9) return null
    var numerator = 0.0
    for (sample in samples) numerator += (sample.position - meanX) * (sample.depth - meanY)
    val slope = numerator / denominator
    return EdgeFit(slope, meanY - slope * meanX)
}

/**
 * Depth inward from the side at a given position along it.
 */
private fun EdgeFit.depthAt(position: Double): Double = slope * position + intercept

/**
 * Turns depth along a side into image coordinates: top gives y = slope*x + intercept, bottom
 * mirrors that from row height - 1, and left and right do the same with x as a function of y.
 */
private fun EdgeFit.toBoundaryLine(edge: Edge, width: Int, height: Int): BoundaryLine = when (edge) {
    // The line separates outer background from document/interior paper.
    Edge.TOP -> BoundaryLine(-slope, 1.0, intercept)
    Edge.BOTTOM -> BoundaryLine(slope, 1.0, height - 1.0 - intercept)
    Edge.LEFT -> BoundaryLine(1.0, -slope, intercept)
    Edge.RIGHT -> BoundaryLine(1.0, slope, width - 1.0 - intercept)
}

private fun EdgeFit?.maximumDepth(length: Int): Double {
    val fit = this ?: return 0.0
    // A straight line's deepest point over the side is at one of its ends; negative depths count
    // as zero.
    return max(fit.depthAt(0.0), fit.depthAt((length - 1).toDouble())).coerceAtLeast(0.0)
}

/**
 * Solves a1*x + b1*y = c1 and a2*x + b2*y = c2 by Cramer's rule; near-parallel lines give null.
 */
private fun intersection(first: BoundaryLine, second: BoundaryLine): Point? {
    val determinant = first.a * second.b - second.a * first.b
    if (abs(determinant) < 1e-9) return null
    return Point(
        (first.c * second.b - second.c * first.b) / determinant,
        (first.a * second.c - second.a * first.c) / determinant
    )
}

private fun Point.bounded(maxX: Double, maxY: Double): Point =
    Point(x.coerceIn(0.0, maxX), y.coerceIn(0.0, maxY))

private fun Quad.scaledPixelCoordinatesTo(
    fromWidth: Int,
    fromHeight: Int,
    toWidth: Int,
    toHeight: Int
): Quad {
    // Maps 0..from-1 onto 0..to-1 so border corners stay on the border; x = 383 on a 384-wide
    // analysis image becomes 1535 on a 1536-wide input.
    val scaleX = (toWidth - 1.0) / (fromWidth - 1.0)
    val scaleY = (toHeight - 1.0) / (fromHeight - 1.0)
    fun Point.scaled(): Point = Point(x * scaleX, y * scaleY)
    return Quad(topLeft.scaled(), topRight.scaled(), bottomRight.scaled(), bottomLeft.scaled())
}

/**
 * Longest run of consecutive integers after sorting, e.g. [5, 1, 2, 3, 9] gives 3; a repeated
 * value restarts the count at one.
 */
private fun longestConsecutiveRun(values: List<Int>): Int {
    var maximum = 0
    var current = 0
    var previous: Int? = null
    for (value in values.sorted()) {
        current = if (previous != null && value == previous + 1) current + 1 else 1
        maximum = max(maximum, current)
        previous = value
    }
    return maximum
}

/**
 * Example: with 17 samples and a required run of 5, indices 0..4 or 12..16 must all be present.
 */
private fun hasCornerAnchoredRun(values: List<Int>, sampleCount: Int, requiredRun: Int): Boolean {
    if (sampleCount < requiredRun) return false
    val available = values.toSet()
    return (0 until requiredRun).all { it in available } ||
        (sampleCount - requiredRun until sampleCount).all { it in available }
}

/**
 * Shoelace formula over the corners in order; the absolute value removes dependence on winding
 * direction.
 */
private fun quadArea(quad: Quad): Double {
    val points = listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft)
    var twiceArea = 0.0
    for (index in points.indices) {
        val current = points[index]
        val next = points[(index + 1) % points.size]
        twiceArea += current.x * next.y - next.x * current.y
    }
    return abs(twiceArea) / 2.0
}

/**
 * Takes the median of each Lab channel separately over the central box, so the three values need
 * not come from one pixel; pixels are read every min(cols, rows) / 128 pixels.
 */
private fun estimateReferenceLab(lab: Mat): DoubleArray {
    val left = (lab.cols() * EDGE_REFERENCE_START).roundToInt()
    val right = (lab.cols() * EDGE_REFERENCE_END).roundToInt().coerceAtMost(lab.cols())
    val top = (lab.rows() * EDGE_REFERENCE_START).roundToInt()
    val bottom = (lab.rows() * EDGE_REFERENCE_END).roundToInt().coerceAtMost(lab.rows())
    val sampleStep = (min(lab.cols(), lab.rows()) / 128).coerceAtLeast(1)
    val channels = Array(3) { ArrayList<Double>() }
    for (y in top until bottom step sampleStep) {
        for (x in left until right step sampleStep) {
            lab.get(y, x)?.take(3)?.forEachIndexed { channel, value -> channels[channel].add(value) }
        }
    }
    return DoubleArray(3) { percentile(channels[it], 0.50) }
}

/**
 * Whole-side counterpart of localEdgeProfile: each depth takes the median distance across the
 * middle 84% of the side, then the profile is smoothed.
 */
private fun edgeProfile(lab: Mat, reference: DoubleArray, edge: Edge): DoubleArray {
    val maximum = edgeSearchDepth(lab, edge)
    val start = (lab.cols() * EDGE_PROFILE_START).roundToInt()
    val end = (lab.cols() * EDGE_PROFILE_END).roundToInt().coerceAtMost(lab.cols())
    val startY = (lab.rows() * EDGE_PROFILE_START).roundToInt()
    val endY = (lab.rows() * EDGE_PROFILE_END).roundToInt().coerceAtMost(lab.rows())
    val sampleStep = (min(lab.cols(), lab.rows()) / 192).coerceAtLeast(1)
    return DoubleArray(maximum) { depth ->
        val values = ArrayList<Double>()
        when (edge) {
            Edge.TOP, Edge.BOTTOM -> {
                // Bottom and right count depth from the last row or column, so index 0 is always
                // the outermost line.
                val y = if (edge == Edge.TOP) depth else lab.rows() - 1 - depth
                for (x in start until end step sampleStep) labDistance(lab.get(y, x), reference)?.let(values::add)
            }
            Edge.LEFT, Edge.RIGHT -> {
                val x = if (edge == Edge.LEFT) depth else lab.cols() - 1 - depth
                for (y in startY until endY step sampleStep) labDistance(lab.get(y, x), reference)?.let(values::add)
            }
        }
        percentile(values, EDGE_PROFILE_PERCENTILE)
    }.smoothProfile()
}

/**
 * Euclidean distance over L, a and b; unreadable pixels give null and are skipped by callers.
 */
private fun labDistance(pixel: DoubleArray?, reference: DoubleArray): Double? {
    if (pixel == null || pixel.size < 3) return null
    return hypot(hypot(pixel[0] - reference[0], pixel[1] - reference[1]), pixel[2] - reference[2])
}

/**
 * Binomial 1-4-6-4-1 smoothing divided by 16, keeping the length; ends reuse the edge value, so
 * index 0 becomes (11*p0 + 4*p1 + p2) / 16.
 */
private fun DoubleArray.smoothProfile(): DoubleArray {
    val weights = intArrayOf(1, 4, 6, 4, 1)
    return DoubleArray(size) { index ->
        var sum = 0.0
        var weightSum = 0
        for (offset in -2..2) {
            val neighbor = (index + offset).coerceIn(indices)
            val weight = weights[offset + 2]
            sum += this[neighbor] * weight
            weightSum += weight
        }
        sum / weightSum
    }
}

private fun detectProfileDepth(profile: DoubleArray): Int {
    if (profile.size < EDGE_REQUIRED_RUN) return 0
    // interior is the median of the deepest quarter (at least four values), outer that of the
    // outermost sixteenth (at least two); a 61-value profile uses 15 and 3.
    val tailSize = max(EDGE_REQUIRED_RUN, profile.size / 4)
    val headSize = max(2, profile.size / 16)
    val interior = percentile(profile.takeLast(tailSize), EDGE_PROFILE_PERCENTILE)
    val outer = percentile(profile.take(headSize), EDGE_PROFILE_PERCENTILE)
    if (outer - interior < EDGE_MINIMUM_CONTRAST) return 0

    val threshold = interior + EDGE_PAPER_TOLERANCE
    val lastStart = profile.size - EDGE_REQUIRED_RUN
    // The first start with four values all within 8 of the interior is the depth; a qualifying
    // start at 0 also means no trim.
    for (start in 0..lastStart) {
        if ((start until start + EDGE_REQUIRED_RUN).all { profile[it] <= threshold }) return start
    }
    return 0
}

/**
 * Thin-band variant: the outer reading is the peak of the first two values, contrast must reach
 * 30, and starts run from 1 to maximumDepth, e.g. 1 to 3 when the limit is 3.
 */
private fun detectShallowProfileDepth(profile: DoubleArray, maximumDepth: Int): Int {
    if (profile.size < EDGE_REQUIRED_RUN || maximumDepth <= 0) return 0
    val interior = percentile(
        profile.takeLast(max(EDGE_REQUIRED_RUN, profile.size / 4)),
        EDGE_PROFILE_PERCENTILE
    )
    val outerPeak = profile.take(min(2, profile.size)).maxOrNull() ?: return 0
    if (outerPeak - interior < EDGE_SHALLOW_MINIMUM_CONTRAST) return 0
    val threshold = interior + EDGE_PAPER_TOLERANCE
    val lastStart = min(maximumDepth, profile.size - EDGE_REQUIRED_RUN)
    for (start in 1..lastStart) {
        if ((start until start + EDGE_REQUIRED_RUN).all { profile[it] <= threshold }) return start
    }
    return 0
}

/**
 * Example for width 1000: left and right at most 120 each and at most 160 together.
 */
private fun PaperEdgeTrim.isValidFor(width: Int, height: Int): Boolean =
    left <= width * MAX_SINGLE_TRIM_FRACTION &&
        right <= width * MAX_SINGLE_TRIM_FRACTION &&
        top <= height * MAX_SINGLE_TRIM_FRACTION &&
        bottom <= height * MAX_SINGLE_TRIM_FRACTION &&
        left + right <= width * MAX_COMBINED_TRIM_FRACTION &&
        top + bottom <= height * MAX_COMBINED_TRIM_FRACTION

/**
 * Fallback representation used only when independent intersection of the four
 * fitted edges did not produce a confident quadrilateral.
 */
internal fun PaperEdgeTrim.toBoundaryQuad(input: Mat): Quad? {
    if (isEmpty || !isValidFor(input.cols(), input.rows())) return null
    val fullRight = (input.cols() - 1).toDouble()
    val fullBottom = (input.rows() - 1).toDouble()
    val contentLeft = left.toDouble()
    val contentTop = top.toDouble()
    val contentRight = (input.cols() - 1 - right).toDouble()
    val contentBottom = (input.rows() - 1 - bottom).toDouble()
    // Trims that cross over leave no content rectangle.
    if (contentLeft >= contentRight || contentTop >= contentBottom) return null
    // Uses the same (cols - 1) x (rows - 1) frame as the quad check; since each axis may keep as
    // little as 84%, a trim within the side limits can still fail the 85% area test.
    val fullArea = fullRight * fullBottom
    val retainedArea = ((contentRight - contentLeft) * (contentBottom - contentTop)) / fullArea
    if (retainedArea < MIN_RETAINED_AREA_RATIO) return null
    return Quad(
        Point(contentLeft, contentTop),
        Point(contentRight, contentTop),
        Point(contentRight, contentBottom),
        Point(contentLeft, contentBottom)
    )
}

private fun scaleDepth(depth: Int, analysisLength: Int, sourceLength: Int): Int {
    // Depths of zero or less stay zero.
    if (depth <= 0 || analysisLength <= 0) return 0
    return (depth.toDouble() / analysisLength * sourceLength).roundToInt()
}

/**
 * Nearest-rank percentile at index round(p * (n - 1)) of the sorted copy, e.g. p = 0.6 over five
 * values picks the third; an empty collection gives 0.0.
 */
private fun percentile(values: Collection<Double>, percentile: Double): Double {
    if (values.isEmpty()) return 0.0
    val sorted = values.sorted()
    return sorted[(percentile * (sorted.lastIndex)).roundToInt().coerceIn(sorted.indices)]
}
