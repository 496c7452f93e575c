/*
 * List screen of the wallpapers stored on the device. onCreate closes any running OSLWService
 * instance, makes a long press set the item as default and finish, and prepares the adapter and
 * the rename view; onResume reloads the list every time and warns when storage is missing or the
 * list is empty. A tap remembers the item's key and name and opens its detail screen. The rename
 * dialog and the delete prompt act on that remembered key, update the wallpaper list file and
 * reload the list.
 */
package com.belranex.lwp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

public class OSLWMyStore extends ListActivity {
	
    public static final int MENU_SET_DEFAULT	= Menu.FIRST + 0;
	public static final int MENU_PREVIEW		= Menu.FIRST + 1;
	public static final int MENU_RENAME			= Menu.FIRST + 2;
	public static final int MENU_DELETE			= Menu.FIRST + 3;
	public static final int MENU_INFO			= Menu.FIRST + 5;
	public static final int MENU_RATE			= Menu.FIRST + 4;

	public static final int DLG_RENAME			= 2;

	public static final int MAX_MYSTORE_ENTRY		= 10;
	public static final int MAX_MYSTORE_ENTRY_LOGIN	= 20;

	OSLWStoreAdapter myAdapter = null;
	/**
	 * Set by onListItemClick and read by rename and promptDelete; empty until the first tap.
	 */
	private String currentKey = "";
	private String currentName = "";
	private String defKey;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        OSLWService svc = OSLWService.getInstance();
        if (svc != null)
        	svc.forceClose();
        
        setContentView(R.layout.mystore);
        
        ListView lv = getListView();
        lv.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> aview, View view, int position, long id) {
            	// Returning true consumes the long press, so no item click follows it.
            	OSLWUtil.setAsDefaultAndFinish(OSLWMyStore.this, myAdapter.getItem(position).getKey());
            	return true;
            }
        });
        
        // The list is filled in onResume, not here.
        myAdapter = new OSLWStoreAdapter(this,R.layout.rowsimple,true);
        // Inflated once and reused by the rename dialog; the text field is cleared after either
        // button so the next opening starts empty.
        textEntryView = createCustomView();
        rename = (EditText) this.textEntryView.findViewById(R.id.saveastext);
        
        setListAdapter(myAdapter);
        
    }

	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    public void onResume() {
    	super.onResume();    	
    	
    	// initList runs only when storage is present and returns the entry count; 0 shows the
    	// empty-list alert.
    	if (!OSLWUtil.hasStorage(true))
    		OSLWUtil.warnNoSD(this);
    	else
    		if (myAdapter.initList() == 0)
    			showAlert(getString(R.string.nolwp),1);
    }
    
    @Override
	protected void onPostResume() {
    	super.onPostResume();
    	
    	// Runs after every resume, so the tab host's title follows this screen.
    	OSLWTabs.getInstance().setTitle(getString(R.string.app_label) + " " + OSLWEngine.OSLW_VERSION + " - " + getString(R.string.tapmanage));	
	}

	@Override
	public void onListItemClick(ListView l,View v,int position,long id) 
	{			
  		currentKey = myAdapter.getItem(position).getKey();
  		currentName = myAdapter.getItem(position).getName();
  		
  		Intent i = new Intent(this,OSLWDetail.class);
  		// OSLWDetail receives the key under the "lwp" extra.
  		i.putExtra("lwp",currentKey);
  		startActivity(i);
	}	
	
	private EditText rename;
	private View textEntryView;
	private View createCustomView()
	{
		LayoutInflater factory     = LayoutInflater.from(this);
		return factory.inflate(R.layout.savedlg, null);
	}

	private boolean rename()
	{		
		boolean result = false;
		
    	// rename
		String lwp = rename.getText().toString();
		// An empty entry is saved as "no name".
		if (lwp == null || lwp.length() == 0) lwp = "no name";
	    // The list is reloaded only if the property file write succeeded, which is also the
	    // returned result.
	    if (OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST,currentKey,lwp))
	    { 
	    	myAdapter.initList();
	    	result = true;
	    }
	    
	    return result;
	}	
    		
	@Override
	public Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch (id)
    	{
	    	case DLG_RENAME:			    		
	    	    dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.option)
					.setTitle(R.string.saveastitle)
					.setView(textEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							rename();
	    					rename.setText("");
						}
	    			})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton) {
	    					rename.setText("");
	    		}}).create();
	    	    break;
    	}  		
	    return dialog;
    }
    
    private void checkGlobalLWP()
    {
		WallpaperManager wm = WallpaperManager.getInstance(this);
		WallpaperInfo wi = wm.getWallpaperInfo();
		// A null info means no live wallpaper is running; that, or any service other than this
		// one, brings up a prompt offering the live wallpaper chooser.
		if (wi == null || !wi.getServiceName().equals(OSLWEngine.OSLW_CLASS_SERVICE))
		{
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
			alt_bld
					.setMessage(getString(R.string.osnotdefault))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
			}});

			AlertDialog alert = alt_bld.create();
			alert.setTitle(getString(R.string.setting));
			alert.setIcon(R.drawable.warning);

			alert.show();
		}
	}
   
    private void showAlert(String s,int idx)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        
        alertDialog.setMessage(s);
        alertDialog.setTitle(getString(R.string.setting));
        alertDialog.setIcon(R.drawable.warning);
        
        // With idx 1, OK switches the tab host to tab 1; any other idx just dismisses.
        if (idx == 1)
        {
	        alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	OSLWTabs.getInstance().setCurrentTab(1);
	        }});        	
        }
        else
        {
	        alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            }});        
        }
   		
        alertDialog.show();
    }
	
    private void promptDelete()
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(this)
	    .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
			// Removes the current key's plain and ".p" files under the lwp path and its file under
			// the mod path, then its list entry; File.delete returns false for files that are
			// absent.
			public void onClick(DialogInterface dialog, int whichButton) {
				// delete stuff
	  	      	(new File(OSLWEngine.OSLW_PATH_LWP + "/" + currentKey)).delete();
				(new File(OSLWEngine.OSLW_PATH_LWP + "/" + currentKey + ".p")).delete();
				(new File(OSLWEngine.OSLW_PATH_MOD + "/" + currentKey)).delete();
				OSLWUtil.removeProperty(OSLWEngine.OSLW_FILE_LWP_LIST, currentKey);

				// Deleting the last entry shows the empty-list alert.
				if (myAdapter.initList() == 0)
	    			showAlert(getString(R.string.nolwp),1);
		}}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		}}).create();
		
		alertDialog.setMessage(getString(R.string.delete) + " " + currentName + " ?");
		alertDialog.setTitle(getString(R.string.delete));
		alertDialog.setIcon(R.drawable.option);
		alertDialog.show();	  
    }
}
