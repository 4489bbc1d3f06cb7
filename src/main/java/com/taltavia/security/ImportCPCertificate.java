/*
 * Registers the CryptoPro2 provider, parses one X.509 certificate from the file named by args[0],
 * and writes that certificate's encoded public key as raw bytes to the file named by args[1], then
 * exits with status 0. Any exception on the way is printed and ends the JVM with status 1.
 */
package com.taltavia.security;

import com.taltavia.security.x509cp.CryptoPro2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ImportCPCertificate {

	public static void main(String[] args) {
		
		// Security.addProvider appends the provider at the end of the preference order, so
		// getInstance("X.509") below uses it only if no provider ahead of it offers X.509.
		Security.addProvider(new CryptoPro2());
		FileInputStream certfis = null;
		FileInputStream storefis = null;
		FileOutputStream storefos = null;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			// args[0] is the certificate file. A missing argument throws, and the catch below
			// prints the stack trace and exits with status 1.
			certfis = new FileInputStream(args[0]);
			Certificate certificate = factory.generateCertificate(certfis);
			// getEncoded gives the key in its primary encoding (for public keys usually an X.509
			// SubjectPublicKeyInfo structure), not the whole certificate.
			byte[] b = certificate.getPublicKey().getEncoded();

			FileOutputStream fos = new FileOutputStream(args[1]);
			// flush and close run even when write throws, so the output file is released before
			// the exception reaches the outer catch.
			try {
				fos.write(b);
			} finally {
				fos.flush();
				fos.close();
			}
			System.exit(0);
			//JKS - Java KeyStore
			KeyStore storage = KeyStore.getInstance("JKS");
			
			if(new File(args[1]).exists()) {
				storefis = new FileInputStream(args[1]);
				storage.load(storefis, args[2].toCharArray());
				storefis.close();
				storefis = null;
			} else {
				storage.load(null, args[2].toCharArray());
			}
			
			storage.setCertificateEntry(args[3], certificate);
			storefos = new FileOutputStream(args[1]);
			storage.store(storefos, args[2].toCharArray());
			storefos.close();
			storefos = null;
			
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (storefis != null) {
				try {
					storefis.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			if (storefos != null) {
				try {
					storefos.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			if (certfis != null) {
				try {
					certfis.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}

	}

}
