/*
 * Signs or encrypts a byte message through native library calls keyed by the alias of a
 * CryptoProPrivateKey. A caller first stores the payload with setData and then calls signMessage
 * or encryptMessage. Both methods read that shared field, reject an empty payload, pass
 * certificates as their encoded bytes, and turn library failures into SignatureException. The
 * static block loads GPKClient so the native methods can be bound, and main shows the
 * sign-then-encrypt chain.
 */
package com.taltavia.security.x509cp;

import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoPro2Message
{
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the payload for the next sign or encrypt call; it keeps the array passed to setData,
     * so later changes the caller makes to that array are seen here.
     */
    private byte[] message;

    //
    //  Make sure the client library class is loaded.
    //
    static
    {
        // Initializes GPKClient, which loads provider-ftc, before the native methods are called;
        // a class literal alone would not initialize it.
        try {
            Class.forName(GPKClient.class.getName());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public void setData(byte[] message)
    {
        // message.length is read only when debug logging is on, so a null array fails here in that
        // case; otherwise null is stored and later rejected as nothing to sign or encrypt.
        if (log.isDebugEnabled())
            log.debug("setData: <- message size ="  + message.length + " bytes.");

        this.message = message;

        if (log.isDebugEnabled())
            log.debug("setData: -> ");
    }

    public byte[] signMessage(PrivateKey signerKey, Certificate signerCert) throws SignatureException
    {
        if (log.isDebugEnabled())
            log.debug("signMessage: <- private key = " + signerKey
                    + " signerCert = " + signerCert);

        byte[] result = null;

        if (this.message == null || this.message.length == 0)
        {
            log.error("signMessage: Nothing to sign");
            throw new SignatureException("Nothing to sign");
        }

        // Only a CryptoProPrivateKey carries an alias the native layer can look up; any other key
        // type, including null, is refused.
        if (signerKey instanceof CryptoProPrivateKey)
        {
            try
            {
                // The signer certificate is passed in its standard encoded form next to the alias
                // and payload, and the native call returns the signed message.
                result = cryptoProSignMessage(((CryptoProPrivateKey) signerKey).getAlias(),
                        signerCert.getEncoded(), this.message);
            }
            catch ( CertificateEncodingException e )
            {
                // The encoding failure is rethrown unchecked with the original exception as its
                // cause.
                throw new RuntimeException(e);
            }
            catch ( GPKClientException e )
            {
                log.error("signMessage: ", e);
                // The SignatureException carries only the library exception's message; the full
                // exception is logged just above.
                throw new SignatureException(e.getMessage());
            }
        }
        else
        {
            log.error("signMessage: Unsupported private key " + signerKey);
            throw new SignatureException("Unsupported private key");
        }

        if (log.isDebugEnabled())
        {
            log.debug("signMessage: -> signed message size = "
                    + result.length + " bytes.");
        }

        return result;
    }

    public byte[] encryptMessage(PrivateKey signerKey, Certificate[] recipientCerts) throws SignatureException
    {
        if (log.isDebugEnabled())
            log.debug("encryptMessage: <- recipientCerts = " + Arrays.asList(recipientCerts));

        byte[] result = null;

        if (this.message == null || this.message.length == 0)
        {
            log.error("encryptMessage: Nothing to encrypt");
            throw new SignatureException("Nothing to encrypt");
        }

        if (recipientCerts == null || recipientCerts.length == 0)
        {
            log.error("encryptMessage: No recipients");
            throw new SignatureException("No recipients");
        }

        if (signerKey instanceof CryptoProPrivateKey)
        {
            // Each recipient certificate is encoded into its own row, keeping the order of
            // recipientCerts.
            byte[][] certs = new byte[recipientCerts.length][];

            try
            {
                for( int i = 0; i < certs.length; i++ )
                {
                    certs[i] = recipientCerts[i].getEncoded();
                }

                // The sender's alias goes together with all recipient encodings in a single native
                // call.
                result = cryptoProEncryptMessage(((CryptoProPrivateKey) signerKey).getAlias(), certs, this.message);
            }
            catch ( CertificateEncodingException e )
            {
                throw new RuntimeException(e);
            }
            catch ( GPKClientException e )
            {
                log.error("encryptMessage: ", e);
                throw new SignatureException(e.getMessage());
            }
        }
        else
        {
            log.error("signMessage: Unsupported private key " + signerKey);
            throw new SignatureException("Unsupported private key");
        }

        if (log.isDebugEnabled())
            log.debug("encryptMessage: -> encrypted message size = " + result.length + " bytes.");

        return result;
    }

    private static native byte[] cryptoProSignMessage(String alias, byte[] certificate, byte[] data) throws GPKClientException;

    private static native byte[] cryptoProEncryptMessage(String alias, byte[][] certificates, byte[] data) throws GPKClientException;

    public static void main(String[] args) throws IOException, CertificateException, SignatureException
    {
        // Demo: registers CryptoPro2 and loads the certificate file from the working directory.
        // For 1000 rounds it signs TEST, feeds the signed bytes back in with setData, and encrypts
        // them to the same certificate, discarding the result.
        Security.addProvider(new CryptoPro2());

        PrivateKey key = new CryptoProPrivateKey("cft_test_2");

        CertificateFactory cf = CertificateFactory.getInstance("X509");
        FileInputStream in = new FileInputStream(new File("cft_test_2.cer"));
        Certificate c = cf.generateCertificate(in);
        in.close();

        CryptoPro2Message cpm = new CryptoPro2Message();
        for( int i = 0; i < 1000; i++ )
        {
            cpm.setData("TEST".getBytes());
            byte[] msg = cpm.signMessage(key, c);
            cpm.setData(msg);
            cpm.encryptMessage(key, new Certificate[]{c});

        }

    }

}
