/*
 * Maps the three GOST signature variants to integer codes 0, 1 and 2; parse accepts either an enum
 * name or one of three OID strings.
 */
package com.taltavia.security.gpk;

public enum GPKAlgorithm {
    GOST2001(0),
    GOST2012_256(1),
    GOST2012_512(2);

    private final int code;

    GPKAlgorithm(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Names are matched exactly and case-sensitively before the OIDs are checked; any other
     * string, or null, gives null.
     */
    public static GPKAlgorithm parse(String s) {
        for (GPKAlgorithm algorithm : GPKAlgorithm.values()) {
            if (algorithm.name().equals(s))
                return algorithm;
        }

        if ("1.2.643.7.1.1.1.1".equals(s))
            return GOST2012_256;
        if ("1.2.643.7.1.1.1.2".equals(s))
            return GOST2012_512;
        if ("1.2.643.2.2.19".equals(s))
            return GOST2001;

        return null;
    }
}
