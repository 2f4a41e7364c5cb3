/*
 * Lets the user pick a file under a root directory passed in the launching intent's "rootpath"
 * extra, and returns its path to the caller. onCreate lists the root with loadFileList, which
 * fills fileList and the adapter, and the list dialog with id 1000 then shows them. Tapping a
 * directory descends into it and records its name in pathStack, while the synthetic "Up" entry
 * pops pathStack to go back one level. Choosing a plain file finishes with RESULT_OK and action
 * "filepath". A failed listing or the back key finishes with RESULT_CANCELED and an action naming
 * the reason.
 */
package com.tool.systemupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplore extends Activity
{
	/**
	 * Names of the directories entered below the root, newest last; "Up" pops the last one to
	 * rebuild the parent path.
	 */
	ArrayList<String> pathStack = new ArrayList<String>();
	private String chosenFile;
	private File mFileRootPath;
	ListAdapter adapter;
	/**
	 * True while at the root level, so no "Up" entry is prepended to fileList.
	 */
	private Boolean firstLvl = true;
	/**
	 * 0 selects the "sd_notfound" failure action; any other value selects "usb_notfound".
	 */
	private int mDiskType = 0;
	private Item[] fileList;
	
	public void onCreate(Bundle savedInstanceState){
		String strRootDrive;
		
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras(); 
		strRootDrive = extras.getString("rootpath");
		mDiskType = extras.getInt("disktype");
		
		// Concatenating with "" turns a missing "rootpath" extra into the path "null" instead of
		// passing null to File.
		mFileRootPath = new File("" + strRootDrive);
		
		// On failure the activity finishes before any dialog is shown, so the caller only sees the
		// cancel intent.
		if(loadFileList() == false){
			Log.d("F_PATH", strRootDrive);
			
			Intent intent = new Intent();						
			if(mDiskType==0)
				intent.setAction("sd_notfound");
			else
				intent.setAction("usb_notfound");
			setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
			
		}
		else{
			showDialog(1000);
			Log.d("F_PATH",mFileRootPath.getAbsolutePath());		
		}
	}

	
	/**
	 * Rebuilds fileList and the adapter for mFileRootPath. Returns false when the path does not
	 * exist or cannot be listed, leaving the adapter as it was.
	 */
	private boolean loadFileList(){
		try{
			// mkdirs creates the root if it is absent; a SecurityException is only logged, so the
			// existence check below decides the result.
			mFileRootPath.mkdirs();
		}
		catch(SecurityException e){
			Log.e("F_PATH", "unable to write.");
		}
		
		if(mFileRootPath.exists()){
			FilenameFilter filter = new FilenameFilter(){
				public boolean accept(File dir, String filename){
					File sel = new File(dir, filename);
					// Hidden entries are dropped; every other file or directory is listed.
					return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden());
				}
			};
			
			// list returns null when the path is not a directory or cannot be read.
			String[] fList = mFileRootPath.list(filter);
			if(fList == null){
				Log.e("F_PATH", "not a directory");
				return false;
			}				
			
			fileList = new Item[fList.length]; 
			
			for(int i=0; i<fList.length; i++){
				fileList[i] = new Item(fList[i], R.drawable.file_icon);
				
				File sel = new File(mFileRootPath, fList[i]);				
				if(sel.isDirectory()){
					fileList[i].icon = R.drawable.directory_icon;
					Log.d("DIRECTORY", fileList[i].file);
				}
				else{
					Log.d("FILE", fileList[i].file);
				}
			}
			
			// Below the root, entries shift right by one so that index 0 is "Up". For example,
			// three names become a four-item array with "Up" first, matching the dialog's which
			// positions.
			if(!firstLvl){
				Item temp[] = new Item[fileList.length + 1];
				for(int i=0; i < fileList.length; i++){
					temp[i+1] = fileList[i];
				}
				temp[0] = new Item("Up", R.drawable.directory_up);
				fileList = temp;
			}
		}
		else{
			Log.e("F_PATH", "path does not exist");
			return false;
		}
		
		// getView reads icons from fileList by position, so fileList must be the array this
		// adapter was built from.
		adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, fileList){
			public View getView(int position, View convertView, ViewGroup parent){
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView)view.findViewById(android.R.id.text1);
				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(fileList[position].icon, 0, 0, 0);
				
				// add margin between image and text (support various screen density)
				int dp5 = (int)(5 * getResources().getDisplayMetrics().density + 0.5f);
				textView.setCompoundDrawablePadding(dp5);
				return view;
			}
		};
		
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new  AlertDialog.Builder(this);
		
		// With nothing loaded, an empty dialog is returned instead of the chooser.
		if(fileList == null){
			Log.e("F_PATH", "No files loaded");
			dialog = builder.create();
			return dialog;
		}
		
		switch(id){
			case 1000:
				builder.setTitle("Choose File");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						chosenFile = fileList[which].file;
						File sel = new File(mFileRootPath + "/" + chosenFile);
						if(sel.isDirectory()){
							// To enter a directory, push its name, reload the listing, and
							// recreate dialog 1000; removeDialog drops the cached dialog so the
							// new adapter is used.
							firstLvl = false;
							// add chosenFile to stack
							pathStack.add(chosenFile);
							fileList = null;
							mFileRootPath = new File("" + sel);
							
							loadFileList();
							removeDialog(1000);
							showDialog(1000);
							Log.d("F_PATH", mFileRootPath.getAbsolutePath());
						}
						else if(chosenFile.equalsIgnoreCase("up") && !sel.exists()){
							// pop entry of the diving stack 
							String s = pathStack.remove(pathStack.size() - 1);
							// Reached only for the "Up" entry when no real entry by that name
							// exists. The path is cut at the last occurrence of the popped name,
							// e.g. "/mnt/usbdisk1/a/b" with "b" popped gives File
							// "/mnt/usbdisk1/a".
							mFileRootPath = new File(mFileRootPath.toString().substring(0, mFileRootPath.toString().lastIndexOf(s)));
							fileList = null;
							// Back at the root, so the next listing omits "Up".
							if(pathStack.isEmpty())
								firstLvl = true;
							
							loadFileList();
							removeDialog(1000);
							showDialog(1000);
							Log.d("F_PATH", mFileRootPath.getAbsolutePath());
						}
						else
						{
							// Any other choice is a file, and its path goes back to the caller in
							// the "filepath" extra.
							Log.d("F_PATH", sel.getPath());
							Intent intent = new Intent();										
							intent.setAction("filepath");
							intent.putExtra("filepath", sel.getPath());										
							setResult(Activity.RESULT_OK, intent);
							FileExplore.this.finish();
						}							
					}
				});
				break;
		}
		dialog = builder.show();
		return dialog;
	}
	
	/**
	 * List entry pairing a name with an icon resource; ArrayAdapter shows toString, which is the
	 * name.
	 */
	private class Item {
		public String file;
		public int icon;
		
		public Item(String file, Integer icon){
			this.file = file;
			this.icon = icon;
		}
		
		@Override
		public String toString(){
			return file;
		}
	}
	
	public boolean onKeyDown(int key, KeyEvent event) {
		return (keyProcessing(key, true, event));
	}	
	/**
	 * The back key cancels with action "cancelled"; other keys return false and are left to
	 * default handling. onRepeat is not read.
	 */
	public boolean keyProcessing(int key, boolean onRepeat, KeyEvent event) {
		if(key == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.setAction("cancelled");
			setResult(Activity.RESULT_CANCELED, intent);
			this.finish();
			return(true);
		}
		return(false);
	}
}
