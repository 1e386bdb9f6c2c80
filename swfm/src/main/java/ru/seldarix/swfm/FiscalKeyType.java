/*
 * Five key kinds, declared as plain constants with no fields.
 */
package ru.seldarix.swfm;

public enum FiscalKeyType {
    DFM, MFM, AFM, MCM, ACM
}
