/*
 * Models a polynomial with int coefficients, where coefficients[i] multiplies x to the power i and
 * degree is the highest index holding a non-zero value. Polynomials start as single terms and are
 * combined with add, subtract and multiply, each of which returns a new object. derivative and
 * evaluate let findRoot run Newton's method on the polynomial. The coefficient array can be longer
 * than degree + 1, and equals and hashCode look at the whole array.
 */
package VelviMex;

public class ComplexityCost {
    private int degree;
    private final int[] coefficients;

    public ComplexityCost(int coefficient, int power) {
        // Builds coefficient * x^power. With a coefficient of 0 the array still keeps power + 1
        // slots, but the degree drops to 0.
        this.coefficients = new int[power + 1];
        this.coefficients[power] = coefficient;
        normalizeDegree();
    }

    public ComplexityCost add(ComplexityCost complexityCost) {
        return addOrSubtract(complexityCost, true);
    }

    public ComplexityCost subtract(ComplexityCost complexityCost) {
        return addOrSubtract(complexityCost, false);
    }

    public ComplexityCost multiply(ComplexityCost multiplyBy) {
        // Each pair of terms adds its product into the slot for the sum of their powers; for
        // example, (x + 1)(x - 1) gives coefficients -1, 0, 1. Int products wrap on overflow.
        ComplexityCost complexityCost = new ComplexityCost(0, this.degree + multiplyBy.degree);
        for (int i = 0; i <= this.degree; i++) {
            for (int j = 0; j <= multiplyBy.degree; j++) {
                complexityCost.coefficients[i + j] = complexityCost.coefficients[i + j] + (this.coefficients[i] * multiplyBy.coefficients[j]);
            }
        }
        complexityCost.normalizeDegree();
        return complexityCost;
    }

    // Newton's method until the step falls below the tolerance; a NaN step (no real root or a zero
    // derivative) or the 1000th step ends it too
    public int findRoot(double x) {
        double current;
        double tolerance = 0.001d;
        ComplexityCost derivative = derivative();
        double step = evaluate(x) / derivative.evaluate(x);
        int maxIterations = 1000;
        int iterations = 0;
        // The step tested at the top of each pass is the one just applied, so the returned value
        // already includes the final small step. The first pass recomputes the initial step at the
        // same point.
        while (true) {
            current = x;
            if (Math.abs(step) < tolerance || Double.isNaN(step) || iterations++ >= maxIterations) {
                break;
            }
            step = evaluate(current) / derivative.evaluate(current);
            x = current - step;
        }
        // Keeps two decimals by flooring and then truncates to an int: 2.999 gives 2.99 and then
        // 2, and -0.5 gives 0.
        return (int) (Math.floor(current * 100.0d) / 100.0d);
    }

    public ComplexityCost derivative() {
        if (this.degree == 0) {
            return new ComplexityCost(0, 0);
        }
        ComplexityCost complexityCost = new ComplexityCost(0, this.degree - 1);
        // Set directly because the constructor above normalised the still-empty array to degree 0.
        complexityCost.degree = this.degree - 1;
        for (int i = 0; i < this.degree; i++) {
            // Applies the power rule: 3x^2 + 5x + 7 (coefficients 7, 5, 3) gives coefficients 5
            // and 6, that is 6x + 5.
            complexityCost.coefficients[i] = (i + 1) * this.coefficients[i + 1];
        }
        return complexityCost;
    }

    public double evaluate(double x) {
        double result = 0.0d;
        for (int i = this.degree; i >= 0; i--) {
            // Horner's scheme from the highest power down; for 2x^2 + 3 at x = 2 the running
            // result is 2, then 4, then 11.
            result = (result * x) + this.coefficients[i];
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = obj instanceof ComplexityCost;
        if (equal) {
            // Array length is compared as well, so two zero polynomials built with different
            // powers are not equal even though both have degree 0.
            equal = this.degree == ((ComplexityCost) obj).degree && this.coefficients.length == ((ComplexityCost) obj).coefficients.length;
            if (equal) {
                equal = true;
                int i = 0;
                while (true) {
                    if (i >= this.coefficients.length) {
                        break;
                    }
                    if (this.coefficients[i] != ((ComplexityCost) obj).coefficients[i]) {
                        equal = false;
                        break;
                    }
                    i++;
                }
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        if (this.degree == -1) {
            return "0";
        }
        if (this.degree == 0) {
            return "" + this.coefficients[0];
        }
        // A degree-1 polynomial always prints both terms joined by " + ", so coefficients 0, 3
        // print as "3x + 0".
        if (this.degree == 1) {
            return this.coefficients[1] + "x + " + this.coefficients[0];
        }
        StringBuilder sb = new StringBuilder(this.coefficients[this.degree] + "x^" + this.degree);
        // Higher degrees print the leading term and then only the non-zero lower terms, each with
        // its sign as the separator; coefficients -1, 0, 2 give "2x^2 - 1".
        for (int i = this.degree - 1; i >= 0; i--) {
            if (this.coefficients[i] != 0) {
                if (this.coefficients[i] > 0) {
                    sb.append(" + ").append(this.coefficients[i]);
                } else if (this.coefficients[i] < 0) {
                    sb.append(" - ").append(-this.coefficients[i]);
                }
                if (i == 1) {
                    sb.append("x");
                } else if (i > 1) {
                    sb.append("x^").append(i);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Hashes the whole array, which matches equals requiring the same length and contents.
        return java.util.Arrays.hashCode(this.coefficients);
    }

    private void normalizeDegree() {
        // A polynomial with no non-zero coefficient ends with degree 0.
        this.degree = 0;
        for (int length = this.coefficients.length - 1; length >= 0; length--) {
            if (this.coefficients[length] != 0) {
                this.degree = length;
                return;
            }
        }
    }

    public int getDegree() {
        return this.degree;
    }

    private ComplexityCost addOrSubtract(ComplexityCost complexityCost, boolean adding) {
        // The result has max + 1 slots, and each operand contributes only up to its own degree.
        // Normalising then drops cancelled top terms; for example, (x^2 + 1) - x^2 leaves degree
        // 0.
        int max = Math.max(this.degree, complexityCost.degree);
        ComplexityCost result = new ComplexityCost(0, max);
        for (int i = 0; i <= max; i++) {
            if (i <= this.degree) {
                result.coefficients[i] = result.coefficients[i] + this.coefficients[i];
            }
            if (i <= complexityCost.degree) {
                if (adding) {
                    result.coefficients[i] = result.coefficients[i] + complexityCost.coefficients[i];
                } else {
                    result.coefficients[i] = result.coefficients[i] - complexityCost.coefficients[i];
                }
            }
        }
        result.normalizeDegree();
        return result;
    }
}
