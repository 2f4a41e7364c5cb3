/*
 * Downloads an update package and checks it before offering it for installation. In the background
 * it fetches three files over HTTPS, using the application's SSL context: a checksum file, a
 * detached PGP signature of that checksum file, and the package itself. All three go into the
 * external Download folder, and the package is then hashed with busybox sha256sum. Back on the UI
 * thread, the package hash must equal the hash held by SystemUpdateActivity, and the signature
 * must verify against the on-device public key and name the same hash. Only then is the package
 * path filled in and the ready dialog shown.
 */
package com.tool.systemupdate;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

public class AsyncOTADownload extends AsyncTask<Void, Void, Boolean>{
	/**
	 * All three files share this folder. verifySignature reads the checksum and signature back
	 * from here, so it depends on these same names.
	 */
	private static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath()+"/Download/";
	private static String FILENAME = "update.zip";
	private static String SHA_FILENAME = "update.zip.sha256sum";
	private static String SIGNATURE_FILENAME = "update.zip.sha256sum.asc";
	private static String PUBLIC_KEY = "/system/vendor/certs/updates.key";

	/**
	 * Stays false unless the package was saved and hashed to a non-empty line. It is the value
	 * doInBackground returns.
	 */
	private boolean downloadOK = false;
	/**
	 * Holds the raw sha256sum output line, the hash followed by whitespace and the file path.
	 * onPostExecute copies it to SystemUpdateActivity.
	 */
	private String sha256downloadedUpdate = "";
	private Context context = null;
	
	/**
	 * The context is later cast to Activity for view lookups and runOnUiThread. It must therefore
	 * be an Activity whose layout has progressBar1 and imagePathEditText.
	 */
	public AsyncOTADownload(Context context) {
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {	    
	    InputStream input = null;
	    OutputStream output = null;
	    HttpsURLConnection connection = null;
	    
	    // Removing the old copy first means a failed request leaves no file behind, so
	    // verifySignature cannot pick up a stale checksum.
	    deleteFileIfExists(DOWNLOAD_PATH+SHA_FILENAME);
	    
	    try {
            connection = (HttpsURLConnection) new URL(Application.getBaseURLPath()+"/"+SHA_FILENAME).openConnection();
            connection.setSSLSocketFactory(Application.getSSLContext().getSocketFactory());
            connection.connect();
            
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	// A non-200 reply for the checksum file is only logged. The task still goes on to
            	// the signature and package, and the absent file makes verifySignature return
            	// false later.
            	Log.d("DIVUS", "server returned "+connection.getResponseCode() +": "+ connection.getResponseMessage());
            } else {
	            input = connection.getInputStream();
	            output = new FileOutputStream(DOWNLOAD_PATH+SHA_FILENAME);
	            
	            byte data[] = new byte[4096];
	            int count;
	            while ((count = input.read(data)) != -1) {
	            	// On cancel this returns false, and the finally block still closes the output
	            	// file and disconnects.
	            	if (isCancelled()) {
	                    input.close();
	                    return false;
	                }
	            	
	                output.write(data, 0, count);
	            }
            }
	    } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// Each close sits in its own try so that one failing close does not skip the others.
        	try { if (output != null) output.close(); } catch (Exception ignored) {}
            try { if (input != null) input.close(); } catch (Exception ignored) {}
            try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        }
        
	    
	    // get sha signature	    
        deleteFileIfExists(DOWNLOAD_PATH+SIGNATURE_FILENAME);
	    
