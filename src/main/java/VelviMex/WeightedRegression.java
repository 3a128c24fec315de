/*
 * Predicts a value at a query point by a locally weighted linear fit. addSample stores points with
 * their values. apply takes the minSamples stored samples nearest the query and weights each by
 * the inverse of its squared distance. It then solves the weighted least-squares normal equations
 * for a linear model with a bias term and evaluates that model at the query.
 */
package VelviMex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class WeightedRegression implements ArrayFunction {

    public WeightedRegression(int samples) {
        this.minSamples = samples;
    }

    private static double[] solveWeighted(double[][] X, double[] y, int dim, double[] weights) throws Exception {
        // Build A = X^T W X of size (dim+1) x (dim+1)
        final int n = dim + 1;
        double[][] ata = new double[n][];
        for (int i = 0; i < n; i++) 
		ata[i] = new double[n];
        double[] aty = new double[n];

        // Each sample adds its weighted outer product to A, and its weighted row times y to the
        // right-hand side.
        for (int r = 0; r < X.length; r++) {
            double[] row = X[r];
            double w = weights[r];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    ata[i][j] += w * row[i] * row[j];
                }
            }
            for (int i = 0; i < n; i++) {
                aty[i] += w * row[i] * y[r];
            }
        }

        // Ridge regularization for stability
        for (int i = 0; i < dim + 1; i++) ata[i][i] += 1e-8;

        // Solve ata * beta = aty (Gauss-Jordan with partial pivoting)
        return solveLinear(ata, aty, n);
    }

    private static double[] solveLinear(double[][] A, double[] b, int n) throws Exception {
        // Gaussian elimination
        double[][] M = new double[n][];
        for (int i = 0; i < n; i++) 
		M[i] = new double[n + 1];
        // Works on an augmented copy, so the caller's A and b are left unchanged.
        for (int i = 0; i < n; i++) {
            System.arraycopy(A[i], 0, M[i], 0, n);
            M[i][n] = b[i];
        }

        for (int col = 0; col < n; col++) {
            // Pivot
            int pivot = col;
            // The row with the largest entry in this column is swapped up to limit rounding error.
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(M[r][col]) > Math.abs(M[pivot][col])) pivot = r;
            }
            double[] tmp = M[col]; M[col] = M[pivot]; M[pivot] = tmp;

            double diag = M[col][col];
            // A pivot smaller than 1e-12 in size, even after the swap, means the matrix is treated
            // as singular.
            if (Math.abs(diag) < 1e-12) {
                throw ExceptionFactory.create(new ErrorInfo2("Singular optimization matrix."));
            }

            // Normalize row
            for (int c = col; c < n + 1; c++) M[col][c] /= diag;

            // Eliminate
            for (int r = 0; r < n; r++) {
                // Every other row, above and below, is cleared in this column. After the last
                // column the left part is the identity, and column n holds the solution.
                if (r == col) continue;
                double fac = M[r][col];
                for (int c = col; c < n + 1; c++) M[r][c] -= fac * M[col][c];
            }
        }

        double[] beta = new double[n];
        for (int i = 0; i < n; i++) beta[i] = M[i][n];
        return beta;
    }

    private static double squaredDistance(Sample s, double[] target) {
        double sum = 0.0;
        // The sum runs over the sample's length, so target must be at least that long.
        for (int i = 0; i < s.point.length; i++) {
            double d = s.point[i] - target[i];
            sum += d * d;
        }
        return sum;
    }

    public int addSample(double[] input, double diff) {
        samples.add(new Sample(input, diff));
        // While the count stays at most 4, minSamples follows it upward. Starting at 2, the third
        // sample raises it to 3 and the fourth to 4, while a fifth leaves it at 4. A starting
        // value above 4 never changes.
        if (samples.size() > minSamples && samples.size() <= 4) {
            minSamples = samples.size();
        }
        return samples.size();
    }

    private static double inverseDistance(double distance) {
        // The distance passed in is squared. The 1e-8 keeps an exact hit finite, giving it a
        // weight of 1e8.
        return 1.0 / (distance + 1e-8);
    }

    static class DistanceComparator implements Comparator {

        private final double[] target;
        public DistanceComparator(double[] target) { 
			this.target = target; 
		}
        
		public int compareDistance(Sample o1, Sample o2) {
            double d1 = squaredDistance(o1, target), d2 = squaredDistance(o2, target);
            return d1 < d2 ? -1 : d1 > d2 ? 1 : 0;
        }
		
        public int compare(Object o1, Object o2) {
            return compareDistance((Sample) o1, (Sample) o2);
        }
    }

    @Override
    public double apply(double[] argument) throws Exception {
        if (samples.size() < minSamples) {
            throw ExceptionFactory.create(new ErrorInfo2("Insufficient optimization data."));
        }

        // Sort by distance to the query point
        List sub = this.samples;
        // Sorting happens in place, so the stored samples stay ordered by distance to the last
        // query.
        sub.sort(new DistanceComparator(argument));

        // Keep at most 100 samples to bound work
        if (sub.size() > 100) {
            sub = new ArrayList(sub.subList(0, 100));
        }

        // Use the nearest minSamples for fitting
        if (sub.size() > minSamples) {
            sub = new ArrayList(sub.subList(0, minSamples));
        }

        // Build X (with bias), y, and weights
        final int dim = argument.length;
        // When minSamples is at most 100, sub now holds exactly m samples, nearest first.
        final int m = minSamples;

        double[][] X = new double[m][];
        for (int i = 0; i < m; i++) X[i] = new double[dim + 1];
        double[] y = new double[m];
        double[] w = new double[m];

        for (int i = 0; i < m; i++) {
            Sample s = (Sample) sub.get(i);
            double dist = 0.0;
            for (int j = 0; j < dim; j++) {
                double d = s.point[j] - argument[j];
                dist += d * d;
                X[i][j] = s.point[j];
            }
            // The weight uses the squared distance, so a sample at squared distance 4 weighs about
            // 0.25.
            w[i] = inverseDistance(dist);
            X[i][dim] = 1.0; // bias
            y[i] = s.value;
        }

        // Solve weighted least squares: beta = (X^T W X)^{-1} (X^T W y)
        double[] beta = solveWeighted(X, y, dim, w);

        // Predict using bias term
        double yhat = 0.0;
        // For one input with beta = [2, 1] and argument 3, the prediction is 2 * 3 + 1 = 7.
        for (int j = 0; j < dim; j++) yhat += beta[j] * argument[j];
        yhat += beta[dim];
        return yhat;
    }

    private int minSamples;
    private List<Sample> samples = new ArrayList<Sample>();
}
