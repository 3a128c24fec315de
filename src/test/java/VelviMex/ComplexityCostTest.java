package VelviMex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComplexityCostTest {
    @Test
    public void productIsEvaluatedAndSolved() {
        // (x + 1)(x - 3) = x^2 - 2x - 3, root 3 from the right
        ComplexityCost p = new ComplexityCost(1, 1).add(new ComplexityCost(1, 0))
                .multiply(new ComplexityCost(1, 1).subtract(new ComplexityCost(3, 0)));
        assertEquals(2, p.getDegree());
        // 4^2 - 2*4 - 3 = 5, and no rounding is allowed.
        assertEquals(5.0d, p.evaluate(4.0d), 0.0d);
        // Newton from 10 reaches the root 3; the other root, -1, lies farther away.
        assertEquals(3, p.findRoot(10.0d));
    }

    @Test(timeout = 10000)
    public void newtonStopsOnAPolynomialWithoutARealRoot() {
        // x^2 + 1 has no real root: the steps never fall below the tolerance
        new ComplexityCost(1, 2).add(new ComplexityCost(1, 0)).findRoot(10.0d);
    }
}
