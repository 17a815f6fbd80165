/*
 * Shows a screen with a clear-cache button. Tapping it opens a yes/no confirmation dialog, and
 * answering yes deletes the files under the application's cache directory as resolved by
 * ApplicationActivityDirectory.
 */
package com.ralvanex.acountry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvanex.acityint.R;

import java.io.File;

public class ManageSpaceActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.manage_space );
        createButtons();
    }
    
    /**
     * The button's listener only opens the confirmation; the deletion runs from the dialog's
     * positive button.
     */
    protected void createButtons()
    {
        Button clearCacheButton = (Button) findViewById( R.id.manageSpaceClearCache );
        clearCacheButton.setOnClickListener(
                createModalDialog( new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllCacheFilesCallback();
                    }
                }
        ));
    }
    
    /**
     * The dialog builder is created once here and shown again on every click, each show building a
     * new dialog from the same settings. yesFunction runs on "yes"; "no" has no listener and only
     * dismisses.
     */
    protected View.OnClickListener createModalDialog( final DialogInterface.OnClickListener yesFunction )    
    {
        
        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
        .setTitle(getString(R.string.clearAllCacheAlertCaption))
        .setMessage(getString(R.string.clearAllCacheAlertText))
        .setPositiveButton(getString(R.string.quit_alert_yes), yesFunction)
        .setNegativeButton(getString(R.string.quit_alert_no), null);
        
        return new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                alert.show();
            }
        };
    }
    
    /**
     * Any exception from resolving or deleting the cache directory is swallowed, so a failed clear
     * leaves the screen unchanged with no message.
     */
    protected void removeAllCacheFilesCallback()
    {
        Preferences preferences = new Preferences(getBaseContext() );
        ApplicationActivityDirectory appActivityDirectory = new ApplicationActivityDirectory( preferences, getBaseContext());
        try
        {
            removeDirectory( new File( appActivityDirectory.getCacheDirectory() ));    
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Recurses depth-first and deletes only files; the directories themselves, dir included, are
     * left in place. A missing path or a plain file is ignored.
     */
    protected void removeDirectory( File dir)
    {
        if (dir.exists() && dir.isDirectory())
        {
            for (File file :dir.listFiles())
            {
                if (file.isDirectory())
                {
                    removeDirectory( file );
                }
                else 
                {
                    file.delete();
                }
            }
        }
    }
    
}
