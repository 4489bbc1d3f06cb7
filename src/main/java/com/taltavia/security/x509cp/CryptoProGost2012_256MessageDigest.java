/*
 * Selects GPKAlgorithm.GOST2012_256 as the hash for the inherited CryptoProMessageDigest behavior.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.GPKAlgorithm;

public class CryptoProGost2012_256MessageDigest extends CryptoProMessageDigest {
    protected GPKAlgorithm getHashAlgorithm()
    {
        return GPKAlgorithm.GOST2012_256;
    }
}
