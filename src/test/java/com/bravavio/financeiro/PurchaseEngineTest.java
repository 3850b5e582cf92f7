/*
 * Checks how PurchaseEngine.detect reads the amount, in cents, from a purchase notification body.
 */
package com.bravavio.financeiro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseEngineTest {
    private static long amount(String body) {
        return PurchaseEngine.detect("com.nu.production", "k", 1, 1, "Compra aprovada", body).optLong("amount");
    }

    @Test public void amountsBeforePunctuationOrANonBreakingSpaceAreReadAndCutOffOnesAreNot() {
        assertEquals(700, amount("Compra aprovada de R$ 7,00."));
        assertEquals(700, amount("R$ 7,00. Cartão final 1234"));
        assertEquals(5290, amount("R$ 52,90, MERCADO X"));
        assertEquals(5290, amount("R$\u00A052,90 em MERCADO X"));
        // A value with three decimal digits is not taken as a price; optLong gives 0 whether the
        // amount is missing or zero.
        assertEquals(0, amount("R$ 12,345 em LOJA"));
    }
}
