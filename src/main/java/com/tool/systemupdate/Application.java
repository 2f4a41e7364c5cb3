/*
 * Stages a system update for recovery: copyImageFile copies a chosen package to /cache/Update.zip
 * and publishes percent progress, createCmdFile writes a recovery command that names that same
 * path, and reboot restarts the device into recovery. These steps share the static mContinueUpdate
 * flag. onCreate and onTerminate clear it, so a caller must call setContinue(true) before copying
 * or rebooting, and setContinue(false) stops a copy in progress. getSSLContext and getBaseURLPath
 * are static helpers that supply the mutual-TLS context and the server address for the update
 * check.
 */
package com.tool.systemupdate;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Application extends android.app.Application {
	
	/**
	 * Bytes read per chunk in copyFile, so progress advances in steps of this size.
	 */
	private static int SIZE_BUFFER = 8192; 
	/**
	 * Static, so the flag and the progress are shared by every caller in the process.
	 */
	private static boolean mContinueUpdate;
	/**
	 * Written only by copyFile, as a whole percent, and by clearUpdateRatio.
	 */
	private static float mUpdateRatio = 0; // value will be in range 0-100

	public void clearUpdateRatio()
	{
		mUpdateRatio = 0;
	}
	
	public float getUpdateRatio()
	{
		return mUpdateRatio;
	}
	
	/**
	 * Returns true only when the whole source was copied. An empty or missing source, an IO error,
	 * a close failure or a cleared continue flag all give false. Progress example: for a
	 * 32768-byte source, the first 8192-byte chunk gives 8192*100/32768 = 25. If the flag is
	 * already false at the start, one chunk is read, nothing is written, and the result is false.
	 */
	public boolean copyFile(File srcFile, File destFile)
	{
		BufferedInputStream bfis = null;
		BufferedOutputStream bfos = null;
		mUpdateRatio = 0;
		int iCopiedLen = 0;
		try
		{
			long imageFileSize = srcFile.length();
			// Checked before any stream opens so the progress division never divides by zero;
			// File.length also returns 0 for a missing file.
			if (imageFileSize == 0 )  return false;
			bfis = new BufferedInputStream(new FileInputStream(srcFile)); 
			// Append is false, so an existing destination is truncated, not extended.
			bfos = new BufferedOutputStream(new FileOutputStream(destFile, false));
			
			// transfer bytes from in to out
			byte[] buf = new byte[SIZE_BUFFER];
			// The flag is checked once per chunk, so setContinue(false) stops the copy between
			// reads, never inside a write, and the copy then returns false.
			int len = bfis.read(buf, 0, SIZE_BUFFER);
			while(mContinueUpdate)
			{
				if (len == -1) break;
				bfos.write(buf, 0, len);
				iCopiedLen += len;
				double updateRatio = 1.0 * iCopiedLen * 100 / imageFileSize; 
				// The cast drops the fraction, so 99.9 shows as 99 until the last chunk brings it
				// to exactly 100.
				mUpdateRatio = (int) updateRatio;
				len = bfis.read(buf, 0, SIZE_BUFFER);
				if (len == -1)  break;
			}
			if (len != -1) return false; // stopped by setContinue(false) before the end
			
		} catch (IOException e) {
			Log.d("SystemUpdate", "EXCEPTION_IO");
			return false;
		} catch (Exception e) {
			Log.d("SystemUpdate", e.getMessage());
			return false;
		} finally{
			// If a close throws, the return in this finally makes the method report false even
			// after a complete copy.
			try{
				if (bfis != null) bfis.close();
				if (bfos != null) bfos.close();
		   }catch (IOException e){Log.d("SystemUpdate", "EXCEPTION_IO");  return false; }
		}

		return true;
	}
	
	/**
	 *  Creates a command file
	 * 
	 *  @param filepath absolute path where to create a update command file.
	 *  Example: "/cache/recovery/command"
	 *  
	 *  @return true- is successful, false - error raised
	 */
	public boolean createCommandFile(final String filepath)
	{
		FileWriter mfstream = null;
		BufferedWriter mOut = null;
		try
		{
			// Overwrites any existing command file. The single line names the path that
			// copyImageFile writes, so recovery installs that copied package.
			mfstream = new FileWriter(filepath, false);  
			mOut = new BufferedWriter(mfstream);
			
			mOut.write("--update_package=/cache/Update.zip");  mOut.write("\n");
		}
		 catch (Exception ex){
			Log.v("SystemUpdate",  ex.getMessage());
			return false;
		 }
		 finally{
				// Close errors are only logged here, so the method still returns true.
				try{
					if (mOut != null) mOut.close();
					if (mfstream != null) mfstream.close();
			   }catch (IOException e){ 
				   Log.d("SystemUpdate", "EXCEPTION_IO"); 
			   }
			}
		return true;
	}
	
	public boolean isContinue()
	{
		return mContinueUpdate;
	}
	public void setContinue(boolean flag)
	{
		mContinueUpdate = flag;
	}
	
	
	
	/**
	 *  
	 * @return True if successful creation of command file
	 */
	public boolean createCmdFile() {

		// Wraps createCommandFile for the fixed recovery command path and turns any thrown
		// exception into false.
		try {
			return createCommandFile("/cache/recovery/command");
		} catch (SecurityException e) {
			Log.d("SystemUpdate", "EXCEPTION_SECURITY");
		} catch (Exception e) {
			Log.e("SystemUpdate", e.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns false when the source path does not exist, leaving the destination untouched;
	 * otherwise returns the result of copyFile into /cache/Update.zip.
	 */
	public boolean copyImageFile(final String srcFilepath) 
	{
		try {
			File fileSrc, fileTarget;

			fileSrc = new File(srcFilepath);
			boolean bOK = fileSrc.exists();

			if (bOK) {
				fileTarget = new File("/cache/Update.zip");
				bOK = copyFile(fileSrc, fileTarget);
			}
			return bOK;
		} catch (Exception e) {
			Log.d("SystemUpdate", e.getMessage());
		}
		return false;
	}
	
	public boolean fileExists(final String filepath) {
		File file = new File(filepath);
		return file.exists();
	}
	
	public boolean reboot(Context context){
		
		// The call is also refused after onCreate or onTerminate until setContinue(true) is called
		// again.
		if (!mContinueUpdate) return false;  // reboot only while an update is allowed to continue
		
		// Returns true even when the power service is null and nothing happens; an exception from
		// the service is logged and gives false.
		try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The "recovery" reason restarts the device into recovery mode, where the command file
            // written by createCmdFile is read.
            if (pm != null){ pm.reboot("recovery"); }
            return true;
        } catch (Exception e) {
            Log.e("SystemUpdate", e.getMessage());
        }
        return false;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Starts cleared, so nothing is copied and no reboot happens until a caller opts in.
		mContinueUpdate = false;
		Log.i("SystemUpdate", "Application started");
		
	}
	
	@Override
	public void onTerminate() {
		
		super.onTerminate();
		mContinueUpdate = false;
		Log.i("SystemUpdate", "Application terminated");
		
	}
	
	@SuppressWarnings("deprecation")
	public static SSLContext getSSLContext() throws Exception {
		// Builds a TLS context that presents the client key from the PKCS12 file and trusts only
		// the one CA certificate read from cacert.pem. A missing file or a bad format throws to
		// the caller.
		KeyStore clientKeyStore;
		clientKeyStore = KeyStore.getInstance("PKCS12");
		final FileInputStream fileInputStream = new FileInputStream("/drd-conf/updates/cert.p12");
		clientKeyStore.load(fileInputStream, "".toCharArray());
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		keyManagerFactory.init(clientKeyStore, "".toCharArray());
		KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		fileInputStream.close();
		// Create a KeyStore containing our trusted CAs
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");
		final InputStream caInput = 
			    new BufferedInputStream(new FileInputStream(new File("/drd-conf/updates/cacert.pem")));
		final Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
		} finally {
		    caInput.close();
		}
		String keyStoreType = KeyStore.getDefaultType();
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		// Loading with null gives an empty keystore, so the CA added next is the only trust
		// anchor.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);	
		TrustManagerFactory trustManagerFactory;
		final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
		trustManagerFactory.init(keyStore);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
		return sslContext;
	}
	
	/**
	 * This method retrieves custom ota uri from /system/vendor/ota_uri,
	 * falling back to the built-in default.
	 * @return the base path of updates
	 */
	public static String getBaseURLPath() {
		Process process = null;
		BufferedReader reader = null;
		// Returned when the command fails or prints nothing.
		String URLpath = "https://ota.vendor.example/images/device";
		
		try {           
            process = Runtime.getRuntime().exec("cat /system/vendor/ota_uri");
            // Only the first line of output is used, so a trailing newline or any later lines are
            // ignored.
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null) URLpath = line;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (reader!=null)
				try { reader.close(); } catch (Exception eR) {}
			// All three pipes are closed and the process is destroyed on every path, including
			// after an exception.
			if (process!=null){
				try { process.getErrorStream().close(); } catch (Exception eP) {}
				try { process.getInputStream().close(); } catch (Exception eP) {}
				try { process.getOutputStream().close(); } catch (Exception eP) {}
				process.destroy();
			}
		}
		return URLpath;
	}
	
}
