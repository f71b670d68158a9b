package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A HeuristicsGraph represents a continuous data chart, it makes easier to get value of a point on the chart, for which
 * there is no data point exist.
 */
public class HeuristicsGraph {

    private final double[] mXValues;
    private final double[] mYValues;

    /**
     * Parse string to HeuristicsGraph. The data format should be: [[x1, y1], [x2, y2], ...]
     * For example: [[0.1, 2.3], [10.1, 2.4], [11.5, 4.8]]
     */
    public static HeuristicsGraph parseHeuristicsGraphFromString(@Nonnull final String data) {
        Preconditions.checkNotNull(data, "input");

        try {
            final double[][] valuePairs =
                JacksonCache.OBJECT_MAPPER.readValue(data, double[][].class);

            // Only the first pair's length is checked. A later row with fewer than two values
            // throws ArrayIndexOutOfBoundsException in the copy loop, and any values past the
            // second in a row are ignored.
            Preconditions.checkArgument(valuePairs.length > 0, String.format("Incorrect format of input: %s", data));
            Preconditions.checkArgument(valuePairs[0].length == 2, String.format("Incorrect format of input: %s", data));

            final int numOfValues = valuePairs.length;
            // Transposes the pairs into one row of x values and one row of y values.
            final double[][] mapData = new double[2][numOfValues];

            for (int i = 0; i < numOfValues; i++) {
                mapData[0][i] = valuePairs[i][0];
                mapData[1][i] = valuePairs[i][1];
            }

            return new HeuristicsGraph(mapData[0], mapData[1]);
        } catch (final IOException ex) {
            DLog.errorf("Failed to parse heuristics graph with exception: %s", ex);
            throw new IllegalArgumentException(String.format("Incorrect format of input: %s", data));
        }
    }

    /**
     * Constructor.

     * @param xValues x values array.
     * @param yValues y values array.
     */
    public HeuristicsGraph(@Nonnull final double[] xValues, @Nonnull final double[] yValues) {
        // The arrays are kept as given and the getters return the same arrays, so changing them
        // changes the graph.
        mXValues = Preconditions.checkNotNull(xValues, "xValues");
        mYValues = Preconditions.checkNotNull(yValues, "yValues");
        Preconditions.checkArgument(mXValues.length == mYValues.length,
            "length of xValues must be equal to length of yValues");
    }

    /**
     * Get x values array.
     *
     * @return x values array.
     */
    @Nonnull
    public double[] getXValues() {
        return mXValues;
    }

    /**
     * Get y values array.
     *
     * @return y values array.
     */
    @Nonnull
    public double[] getYValues() {
        return mYValues;
    }

    /**
     * Project x to a y value in the graph.
     *
     * @param x x value for projection.
     * @return projected y value.
     */
    public double project(final double x) {
        // Binary search over x values, which must be ascending. A point between two x values is
        // linearly interpolated: for x=5.1 on [[0.1, 2.3], [10.1, 2.4]], rate 0.5 gives 2.35.
        // Below the first x it returns the first y, and at or above the last x it returns the last
        // y. A single point always returns its y, and empty arrays throw
        // ArrayIndexOutOfBoundsException.
        int start = 0;
        int end = mYValues.length - 1;
        int mid = 0;

        while (end > start) {
            mid = start + (end - start) / 2;
            if (x < mXValues[mid]) {
                end = mid;
            } else if (!(x >= mXValues[mid + 1])) {
                final double rate = (x - mXValues[mid]) / (mXValues[mid + 1] - mXValues[mid]);
                return mYValues[mid] + rate * (mYValues[mid + 1] - mYValues[mid]);
            } else {
                start = mid + 1;
                // Keeps mid on the index the loop ends at, so the return after the loop reads the
                // last point when x is at or past the last x.
                mid = start;
            }
        }

        return mYValues[mid];
    }
}
