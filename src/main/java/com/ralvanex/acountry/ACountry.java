package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralvanex.acityint.R;
import com.ralvanex.acountry.socnetapi.KakaoServiceDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher activity. It loads the engine library and fills in the windows and the *Helper
 * hooks that ACountryBase leaves to the build.
 */
public class ACountry extends ACountryBase
{
    static
    {
        System.loadLibrary("acountry");
        mNativeLibIsLoaded = true;
    }

    public static KakaoServiceDelegate kakaoDelegate;

    @Override
    public void onCreateHelper()
    {
        kakaoDelegate = new KakaoServiceDelegate(this);
    }

    @Override
    public void onStartHelper()
    {
        if (kakaoDelegate != null)
            kakaoDelegate.onStart();
    }

    @Override
    public void onStopHelper()
    {
        if (game_main != null)
            game_main.onStop();
    }

    @Override
    public void onStopKakaoHelper()
    {
        if (kakaoDelegate != null)
            kakaoDelegate.onStop();
    }

    @Override
    public void onActivityResultHelper(int requestCode, int resultCode, Intent data)
    {
        if (kakaoDelegate != null)
            kakaoDelegate.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The game decides on the game thread; a declined press asks whether to quit.
        onBackButtonPressed();
    }

    /**
     * Opens the support address in the application that handles it.
     */
    @Override
    public boolean openHtmlSupportWindow(String url)
    {
        Logger.info("[ACTIVITY] openHtmlSupportWindow: " + url);
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Logger.error("[ACTIVITY] openHtmlSupportWindow: " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows the help page, with the parameters in its query, in WebViewActivity.
     */
    @Override
    public boolean openHtmlHelpWindow(String id, HashMap<String, String> params)
    {
        Uri.Builder page = Uri.parse(id).buildUpon();
        if (params != null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
                page.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = page.build().toString();
        Logger.info("[ACTIVITY] openHtmlHelpWindow: " + url);

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.DATA_ID, "<html><head><meta http-equiv=\"refresh\" content=\"0; url="
                + url + "\"></head><body><a href=\"" + url + "\">" + url + "</a></body></html>");
        startActivity(intent);
        return true;
    }

    /**
     * Asks whether to quit after a back press that the game did not handle.
     */
    @Override
    public void showAlertDialog()
    {
        new AlertDialog.Builder(this)
                .setMessage(R.string.quit_alert_text)
                .setCancelable(true)
                .setPositiveButton(R.string.quit_alert_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setNegativeButton(R.string.quit_alert_no, null)
                .show();
    }

    @Override
    public String getLocalizeApplicationName()
    {
        return getString(R.string.app_name);
    }

    /**
     * The application package, where resources are looked up by name.
     */
    @Override
    public String getApplicationName()
    {
        return getPackageName();
    }
}
