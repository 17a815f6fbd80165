/*
 * Wraps one SharedPreferences file, named by GameConfig, behind typed getters and setters that
 * address values by a section and key pair. init must run first: until it succeeds prefs stays
 * null, every getter returns its default and every setter returns false. Each key is flattened by
 * formatKeyName. Each setter commits synchronously and reports commit's result, and errors are
 * logged and turned into the default or false.
 */
package com.ralvanex.acountry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Map;
import java.util.Set;


public class Preferences
{
    static final String TAG = "[PREFS]";

    /**
     * Used only by init to open the preferences file.
     */
    private Context activity;
    private SharedPreferences prefs;
    private String preferenceName;
    
    public Preferences(Context activity)
    {
        this.activity       = activity;
        this.preferenceName = getPrefName(activity);
        Logger.info( TAG + " context instance: " + this.activity );
    }

    private static String getPrefName(Context activity)
    {
        return GameConfig.getPreferencesName();
    }
    
    public boolean init()
    {
        if (activity == null)
            return false;

        // MODE_PRIVATE keeps the file to this app, and MODE_MULTI_PROCESS has it rechecked for
        // changes made by the app's other processes.
        prefs = activity.getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE );

        // Returns false on a null context or if no SharedPreferences object came back.
        return (prefs != null);
    }

    /**
     * Logs every stored entry as "key = value (Type)". If init has not run, the null prefs throws
     * inside the try, and only an error line appears between the banners.
     */
    public void dump()
    {   
        Logger.info(TAG + "====== Dumping shared preferences...======");
        try{
            Map<String,?> keys = prefs.getAll();
            
            Set<? extends Map.Entry<String, ?>> lst = keys.entrySet();
            for( Map.Entry<String,?> entry : lst )
            {
                Object value = entry.getValue();
                if ( value == null )
                {
                    Logger.info(String.format(Locale.ROOT, "%s = <null>%n", entry.getKey() ));
                }
                else
                {
                    String valueText = value.toString();
                    String className = value.getClass().getSimpleName();
                    Logger.info(String.format(Locale.ROOT, "%s = %s (%s)%n", entry.getKey(), valueText, className));
                }
            }
        }
        catch (Exception ex)
        {
            Logger.error( TAG + "Error dump shared preferences: " +  ex.getMessage());
        }
        Logger.info(TAG + "====== Dump complete ======");
    }
    
    public boolean contains( String section, String key )
    {
        if ( prefs == null )
            return false;
        
        try
        {
            String variableName = formatKeyName( section, key );
            // The flattened key is checked, so a value stored under the same section and key
            // counts whatever its type.
            return prefs.contains( variableName );
        }
        catch ( Exception ex ) 
        {
            Logger.error( TAG + " 'contains' error: " +  ex.getMessage() );
            return false;
        }    
    }
    
    public boolean getBool(final String section, final String key, boolean defaultValue)
    {
        if (prefs == null)
            return defaultValue;
        
        try
        {
            // SharedPreferences throws ClassCastException when the stored value has another type,
            // e.g. a string under this key; that lands in the catch, and the default is returned.
            String variableName = formatKeyName( section, key );
            return prefs.getBoolean(variableName, defaultValue);
        }
        catch (Exception ex)
        {
            Logger.error( TAG + " getBool error: " +  ex.getMessage() );
        }

        return defaultValue;
    }

    public int getInt(final String section , final String key, int defaultValue)
    {
        if (prefs == null)
            return defaultValue;

        try
        {
            String variableName = formatKeyName( section, key );
            return prefs.getInt( variableName, defaultValue);
        }
        catch (Exception ex)
        {
            Logger.error( TAG + " getInt error: " +  ex.getMessage() );
        }

        return defaultValue;
    }

    public long getLong(final String section, final String key, long defaultValue)
    {
        if ( prefs == null )
            return defaultValue;

        try
        {
        	String variableName = formatKeyName( section, key );
            return prefs.getLong( variableName, defaultValue );
        }
        catch ( Exception  ex )
        {
        	Logger.error( TAG + " getLong error: " +  ex.getMessage() );
        }

        return defaultValue;
    }

    public String getString(final String section, final String key, final String defaultValue)
    {
        if (prefs == null)
            return defaultValue;

        try
        {
            String variableName = formatKeyName( section, key );
            return prefs.getString( variableName, defaultValue );
        }
        catch (Exception ex)
        {
            Logger.error( TAG + " getString error: " +  ex.getMessage() );
        }

        return defaultValue;
    }

    public boolean setBool(String section, final String key, boolean value )
    {
        if (prefs == null)
            return false;

        boolean result = false;
        String variableName = null;
        
        try
        {
            // commit writes before returning, so result is true only once the value is saved; any
            // exception leaves it false.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return false;

            variableName = formatKeyName( section, key );
            editor.putBoolean( variableName, value );
            result = editor.commit();
        }
        catch (Exception ex)
        {
        	Logger.error( TAG + " setBool error: " +  ex.getMessage() );
        }

        return result;
    }

    public boolean setInt( String section, final String key, int value )
    {
        if (prefs == null)
            return false;

        boolean result = false;
        String variableName = null;

        try
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return false;

            variableName = formatKeyName( section, key );
            editor.putInt( variableName, value );
            result = editor.commit();
        }
        catch (Exception ex)
        {
        	Logger.error( TAG + " setInt error: " +  ex.getMessage() );
        }

        return result;
    }

    public boolean setLong( String section, final String key, long value )
    {
        if ( prefs == null )
            return false;

        boolean result = false;
        String variableName = null;

        try
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor == null )
                return false;

            variableName = formatKeyName( section, key );
            editor.putLong( variableName, value );
            result = editor.commit();
        }
        catch ( Exception ex )  
        {
        	Logger.error( TAG + " setLong error: " +  ex.getMessage() );
        }

        return result;
    }

    public boolean setString( String section, final String key, final String value )
    {
        if ( prefs == null )
            return false;

        boolean result = false;
        String variableName = null;

        try
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor == null )
                return false;

            // Passing a null value to putString removes the key when committed.
            variableName = formatKeyName( section, key );
            editor.putString( variableName, value );
            result = editor.commit();
        }
        catch ( Exception ex )  
        {
        	Logger.error( TAG + " setString error: " +  ex.getMessage() );
        }

        return result;
    }
    
    /**
     * Flattens a pair into one key, e.g. ("settings", "sound") becomes "settings_@_sound". A null
     * key becomes the text "null", and a null section likewise prints as "null" through string
     * concatenation.
     */
    private String formatKeyName(String section, String key)
    {
    	if (key == null)
    		key = "null";
    	
        return section + "_@_" + key;
    }    
}
