/*
 * Two tax kinds that tell setTaxRates which rates data it receives.
 */
package ru.seldarix.swfm;

public enum TaxType {
    VAT, ST
}