	    try {
            connection = (HttpsURLConnection) new URL(Application.getBaseURLPath()+"/"+SIGNATURE_FILENAME).openConnection();
            connection.setSSLSocketFactory(Application.getSSLContext().getSocketFactory());
            connection.connect();
            
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	Log.d("DIVUS", "server returned "+connection.getResponseCode() +": "+ connection.getResponseMessage());
            } else {
	            input = connection.getInputStream();
	            output = new FileOutputStream(DOWNLOAD_PATH+SIGNATURE_FILENAME);
	            
	            byte data[] = new byte[4096];
	            int count;
	            
	            while ((count = input.read(data)) != -1) {
	            	if (isCancelled()) {
	                    input.close();
	                    return false;
	                }
	            	
	                output.write(data, 0, count);
	            }
            }
	    } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try { if (output != null) output.close(); } catch (Exception ignored) {}
            try { if (input != null) input.close(); } catch (Exception ignored) {}
            try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        }

        // download the file
	    deleteFileIfExists(DOWNLOAD_PATH+FILENAME);
	    
	    // Looked up on the background thread, but the bar is only changed through runOnUiThread
	    // below.
	    ProgressBar progressBar = (ProgressBar)((Activity)this.context).findViewById(R.id.progressBar1);
        
	    try {
            connection = (HttpsURLConnection) new URL(Application.getBaseURLPath()+"/"+FILENAME).openConnection();
            connection.setSSLSocketFactory(Application.getSSLContext().getSocketFactory());
            connection.connect();
            
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	Log.d("DIVUS", "server returned "+connection.getResponseCode() +": "+ connection.getResponseMessage());
                // Unlike the two small files, a failed package request ends the task with false.
                return false;
            }
            
            // This is -1 when the server sends no length, which selects the branch that logs
            // without a percentage.
            int fileLength = connection.getContentLength();
            
            input = connection.getInputStream();
            output = new FileOutputStream(DOWNLOAD_PATH+FILENAME);
            
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int oldProgress = 0;
            
            while ((count = input.read(data)) != -1) {
            	if (isCancelled()) {
                    input.close();
                    return false;
                }
            	
                total += count;
                
                if (fileLength > 0) {
                	// total is a long, so 100 * total is computed in long arithmetic before
                	// dividing. For example, 1,048,576 of 4,194,304 bytes gives 104,857,600 /
                	// 4,194,304 = 25.
                	final int downloadProgress = (int)((100 * total) / fileLength);
                	((Activity)this.context).runOnUiThread(
                		    new Runnable() {
                			  @Override
                			  public void run() {
                		          progressBar.setProgress(downloadProgress);
                			  }				     
                			}
                	);
                	// A UI update is posted for every chunk of up to 4096 bytes, but the log line
                	// is written only when the whole percentage changes.
                	if (oldProgress != downloadProgress)
		                Log.d("DIVUS", "downloading .... "+downloadProgress+"%");
                	
                	oldProgress = downloadProgress;
                }
                else {
	                Log.d("DIVUS", "downloading .... ");
                }
                
                output.write(data, 0, count);
            }        
            
    		((Activity)this.context).runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// The bar turns indeterminate while the package is hashed, and onPostExecute
    				// resets it on every outcome.
    				progressBar.setIndeterminate(true);
    			}
    		});
            
	    	sha256downloadedUpdate = getSha256OfFile(DOWNLOAD_PATH+FILENAME);
	        
	    	// The flag is cleared here and again in onPostExecute.
	    	SystemUpdateActivity.isDownloadActive = false;
	    	
	        // getSha256OfFile returns "" when the command could not run, which marks the download
	        // as failed.
	        if (!sha256downloadedUpdate.contentEquals("")) {
			    downloadOK = true;
			}
	        else {
	        	downloadOK = false;
	        }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	 try { if (output != null) output.close(); } catch (Exception ignored) {}
             try { if (input != null) input.close(); } catch (Exception ignored) {}
             try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        }
	    
	    return downloadOK;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		// Runs on the UI thread with the value doInBackground returned.
		SystemUpdateActivity.isDownloadActive = false;
		if (result) {
			// Must be stored before verifySignature runs, because that method reads this static
			// field to compare it with the signed hash.
			SystemUpdateActivity.sha256downloadedUpdate = sha256downloadedUpdate;
			
			Log.d("DIVUS", "SHA256 FROM SERVER: "+ SystemUpdateActivity.sha256sumFromServer);
			Log.d("DIVUS", "SHA256 FROM SERVER: "+ SystemUpdateActivity.sha256sumFromServer.split("\\s+")[0]);
			
			Log.d("DIVUS", "SHA256 DOWNLOADED UPDATE: "+ SystemUpdateActivity.sha256downloadedUpdate);
			Log.d("DIVUS", "SHA256 DOWNLOADED UPDATE: "+ SystemUpdateActivity.sha256downloadedUpdate.split("\\s+")[0]);
			
			// sha256sum prints the hash, then whitespace, then the path, so taking token 0 after
			// splitting on whitespace compares only the hashes. For example, "ab12  update.zip"
			// becomes "ab12".
			if (SystemUpdateActivity.sha256sumFromServer.split("\\s+")[0].contentEquals(SystemUpdateActivity.sha256downloadedUpdate.split("\\s+")[0])) {
				if (verifySignature()) {
		    		TextView imagePathEditText = (TextView)((Activity)this.context).findViewById(R.id.imagePathEditText);
		    		imagePathEditText.setText(DOWNLOAD_PATH+FILENAME);
		    		
		    		((Activity)this.context).showDialog(SystemUpdateActivity.OTAREADY_DIALOG);
				} else {
					Toast.makeText(this.context, R.string.signatureNotMatching, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this.context, R.string.sha256notMatching, Toast.LENGTH_LONG).show();
			}
		}
		else {
			SystemUpdateActivity.sha256downloadedUpdate = "";
        	Toast.makeText(this.context, R.string.downloadFailed, Toast.LENGTH_LONG).show();
        }
    	
    	// Runs after every outcome, undoing the indeterminate state set before hashing.
    	ProgressBar progressBar = (ProgressBar)((Activity)this.context).findViewById(R.id.progressBar1);
    	progressBar.setIndeterminate(false); 
    }
	
	private static boolean verifySignature() {
		// Putting the provider at position 1 lets the "BC" name used in setProvider below resolve.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		
        try {
    		PGPPublicKey publicKey = null;
    		
    		InputStream publicKeyInputStream = new FileInputStream(PUBLIC_KEY);
    		// getDecoderStream accepts both an ASCII-armored and a binary key file.
    		publicKeyInputStream = PGPUtil.getDecoderStream(publicKeyInputStream);
    		PGPPublicKeyRingCollection publicKeyRingCollection = new PGPPublicKeyRingCollection(publicKeyInputStream, new BcKeyFingerprintCalculator());
    		publicKeyInputStream.close();

    		Iterator ringCollectionIterator = publicKeyRingCollection.getKeyRings();
    		// Both loops stop at the first key, across all rings, for which isEncryptionKey is
    		// true. That key is the one passed to signature.init.
    		while (publicKey == null && ringCollectionIterator.hasNext()) {
    			PGPPublicKeyRing publicKeyRing = (PGPPublicKeyRing)ringCollectionIterator.next();

    			Iterator ringIterator = publicKeyRing.getPublicKeys();
    			while (publicKey == null && ringIterator.hasNext()) {
    				PGPPublicKey key = (PGPPublicKey)ringIterator.next();

    				if (key.isEncryptionKey())
    					publicKey = key;
    			}
    		}

			InputStream fileInputStream = new FileInputStream(DOWNLOAD_PATH+SHA_FILENAME);
			InputStream signatureInputStream = new FileInputStream(DOWNLOAD_PATH+SIGNATURE_FILENAME);

			signatureInputStream = PGPUtil.getDecoderStream(signatureInputStream);

			JcaPGPObjectFactory objectFactory = new JcaPGPObjectFactory(signatureInputStream);
			// Takes only the first signature of the first object in the signature file. A
			// different packet type there throws ClassCastException, which is caught below.
			PGPSignature signature = ((PGPSignatureList)objectFactory.nextObject()).get(0);
			signatureInputStream.close();
			signature.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), publicKey);

			ByteArrayOutputStream shaFileContent = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read = 0;

			while ((read = fileInputStream.read(buffer)) != -1)
				shaFileContent.write(buffer, 0, read);

			fileInputStream.close();

			byte[] shaFileBytes = shaFileContent.toByteArray();
			// The signature covers the bytes of the checksum file, not the package. The package is
			// tied in by the hash comparison below.
			signature.update(shaFileBytes, 0, shaFileBytes.length);

			boolean signatureMatching = signature.verify();

			if (!signatureMatching)
				return false;

			// trim drops leading whitespace so that token 0 is the hash. The comparison ensures
			// the signed checksum names the package that was actually downloaded and hashed.
			String signedSha256 = new String(shaFileBytes, "UTF-8").trim().split("\\s+")[0];
			String downloadedSha256 = SystemUpdateActivity.sha256downloadedUpdate.split("\\s+")[0];

			return signedSha256.contentEquals(downloadedSha256);

        } catch (Exception e) {
        	e.printStackTrace();
        } catch (Error e) {
        	e.printStackTrace();
        }
		
        return false;
	}
	
	/**
	 * Returns the first line printed by busybox sha256sum for the given path, or "" if starting or
	 * waiting on the process throws.
	 */
	public static String getSha256OfFile(String filePath) {
		String line = "";
		Process process = null;
		BufferedReader reader = null;
		
		try {
			process = Runtime.getRuntime().exec("busybox sha256sum "+filePath);
			// Blocks until the command exits, so the output is complete before its first line is
			// read.
			process.waitFor();
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			line = reader.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			 if (reader != null) try {reader.close();} catch (Exception e){};
			 
			 // All three process streams are closed and the process destroyed, so no pipe handles
			 // stay open after the hash is read.
			 if (process != null) {
				 try {process.getErrorStream().close();} catch (Exception e){};
				 try {process.getInputStream().close();} catch (Exception e){};
				 try {process.getOutputStream().close();} catch (Exception e){};
				 process.destroy();
			 }
		}
		
		return line;
	}
	
    private void deleteFileIfExists(String filename) {
    	File file = new File(filename);
    	// Does nothing when the path does not exist.
    	if (file.exists())
    		file.delete();
    }

}
