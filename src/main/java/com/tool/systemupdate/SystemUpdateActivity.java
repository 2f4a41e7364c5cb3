/*
 * Applies an image file picked either through FileExplore on SD or a USB disk, or taken from the
 * "filepath" extra when launched with UPDATE_OS_ACTION. updateImg validates the path and starts
 * copyThread, which runs a root backup command, copies the image through application and then
 * reports back on the UI thread. updateTimerView polls application's update ratio every second and
 * calls application.reboot once rebootMode is set. The screen also starts an OTA check and
 * download and confirms a factory reset. The button row is hidden while work runs and shown again
 * on failure or when application stops continuing.
 */
package com.tool.systemupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class SystemUpdateActivity extends Activity implements View.OnClickListener {
	private Button btnBrowseSD;
	private Button btnBrowseUSB1;
	private Button btnBrowseUSB2;
	private Button btnUpdate;
	private Button btnUpdateOTA;
	private Button btnReset;
	/**
	 * The app's Application subclass, holding the continue flag and update ratio that this screen
	 * polls.
	 */
	private Application application;
	private TextView hint;
	/**
	 * Set by copyThread after a successful copy; the next timer tick then reboots instead of
	 * updating progress.
	 */
	public boolean rebootMode = false;
	/**
	 * Set when launched with UPDATE_OS_ACTION; a successful copy then deletes the source image.
	 */
	public boolean mAutoUpdateMode;
	protected String imagePath;
	private EditText imagePathEditText;
	private ProgressBar progressBar;
	/**
	 * startCopyImage starts a new thread only when this one is null or no longer alive, so only
	 * one copy runs at a time.
	 */
	protected copyThread mCopyThread = null;
	private AsyncOTADownload asyncOTADownload = null;
	final Handler handler = new Handler();
	public static String sha256sumFromServer = "";
	public static String sha256downloadedUpdate = "";
	/**
	 * True from confirming the OTA download until the back-key dialog cancels it; while true, back
	 * asks before leaving.
	 */
	public static boolean isDownloadActive = false;

	/**
	 * Runs on the UI thread through handler. While application continues and no reboot is pending,
	 * it mirrors getUpdateRatio into the progress bar as an int and reschedules itself one second
	 * later. With rebootMode set it reboots. Once continuing stops, it clears the hint and
	 * progress and restores every button.
	 */
	private void updateTimerView() {
		if (application.isContinue()) {
			if (rebootMode == false) {
				progressBar.setProgress((int) application.getUpdateRatio());
				handler.postDelayed(updateTimer, 1000);
			}
			else {
				application.reboot(getApplicationContext());
			}
		}
		else {
			hint.setText("");
			progressBar.setProgress(0);
			btnBrowseUSB1.setVisibility(View.VISIBLE);
			btnBrowseUSB2.setVisibility(View.VISIBLE);
			btnBrowseSD.setVisibility(View.VISIBLE);
			btnUpdate.setVisibility(View.VISIBLE);
			btnUpdateOTA.setVisibility(View.VISIBLE);
			btnReset.setVisibility(View.VISIBLE);
		}
	}

	Runnable updateTimer = new Runnable() {
		public void run() {
			updateTimerView();
		}
	};

	public void startCopyImage() {
		// setContinue(true) comes before the start, so the updateTimerView call that follows in
		// updateImg keeps polling instead of restoring the buttons.
		if (imagePath!=null && !imagePath.isEmpty() &&(mCopyThread == null || !mCopyThread.isAlive())) {
			application.setContinue(true);
			mCopyThread = new copyThread();
			mCopyThread.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Shows over the lock screen and keeps the display on while an update runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.sysupdate);
		hint = (TextView) findViewById(R.id.hint);
		btnBrowseUSB1 = (Button) findViewById(R.id.btnBrowseUSB1);
		btnBrowseUSB2 = (Button) findViewById(R.id.btnBrowseUSB2);
		btnBrowseSD = (Button) findViewById(R.id.btnBrowseSD);
		btnUpdate = (Button) findViewById(R.id.btnUpdate);
		btnUpdateOTA = (Button) findViewById(R.id.btnUpdateOTA);
		
		
		btnReset = (Button) findViewById(R.id.btnReset);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		btnBrowseUSB1.setOnClickListener(this);
		btnBrowseUSB2.setOnClickListener(this);
		btnBrowseSD.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		btnUpdateOTA.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		imagePathEditText = (EditText) findViewById(R.id.imagePathEditText);
		application = (Application) getApplication();
		
		// start the update automatically when launched with the update action
		
		Intent intent = getIntent();
		
		if(intent != null)
		{
			String action = intent.getAction();
			// Automatic start: the extra's path fills the edit text and updateImg runs at once, as
			// if Update had been pressed.
			if(UPDATE_OS_ACTION.equals(action)) 
			{
				Log.d(TAG, "Received UPDATE_OS_ACTION");
				mAutoUpdateMode = true;
				String path = intent.getStringExtra("filepath");
				imagePathEditText.setText(path);
				updateImg();						
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
		// Leaving the screen interrupts the copy thread, stops the polling chain and clears the
		// continue flag.
		if (mCopyThread != null) {
			mCopyThread.interrupt();
		}
		handler.removeCallbacks(updateTimer);
		application.setContinue(false);
	}

	@Override
    protected void onDestroy(){
		super.onDestroy();		
	}
	
	/**
	 * Opens FileExplore at the root for diskType (0 SD, 1 and 2 USB disks), choosing paths by API
	 * level. The result arrives in onActivityResult with request code 0.
	 */
	private void browse(final int diskType) {
		Intent intent;
		handler.removeCallbacks(updateTimer);
		intent = new Intent(getApplication(), FileExplore.class);
		
		String strRootDrive = "";
		if( Build.VERSION.SDK_INT < 16 ){
			if(diskType==0)   strRootDrive = "/sdcard";
			else if(diskType==1) strRootDrive = "/mnt/usbdisk1";
			else if(diskType==2) strRootDrive = "/mnt/usbdisk2";
		}else{
			if(diskType==0) strRootDrive = "/storage/sdcard2";
			else if(diskType==1) strRootDrive = "/mnt/media_rw/usbdisk1";
			else if(diskType==2) strRootDrive = "/mnt/media_rw/usbdisk2";
			
			// From API 16, a missing root makes the button do nothing. Below 16, FileExplore
			// itself reports the missing drive.
			File file = new File(strRootDrive);
			if(file==null)	return;
			if(!file.exists()) return;
				
		}
		
		intent.putExtra("rootpath", strRootDrive);
		intent.putExtra("disktype", diskType);
		startActivityForResult(intent, 0);
	}

	/**
	 * An empty field does nothing. Otherwise application.createCmdFile must succeed and the file
	 * must exist; then the buttons hide, the copy starts, the ratio is reset and polling begins.
	 * Either failure shows an error dialog and the update_error hint.
	 */
	private void updateImg() {
		boolean ok = false;
		handler.removeCallbacks(updateTimer);
		rebootMode = false;
		if (imagePathEditText.length() != 0) {
			imagePath = imagePathEditText.getText().toString();
			ok = true;
			if (ok) {
				if (application.createCmdFile()) {
					ok = application.fileExists(imagePath);
					if (ok) {
						btnBrowseUSB1.setVisibility(View.INVISIBLE);
						btnBrowseUSB2.setVisibility(View.INVISIBLE);
						btnBrowseSD.setVisibility(View.INVISIBLE);
						btnUpdate.setVisibility(View.INVISIBLE);
						btnUpdateOTA.setVisibility(View.INVISIBLE);
						btnReset.setVisibility(View.INVISIBLE);
						startCopyImage();
						application.clearUpdateRatio();
						updateTimerView();
					}
					else{
						showError(R.string.open_error);
					}
					
				}
				else {
					Log.d(TAG, "createCmdFile failure");
					showError(R.string.file_error);
					
				}
			}
			if (!ok) {
				hint.setText(R.string.update_error);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBrowseSD) {
			browse(0);
		}
		else if (v.getId() == R.id.btnBrowseUSB1) {
			browse(1);
		}
		else if (v.getId() == R.id.btnBrowseUSB2) {
			browse(2);
		}
		else if (v.getId() == R.id.btnUpdate) {
			updateImg();
		}
		else if (v.getId() == R.id.btnUpdateOTA) {			
			downloadImage();
		}
		else if (v.getId() == R.id.btnReset) {
			resetImg();
		}
	}

	/*
	 * callback event for fill file path on edit text
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Only browse's request code 0 is handled. A chosen file fills the edit text, and a
		// not-found cancellation shows the matching error; a plain "cancelled" shows nothing.
		if(requestCode==0){
			if(intent!=null){
				if (resultCode == Activity.RESULT_OK) {
					if(intent.getAction().equals("filepath")) {
						String strPath = intent.getStringExtra("filepath");
						
						imagePathEditText.setText(strPath);
					}
				}
				else if (resultCode == Activity.RESULT_CANCELED) {
					if(intent.getAction().equals("sd_notfound"))
						showError(R.string.sd_notfound);
					else if(intent.getAction().equals("usb_notfound"))
						showError(R.string.usb_notfound);
				}
			}
			else{
				Log.d(TAG, "Result Intent=null");
			}
		}
	}
	
	private void showError(int errorMessage){
		AlertDialog.Builder b = new AlertDialog.Builder( this );
		b.setTitle("Error");
		b.setMessage(errorMessage);
		b.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, final int which){
						
					}
				});
		
		b.show();
	}
	
	/**
	 * Any exception, such as the NullPointerException from new File(null), yields false instead of
	 * propagating.
	 */
	public boolean isFileExists(String path){
		File outFile;
		
		try{
			outFile = new File(path);
			return outFile.exists();
		}catch(Exception e){
			Log.d(TAG, e.getMessage() );
			return false;
		}
	}
	
	/**
	 * Returns false whether or not the delete happened; removeImgfile ignores the result.
	 */
	public boolean deleteSelectedFile(String path){
		File outFile;
		
		try{
			outFile = new File(path);
			if(outFile.exists())
				outFile.delete();
		}catch(Exception e){
			Log.d(TAG, e.getMessage() );
		}
		
		return false;
	}

	public void removeImgfile(String path){
		if(isFileExists(path))
			deleteSelectedFile(path);
	}

	/**
	 * Worker for one update in three phases. First it runs the root backup command with an
	 * indeterminate bar. Next it copies the image through application with a 0 to 100 bar. Last,
	 * on the UI thread, it restores the buttons on failure, or sets rebootMode and schedules the
	 * timer that reboots.
	 */
	protected class copyThread extends Thread {
		public void run() {
			Log.d(getName(), "Entering copy thread.");
			super.run();
			runOnUiThread(new Runnable() {
				public void run() {
					hint.setText(R.string.backupInProgress);
					progressBar.setIndeterminate(true);
				}
			});
			
			Process process = null;
			try {
				// Runs through su as root and blocks until the command exits; the copy goes ahead
				// whatever the exit status.
				process = Runtime.getRuntime().exec(
						"su root drd-backup --backup");
				process.waitFor();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				// Each close is guarded separately, so one failure, or a null process when exec
				// threw, does not skip the rest.
				try {
					process.getErrorStream().close();
				}
				catch (Exception e) {
				}
				try {
					process.getInputStream().close();
				}
				catch (Exception e) {
				}
				try {
					process.getOutputStream().close();
				}
				catch (Exception e) {
				}
				try {
					process.destroy();
				}
				catch (Exception e) {
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setIndeterminate(false);
					hint.setText(R.string.copyImgFile);
					progressBar.setMax(100);
					progressBar.setProgress(0);
				}
			});
			// Blocks this worker thread until the copy ends; the bar advances only through
			// updateTimerView polling getUpdateRatio meanwhile.
			final boolean ok = application.copyImageFile(imagePath);
			runOnUiThread(new Runnable() {
				public void run() {
					// Cancels any pending tick before deciding, so at most one timer chain runs.
					handler.removeCallbacks(updateTimer);
					progressBar.setProgress(100);
					if (ok == false) {
						rebootMode = false;
						hint.setText(R.string.update_error);
						btnBrowseSD.setVisibility(View.VISIBLE);
						btnBrowseUSB1.setVisibility(View.VISIBLE);
						btnBrowseUSB2.setVisibility(View.VISIBLE);
						btnUpdate.setVisibility(View.VISIBLE);
						btnUpdateOTA.setVisibility(View.VISIBLE);
						btnReset.setVisibility(View.VISIBLE);
					}
					else {
						hint.setText(R.string.rebootAndUpdate);
						rebootMode = true;
												
						if(mAutoUpdateMode)
						{
							// In automatic mode the source image is deleted once it has been
							// copied.
							removeImgfile(imagePath);
						}
						
						// The next tick reboots only if application still reports continue;
						// otherwise it restores the buttons.
						handler.postDelayed(updateTimer, 1000);						
					}
				}
			});
			Log.d(getName(), "Leaving copy thread.");
		}
	}
	
	private void resetImg(){
			showDialog(RESET_DIALOG);
	}
	
	/**
	 * Dialog ids for onCreateDialog; the OTA ids are package-visible.
	 */
	private static final int RESET_DIALOG = 1;
	static final int OTADOWNLOAD_DIALOG = 2;
	static final int OTAREADY_DIALOG = 3;
	private static final int BACKKEY_DIALOG = 4;

	// Action that starts an automatic update
	private static final String UPDATE_OS_ACTION = "com.android.systemupdate";
	private static final String TAG = "SystemUpdate";
	
	private void downloadImage(){
		new AsyncCheckOTADownload(this).execute();
	}

	/**
	 * Builds each dialog by id. Every button calls removeDialog so the cached instance is dropped
	 * and rebuilt fresh on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    switch(id){
	    case RESET_DIALOG:
		    builder.setTitle(R.string.resetDialog_title)
		    .setMessage(R.string.resetDialog_message)
		    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface arg0, int arg1) {
		        	removeDialog(RESET_DIALOG);	        
		        }
		    })
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	removeDialog(RESET_DIALOG);
			    	// On a background thread, runs the root factory-reset command and waits for
			    	// it, then broadcasts MASTER_CLEAR whether or not the command succeeded.
			    	new Thread() { public void run() {
			        Process process = null; 
					try {
						process = Runtime.getRuntime().exec("su root drd-backup --factory-reset");
						process.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try { process.getErrorStream().close(); } catch (Exception e) {}
						try { process.getInputStream().close(); } catch (Exception e) {}
						try { process.getOutputStream().close(); } catch (Exception e) {}
						try { process.destroy(); } catch (Exception e) {}
					}	
	
				   sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
			    	} }.start();
			    }
			});		   		    
	    return builder.create();
	    
	    case OTADOWNLOAD_DIALOG: 
	        builder.setTitle(R.string.otaDialog_title)
            .setMessage(R.string.otaDialog_message)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    removeDialog(OTADOWNLOAD_DIALOG);                   
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(OTADOWNLOAD_DIALOG);
                    // Marked active before AsyncOTADownload starts, so the back key now goes
                    // through BACKKEY_DIALOG; the edit text shows a downloading message and the
                    // buttons hide.
                    isDownloadActive = true;
                    asyncOTADownload = new AsyncOTADownload(SystemUpdateActivity.this);
                    asyncOTADownload.execute();
                    imagePathEditText.setText(R.string.downloadingOTA);
                    btnBrowseUSB1.setVisibility(View.INVISIBLE);
                    btnBrowseUSB2.setVisibility(View.INVISIBLE);
                    btnBrowseSD.setVisibility(View.INVISIBLE);
                    btnUpdateOTA.setVisibility(View.INVISIBLE);
                    btnUpdate.setVisibility(View.INVISIBLE);
                    btnReset.setVisibility(View.INVISIBLE);
                }
            });                        
        return builder.create();
	    case OTAREADY_DIALOG:
	        builder.setTitle(R.string.otaUpdateReadyDialog_title)
	        .setMessage(R.string.otaUpdateReadyDialog_message)
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    removeDialog(OTAREADY_DIALOG);
                    btnBrowseUSB1.setVisibility(View.VISIBLE);
                    btnBrowseUSB2.setVisibility(View.VISIBLE);
                    btnBrowseSD.setVisibility(View.VISIBLE);
                    btnUpdateOTA.setVisibility(View.VISIBLE);
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnReset.setVisibility(View.VISIBLE);
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(OTAREADY_DIALOG);
                    // updateImg uses whatever path the edit text holds at this moment.
                    updateImg();
                }
            });   
	        AlertDialog updateDialog = builder.create();
	        // Back and outside touches cannot close this dialog, so one of its buttons must run,
	        // and Cancel restores the buttons.
	        updateDialog.setCancelable(false);
	        updateDialog.setCanceledOnTouchOutside(false);
	        return updateDialog;
	    case BACKKEY_DIALOG:
	        builder.setTitle(R.string.backKeyDialog_title)
	        .setMessage(R.string.backKeyDialog_message)
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    removeDialog(BACKKEY_DIALOG);
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(BACKKEY_DIALOG);
                    // Cancels the download task, allowing interruption, clears the flag and closes
                    // the screen. asyncOTADownload is set whenever isDownloadActive became true
                    // here.
                    asyncOTADownload.cancel(true);
                    isDownloadActive = false;
                    finish();
                }
            });
        return builder.create();
	    default:
	        return null;
	    }
	}
	
	public void onBackPressed()
	{
	   if (SystemUpdateActivity.isDownloadActive)
	   {
	      showDialog(BACKKEY_DIALOG);
	   }
	   else
	   {
	      super.onBackPressed();
	   }
	}
}
