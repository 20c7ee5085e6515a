package pr.adcda.bilbaora.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import com.apps.tsengine.R;

/**
 * Provides utility methods applying themes and fetching colors
 */
public final class ThemeUtils {

    /**
     * Returns the (non-AlertDialog) theme resource id selected by user.
     * @param c the context
     * @return the theme resource id
     */
    public static int getThemeResId(Context c) {
        // Indexes 0 to 5 are the light themes and 6 to 11 their dark variants in the same order.
        // Any other value falls back to the first theme. This mapping must stay in step with
        // getAlertDialogStyleResId.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(c).getInt("theme_preference2", 0);

        switch(themeIndex) {
            case 0:
                return R.style.AppTheme1;
            case 1:
                return R.style.AppTheme2;
            case 2:
                return R.style.AppTheme3;
            case 3:
                return R.style.AppTheme4;
            case 4:
                return R.style.AppTheme5;
            case 5:
                return R.style.AppTheme6;
            case 6:
                return R.style.AppTheme1Dark;
            case 7:
                return R.style.AppTheme2Dark;
            case 8:
                return R.style.AppTheme3Dark;
            case 9:
                return R.style.AppTheme4Dark;
            case 10:
                return R.style.AppTheme5Dark;
            case 11:
                return R.style.AppTheme6Dark;
            default:
                return R.style.AppTheme1;
        }
    }

    /**
     * Stores the theme options selected by user.
     * @param themeIndex The theme number selected by user
     * @param colorPrimary the theme color selected by user
     * @param colorPrimaryDark the dark theme color selected by user
     * @param c the context
     */
    public static void saveThemePrefs(int themeIndex, int colorPrimary, int colorPrimaryDark, Context c) {
        // The index and the colors are stored separately, and nothing here checks that the colors
        // match the chosen theme.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("theme_preference2", themeIndex).apply();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("theme_color_preference2", colorPrimary).apply();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("theme_color_dark_preference2", colorPrimaryDark).apply();
    }


    /**
     * Applies the (non-AlertDialog) theme selected by user.
     * @param activity the activity the theme will be applied to
     */
    public static void applyTheme(Activity activity) {
        // setTheme only affects views inflated afterwards, so this must run before the activity
        // sets its content view.
        activity.setTheme(ThemeUtils.getThemeResId(activity));

        // apply status bar color
        applyStatusBarColor(activity);
    }

    /**
     * Returns the alert dialog theme resource id matching the theme selected by user
     */
    public static int getAlertDialogStyleResId(Context c) {
        // Uses the same index mapping as getThemeResId so that dialogs match the activity theme.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(c).getInt("theme_preference2", 0);

        switch(themeIndex) {
            case 0:
                return R.style.MyAlertDialogStyle1;
            case 1:
                return R.style.MyAlertDialogStyle2;
            case 2:
                return R.style.MyAlertDialogStyle3;
            case 3:
                return R.style.MyAlertDialogStyle4;
            case 4:
                return R.style.MyAlertDialogStyle5;
            case 5:
                return R.style.MyAlertDialogStyle6;
            case 6:
                return R.style.MyAlertDialogStyle1Dark;
            case 7:
                return R.style.MyAlertDialogStyle2Dark;
            case 8:
                return R.style.MyAlertDialogStyle3Dark;
            case 9:
                return R.style.MyAlertDialogStyle4Dark;
            case 10:
                return R.style.MyAlertDialogStyle5Dark;
            case 11:
                return R.style.MyAlertDialogStyle6Dark;
            default:
                return R.style.MyAlertDialogStyle1;
        }
    }

    /**
     * Sets the status bar color to the dark theme color selected by user
     */
    public static void applyStatusBarColor(Activity activity) {
        // for devices running Lollipop and above, set the status bar color to the dark primary
        // color
        try {
            // setStatusBarColor exists only from Lollipop on, and it needs
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect. Older devices keep their default
            // bar color.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();

                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // Falls back to the first entry of theme_colors_dark when no color was ever saved.
                int darkColor = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getInt("theme_color_dark_preference2",
                                activity.getResources().getIntArray(R.array.theme_colors_dark)[0]);

                // finally change the color
                window.setStatusBarColor(darkColor);
            }
        } catch(Exception e) {
            // Failures are only logged. The theme set before this call stays applied.
            e.printStackTrace();
        }
    }

    /**
     * Returns the theme color selected by user.
     */
    public static int getThemeColor(Activity activity) {
        // Falls back to the first entry of theme_colors when no color was ever saved.
        int themeColor = PreferenceManager.getDefaultSharedPreferences(activity).
                getInt("theme_color_preference2", activity.
                        getResources().getIntArray(R.array.theme_colors)[0]);
        return themeColor;
    }

}
