/*
 * Millisecond durations built from one second: UMA_HORA works out to 3,600,000 and TIMEOUT_DATA to
 * 5,000.
 */
package com.zaldavia.motoristaAceCopilot.util;

public class Consts {
    public static final int UM_SEGUNDO = 1000;
    public static final int UM_MINUTO = 60 * UM_SEGUNDO;
    public static final int UMA_HORA = 60 * UM_MINUTO;

    public static final int TIMEOUT_DATA = 5 * UM_SEGUNDO;
}
