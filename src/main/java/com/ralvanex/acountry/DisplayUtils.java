/*
 * Works out, from the display's pixel size and dpi, which of four interface paradigms the game
 * uses (0 phone, 1 hires, 2 tablet, 3 tablet hires) and at what scale. getInterfaceParadigm is the
 * entry point. It reads metrics through getDisplayMetrics, which applies a per-device dpi
 * override, then rejects or clamps bad values and swaps axes when the activity's requested
 * orientation disagrees with the screen's shape. It passes the result to getTheme and then to
 * getScale, and both of those rely on ppiNormalization. The public getTheme and getScale overloads
 * run the same logic without logging, and all shared state is static and set at class load.
 */
package com.ralvanex.acountry;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class DisplayUtils
{

    /**
     * Result pair of getInterfaceParadigm: a paradigm code from getTheme (or -1 when the display
     * metrics were unusable) and the scale from getScale (1.0 in the -1 case).
     */
    public static class InterfaceParadigm
    {
        private int             mType  = -1;
        private double          mScale = 1.0;

        public InterfaceParadigm(int type, double scale)
        {
            mType = type;
            mScale = scale;
        }

        public int getInterfaceType()
        {
            return mType;
        }

        public void setInterfaceType(int type)
        {
            mType = type;
        }

        public double getScale()
        {
            return mScale;
        }

        public void setScale(double scale)
        {
            mScale = scale;
        }
    }

    /**
     * Plain width and height pair that getThemeSize builds from the theme_* constants.
     */
    private static class Theme
    {

        public int width;
        public int heigth;

        public Theme(int width, int heigth)
        {
            super();
            this.width = width;
            this.heigth = heigth;
        }

    }

    /**
     * Design sizes in pixels that getScale divides the shorter screen side by: the phone value for
     * paradigms 0 and 1, the tablet value for 2 and 3.
     */
    public static final int phone_design_vertical_norma_pixels  = 320;
    public static final int tablet_design_vertical_norma_pixels = 768;
    /**
     * The sizes getThemeSize gives for each paradigm (small = 0, normal = 1, large = 2, xlarge =
     * 3).
     */
    public static final int theme_large_height  = 600;
    public static final int theme_large_width   = 1024;
    public static final int theme_normal_height = 640;
    public static final int theme_normal_width  = 960;
    public static final int theme_small_height  = 320;
    public static final int theme_small_width   = 480;
    public static final int theme_xlarge_height = 1200;
    public static final int theme_xlarge_width  = 2048;

    /**
     * Lookup key for custom_dpi_map, built once from manufacturer, model and device joined by
     * "::"; a map entry applies only when its key matches this string exactly.
     */
    static String                                        device_key       = Build.MANUFACTURER + "::" + Build.MODEL + "::" + Build.DEVICE;
    /**
     * Device keys whose reported dpi getDisplayMetrics replaces, on both axes, with the stored
     * value.
     */
    private static HashMap<String, Integer>              custom_dpi_map       = new HashMap<String, Integer>(); 
    /**
     * Requested-orientation values that isOrientationSupport accepts as allowing landscape;
     * FULL_SENSOR is also in the portrait list, so it allows either shape.
     */
    private static final Integer[]                       landscape_orientation_require = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR };
    private static final Integer[]                       portrait_orientation_require  = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR };


    static {
    	// devices that require set custom dpi
    	custom_dpi_map.put("Xiaomi::MI MAX 2::oxygen", 345);
    }

    /**
     * Uses getRealMetrics on API 17 and later, which covers the whole display, and getMetrics on
     * older releases. When device_key is in custom_dpi_map, both xdpi and ydpi are overwritten, so
     * every later calculation in this class sees the override.
     */
    public static DisplayMetrics getDisplayMetrics(ACountryBase activity)
    {
        DisplayMetrics    displayMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        Integer dpi = custom_dpi_map.get(device_key);
        if(dpi != null)
        {
           displayMetrics.xdpi = dpi.intValue();
           displayMetrics.ydpi = dpi.intValue();
        }
        return displayMetrics;
    }
    
    /**
     * Reads getMetrics directly, without getRealMetrics or the dpi override, so the logged numbers
     * can differ from the ones getInterfaceParadigm works with.
     */
    public static void LogDisplayParams(ACountry activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        Logger.info("[DISPLAY] widthPixels: " + displayMetrics.widthPixels);
        Logger.info("[DISPLAY] heightPixels: " + displayMetrics.heightPixels);
        Logger.info("[DISPLAY] xdpi: " + displayMetrics.xdpi);
        Logger.info("[DISPLAY] ydpi: " + displayMetrics.ydpi);
    }
    
    public static InterfaceParadigm getInterfaceParadigm(ACountryBase activity)
    {
        int screenWidth = 0;
        int screenHeidth = 0;
        float dpiX = 0;
        float dpiY = 0;

        
        DisplayMetrics dm = getDisplayMetrics(activity);
        
        screenWidth = dm.widthPixels;
        screenHeidth = dm.heightPixels;
        dpiX = dm.xdpi;
        dpiY = dm.ydpi;
        
        // A zero or negative size or dpi would make the inch and ppi arithmetic below divide by
        // zero or go negative, so the method returns paradigm -1 with scale 1.0 instead.
        if (screenWidth <= 0 || screenHeidth <= 0 || dpiX <= 0 || dpiY <= 0)
        {
            return new InterfaceParadigm(-1, 1.0);
        }
        
        
        int interfaceParadigm = 0;
        double scale = 1;
        
        //*******************************************
        //** DEVICE WITH WRONG DPI, LESS 72
        //*******************************************
        
        if(dpiX < 72 || dpiY < 72)
        {
            // If either axis reports below 72 dpi, both axes are forced to 72; for example, xdpi
            // 40 with ydpi 160 becomes 72 and 72, so one bad axis discards the other as well.
            dpiY = 72;
            dpiX = 72;
            Logger.info("[DISPLAY] device: " + device_key + " fallback set dpi = " + 72);
        } else
        {
            Logger.info("[DISPLAY] device: " + device_key );
        }
        
        Logger.info("[DISPLAY] xsize: " + screenWidth);
        Logger.info("[DISPLAY] ysize: " + screenHeidth);
        Logger.info("[DISPLAY] dpi x: " + dpiX);
        Logger.info("[DISPLAY] dpi y: " + dpiY);

        // These logged ppi and inch values use the clamped dpi but the axes as read, before any
        // swap below.
        Logger.info("[DISPLAY] ave_dpi : " + ppiNormalization(screenWidth, screenHeidth, dpiX, dpiY));
        
        Logger.info("[DISPLAY] Screen inches: " + getInches(screenWidth, screenHeidth, dpiX, dpiY));
        
        Logger.info("[DISPLAY] Screen width inches: " + (screenWidth / dpiX));
        Logger.info("[DISPLAY] Screen height inches: " + (screenHeidth / dpiY));
        
        // isDimentionsValid is true when the requested orientation allows the current screen
        // shape; then sizes and dpis keep their axes, otherwise width, height and their dpis are
        // swapped together. For example, a 1080x1920 reading in an activity that requests
        // landscape gives xsize 1920 and ysize 1080.
        int    xsize = (isDimentionsValid(activity, screenWidth, screenHeidth) ? screenWidth : screenHeidth); 
        int    ysize  = (isDimentionsValid(activity, screenWidth, screenHeidth) ? screenHeidth : screenWidth); 
        double dpix  = (isDimentionsValid(activity, screenWidth, screenHeidth) ? dpiX : dpiY); 
        double dpiy  = (isDimentionsValid(activity, screenWidth, screenHeidth) ? dpiY : dpiX); 
        
        // The paradigm chosen here decides which branch getScale takes.
        interfaceParadigm = getTheme(true, xsize, ysize,  dpix,  dpiy);
        
        scale = getScale(true, xsize, ysize,  dpix,  dpiy,  interfaceParadigm);
        
        return new InterfaceParadigm(interfaceParadigm, scale);
    }
    

    /**
     * Prints both codes through paradigmToStr; every call in getTheme passes -1 as the old code,
     * which prints as the unknown label.
     */
    private static void logChangeParadigm(int from, int to, String reason)
    {
        Logger.info("[DISPLAY] change paradigm from (" + paradigmToStr(from) + "), to (" + paradigmToStr(to) + ")\n Reason: " + reason);
    }
    
    
    // interface paradigms: 0 - phone, 1 - hires, 2 - tablet, 3 - tablet hires
    private static int getTheme(boolean want_log,  int screenWidth, int screenHeidth, double dpiX, double dpiY)
    {
        // Works from the shorter side only. That side becomes inches through the normalized ppi,
        // and the length is divided by two fixed constants and compared against one shared
        // threshold. Under the threshold the device counts as a phone (0 below 350 px on the short
        // side, else 1); otherwise it counts as a tablet (2 below 1000 px, else 3).
        int interfaceParadigm = 0;
        int win_width = 0;
        double big_tablet_lines = 0;
        double phone_lines = 0;
        
        boolean big_tablet_is_ok = false;
        boolean phone_is_ok = false;
        
        // Both thresholds are equal and the phone divisor is the smaller one, so for positive
        // sizes phone_lines is always larger than big_tablet_lines; phone_is_ok thus implies
        // big_tablet_is_ok, and the phone check alone decides the branch.
        double big_tablet_threshold_lines = 63.166666666666664; 
        double phone_threshold_lines = 63.166666666666664;  
        
        
        // A hardcoded manufacturer and product match, on one build type only, returns paradigm 2
        // before any measuring.
        if(GameConfig.isBuildAmazon() && Build.MANUFACTURER.equals("Amazon") && Build.PRODUCT.equals("blaze"))
        {
            interfaceParadigm = 2;
            if(want_log) logChangeParadigm(-1, interfaceParadigm, "hardcoded for amazon (blaze)");
            return interfaceParadigm;
        }
        
        if(screenWidth > screenHeidth)
            win_width = screenHeidth;
        else
            win_width = screenWidth;


        
        double ppi = ppiNormalization(screenWidth, screenHeidth, dpiX, dpiY);

        // Example: a 1080 px short side at a normalized 407.2 ppi is about 2.65 inches, giving
        // phone_lines near 53.4; that is under the threshold, and 1080 ≥ 350, so the result is 1.
        // A 1200 px short side at 220 ppi is about 5.45 inches with phone_lines near 109.7, so the
        // tablet branch returns 3 because 1200 ≥ 1000.
        double screen_inches = ((double)(win_width) / ppi);
        
        big_tablet_lines = screen_inches / 0.09210841928520029;
        if(big_tablet_lines < big_tablet_threshold_lines)
            big_tablet_is_ok = true;
        else
            big_tablet_is_ok = false;
        
        phone_lines = screen_inches / 0.04970101731769822;
        
        if(phone_lines < phone_threshold_lines)
            phone_is_ok = true;
        else
            phone_is_ok = false;
        
        if(big_tablet_is_ok && phone_is_ok)
        {
            if(win_width < 350)
            {
                interfaceParadigm = 0;
            }
            else 
            {
                interfaceParadigm = 1;
            }
            if(want_log)
                logChangeParadigm(-1, interfaceParadigm, String.format(Locale.ROOT, "big_tablet_lines(%s) < big_tablet_threshold_lines(%s) && phone_lines(%s) < sml_tablet_threshold_lines(%s)", big_tablet_lines, big_tablet_threshold_lines, phone_lines, phone_threshold_lines));
            
        }
        else
        {
            if(win_width < 1000)
                interfaceParadigm = 2;
            else 
                interfaceParadigm = 3;
            
            // The inverted flags only choose which reason text gets logged; the returned paradigm
            // is already set above.
            if(want_log)
            {
                // "reversed" logic
                boolean small_tablet_inverted_is_ok = false;
                boolean big_tablet_inverted_is_ok = false;
                
                small_tablet_inverted_is_ok = !phone_is_ok;
                big_tablet_inverted_is_ok = !big_tablet_is_ok;
                
                
                if(big_tablet_inverted_is_ok && small_tablet_inverted_is_ok)
                    logChangeParadigm(-1, interfaceParadigm, String.format(Locale.ROOT, "big_tablet_lines(%s) >= big_tablet_threshold_lines(%s) && phone_lines(%s) >= sml_tablet_threshold_lines(%s)", big_tablet_lines, big_tablet_threshold_lines, phone_lines, phone_threshold_lines));
                else if(big_tablet_inverted_is_ok)
                    logChangeParadigm(-1, interfaceParadigm, String.format(Locale.ROOT, "big_tablet_lines(%s) >= big_tablet_threshold_lines(%s)", big_tablet_lines, big_tablet_threshold_lines));
                else if(small_tablet_inverted_is_ok)
                    logChangeParadigm(-1, interfaceParadigm, String.format(Locale.ROOT, "phone_lines(%s) >= sml_tablet_threshold_lines(%s)", phone_lines, phone_threshold_lines));
            }
        }
        
        return interfaceParadigm;
    }
    
    /**
     * Same decision as the private version, without logging.
     */
    public static int getTheme(int screenWidth, int screenHeidth, double dpiX, double dpiY)
    {
    	return getTheme(false,  screenWidth,  screenHeidth,  dpiX,  dpiY);
    }
    
   
    // 0 - landscape, 1 - portrait
    public static int getOrientation(ACountryBase activity)
    {    
    	// Any orientation other than landscape, including undefined, yields 1.
    	return (activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)?0:1;
    }

    public static boolean isOrientationSupport(ACountryBase activity, int orientation)
    {   	    	
    	// Compares the activity's requested orientation, not the physical one, against the lists.
    	// A value of 0 checks the landscape list and any other value checks the portrait list, so
    	// a request such as SCREEN_ORIENTATION_UNSPECIFIED is in neither and returns false.
    	int orientationSetting = activity.getRequestedOrientation();

    	if (orientation == 0)
    	{     		
    		return (Arrays.asList(landscape_orientation_require).contains(orientationSetting));
    	}

    	return (Arrays.asList(portrait_orientation_require).contains(orientationSetting));
    }

    public static double getInches(int screenWidth, int screenHeidth, double dpiX, double dpiY)
    {
        // Diagonal in inches, found by Pythagoras after dividing each side by its own dpi; for
        // example, 1080x1920 at 400 dpi on both axes gives 2.7 and 4.8 inches, a diagonal of about
        // 5.51.
        double dWidth = Math.pow(screenWidth/dpiX, 2);
        double dHeight = Math.pow(screenHeidth/dpiY, 2);
        
        return Math.sqrt(dWidth + dHeight); 
    }
    

    //
    // Плотность пикселей, взвешенная по ширине и высоте экрана.
    // Учитывается отдельно по x и отдельно по y.
    //
    public static double ppiNormalization(int screenWidth, int screenHeight, double xdpi, double ydpi)
    {
        double ppi_x;
        double ppi_y;

        // Pairs the width with the smaller dpi when the screen is landscape and with the larger
        // dpi otherwise, then averages the two weighted by pixel count. For example, 1080x1920
        // with xdpi 400 and ydpi 420 gives (1080*420 + 1920*400) / 3000 = 407.2. Only the min and
        // max of the two dpis matter, not which axis each came from.
        ppi_x = screenWidth > screenHeight ? Math.min(xdpi, ydpi) : Math.max(xdpi, ydpi);
        ppi_y = screenWidth > screenHeight ? Math.max(xdpi, ydpi) : Math.min(xdpi, ydpi);

        return ( (double) screenWidth * ppi_x + (double) screenHeight * ppi_y ) / ( (double) screenWidth + (double) screenHeight);
    }
    
    private static Theme getThemeSize(int interfaceParadigm)
    {
        // Unknown codes, including -1, fall back to the small size, the same as paradigm 0.
        Theme themeSize = null;
        switch(interfaceParadigm)
        {
            case 0:
                themeSize = new Theme(theme_small_width, theme_small_height);
                break; 
            case 1:
                themeSize = new Theme(theme_normal_width, theme_normal_height);
                break; 
            case 2:
                themeSize = new Theme(theme_large_width, theme_large_height);
                break; 
            case 3:
                themeSize = new Theme(theme_xlarge_width, theme_xlarge_height);
                break;
            default:    
                themeSize = new Theme(theme_small_width, theme_small_height);
        }
        return themeSize;
    }
    
    private static double getScale(boolean want_log, int screenWidth, int screenHeidth, double dpiX, double dpiY, int interfaceParadigm)
    {
        // The base scale is the shorter side divided by a design size, halved for the hires
        // paradigms 1 and 3. For example, paradigm 0 with a 320 px short side gives 1.0, and
        // paradigm 2 with 1536 px gives 2.0; unknown paradigms give 0.
        int win_width = 0;

        double new_fix_font_inches = 0;
        double fix_font_inches = 0;
        
        double scale = 0;
        // factor of the old algorithm scale relative to the new one
        double old_algorithm_factor = 0;
        
        if(screenWidth < screenHeidth)
            win_width = screenWidth;
        else
            win_width = screenHeidth;

        double ppi = ppiNormalization(screenWidth, screenHeidth, dpiX, dpiY);
        
        double minimal_visible_phone4_font_inches = 0.04970101731769822;
        double minimal_visible_tablet78_font_inches = 0.07459086715120515;
        
        
        switch(interfaceParadigm)
        {
          case 0:
              scale = (double)win_width * 1.0 / (double)phone_design_vertical_norma_pixels; 
              old_algorithm_factor = 1.0;
              break; 
          case 1:
              scale = (double)win_width * 0.5 / (double)phone_design_vertical_norma_pixels; 
              old_algorithm_factor = 0.834375;
              break;
          case 2:
              scale = (double)win_width * 1.0 / (double)tablet_design_vertical_norma_pixels; 
              old_algorithm_factor = 1.0;
              break;
          case 3:
              scale = (double)win_width * 0.5 / (double)tablet_design_vertical_norma_pixels; 
              old_algorithm_factor = 1.0;
              break;

          default:
              scale = 0;
              old_algorithm_factor = 0;
              break;
        }
             
        // Only paradigm 1 has a factor strictly between 0 and 1, so only it reaches this check.
        // There, a font size in inches derived from the new scale is multiplied by the factor; if
        // the product exceeds the minimum, the scale is multiplied by the factor too. For example,
        // a 1080 px short side at 407.2 ppi gives a new scale of 1.6875, the product is about
        // 0.095, above the minimum, so about 1.408 is returned.
        if(old_algorithm_factor > 0 && old_algorithm_factor < 1)
        {
            switch(interfaceParadigm)
            {
              case 0:
              case 1:
              {
                  new_fix_font_inches = 8.10126582278481 * scale / (double)phone_design_vertical_norma_pixels * ((double)win_width / ppi);
                  fix_font_inches = new_fix_font_inches * old_algorithm_factor;
                  double old_scale = scale * old_algorithm_factor;
                  
                  Logger.info("[DISPLAY]  new algorithm scale: " + scale + " old algorithm scale: " + old_scale + " info: " + String.format(Locale.ROOT,"new_algorithm_font_inches(%s)  old_algorithm_font_inches(%s)  minimal_visible_phone4_font_inches(%s)", new_fix_font_inches, fix_font_inches, minimal_visible_phone4_font_inches));
                  
                  if(fix_font_inches > minimal_visible_phone4_font_inches)
                  {
                      Logger.info("[DISPLAY] change scale from new algorithm to old");
                      scale = old_scale;
                  }
                  break;
              }
              case 2:
              case 3:
              {
                  new_fix_font_inches = 12.158311345646439 * scale / (double)tablet_design_vertical_norma_pixels * ((double)win_width / ppi);
                  fix_font_inches = new_fix_font_inches * old_algorithm_factor;
                  double old_scale = scale * old_algorithm_factor;
                  
                  Logger.info("[DISPLAY]  new algorithm scale: " + scale + " old algorithm scale: " + old_scale + " info: " + String.format(Locale.ROOT, "new_algorithm_font_inches(%s)  old_algorithm_font_inches(%s)  minimal_visible_tablet78_font_inches(%s)", new_fix_font_inches, fix_font_inches, minimal_visible_tablet78_font_inches));
                  
                  if(fix_font_inches > minimal_visible_tablet78_font_inches)
                  {
                      Logger.info("[DISPLAY] change scale from new algorithm to old");
                      scale = old_scale;
                  }
                  break;
              }
                  
              default:
            }
        }
        
        if(want_log)
            Logger.info("[DISPLAY] select scale: " + scale);
        return scale;
    }
    
    public static double getScale(int screenWidth, int screenHeidth, double dpiX, double dpiY, int interfaceParadigm)
    {
    	// Non-logging form; a paradigm code outside 0..3 returns 0.
    	return getScale(false,  screenWidth,  screenHeidth,  dpiX,  dpiY,  interfaceParadigm);
    }

    public static boolean isDimentionsValid(ACountryBase activity, int x, int y)
    {
        // Returns true when the requested orientation permits the shape given by x and y; a square
        // screen (x == y) is checked as landscape.
        if(x < y)
            return isOrientationSupport(activity, 1);
        else
            return isOrientationSupport(activity, 0);
    }
    
    private static String paradigmToStr(int interface_Paradigm)
    {
        // Any code outside 0..3, such as -1, maps to the unknown label.
        switch(interface_Paradigm)
        {
            case 0:
                return "INTERFACE_PARADIGM_PHONE";
            case 1:
                return "INTERFACE_PARADIGM_HIRES";
            case 2:
                return "INTERFACE_PARADIGM_TABLET";
            case 3:
                return "INTERFACE_PARADIGM_TABLET_HIRES";
        }
        return "INTERFACE_PARADIGM_UNKNOW";
    }
}
