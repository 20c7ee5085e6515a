/*
 * Starts other apps from the app's screens. It can build a chooser limited to allowed torrent
 * clients, check whether a package is installed, and open Play Store pages, plain URLs or a Custom
 * Tab tinted with the theme color. AppPreferences.getTorrentClients returns the fallback package
 * list kept here when no valid list is stored. createTorrentChooser filters the activities that
 * can handle a template intent against whatever list that method returns. When no handler exists,
 * searchPlayStore shows a toast, openInPlayStore switches to a web URL, and createTorrentChooser
 * returns null, while openUrl lets the error reach its caller.
 */
package pr.adcda.bilbaora.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.util.ArrayList;
import java.util.List;

public final class AppLauncher {

    /**
     * Fallback allow-list of package names. AppPreferences.getTorrentClients returns it when the
     * stored list is absent or not valid JSON.
     */
    public static String[] torrentClientPackages = new String[]{
            "com.utorrent.client",
            "hu.tagsoft.ttorrent.lite",
            "com.bittorrent.client",
            "com.delphicoder.flud",
            "com.mobilityflow.torrent",
            "com.oidapps.bittorrents",
            "com.akingi.torrent",
            "com.bittorrent.client.pro",
            "megabyte.dm",
            "com.bittorrent.android.btremote",
            "com.DroiDownloader",
            "com.brute.torrentolite",
            "com.mobilityflow.torrent",
            "com.Bittorrents_Downloader_2TS",
            "com.vuze.torrent.downloader",
            "com.Fast_Torrent_Downloader_2TS",
            "com.utorrent.web",
            "com.neogb.rtac",
            "com.delphicoder.flud.paid",
            "com.davidhodges.torrentremote",
            "com.lgallardo.qbittorrentclient",
            "com.utorrent.client.pro",
            "com.pixeltech.ptorrent",
            "bitking.torrent.downloader",
            "com.teeonsoft.ztorrent",
            "nova.torrent.downloader",
            "com.epic.app.iTorrent",
            "com.mobilityflow.torrent.prof",
            "com.boxopus.app",
            "com.nopus.smarttorrent",
            "com.frostwire.android",
            "megabyte.tdm",
            "com.teeonsoft.ztorrentpro",
            "hu.tagsoft.ttorrent.pro",
            "com.gabordemko.torrnado",
            "hu.tagsoft.ttorrent.noads",
            "com.AndroidA.DroiDownloader",
            "org.itsasoftware.torrent.streaming",
            "hu.bute.daai.amorg.drtorrent",
            "vdd.tordw",
            "com.mobilityflow.tvp",
            "com.napolovd.piratecat"
    };

    public static Intent createTorrentChooser(final Context context, final Intent template) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare the DEFAULT category, the ones an
        // implicit startActivity could reach.
        final int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> list;
        list = pm.queryIntentActivities(template, flags);
        if (list.size() > 0) {
            List<Intent> targetedShareIntents = new ArrayList<>();
            for (final ResolveInfo resolveInfo : list) {
                Intent intent;
                // Each match gets its own copy of the template, pinned to one package, so choosing
                // it in the chooser goes straight to that app.
                intent = (Intent) template.clone();
                intent.setPackage(resolveInfo.activityInfo.packageName);
                // The allowed list is read from preferences again for every resolved activity. A
                // handler is added once for each equal entry in that list.
                for (final String torrentClientPackage : AppPreferences.getTorrentClients(context)) {
                    if (resolveInfo.activityInfo.packageName.equals(torrentClientPackage)) {
                        targetedShareIntents.add(intent);
                    }
                }
            }
            if (targetedShareIntents.size() > 0) {
                Intent chooserIntent;
                // The first allowed intent becomes the chooser's main target and the others go
                // into EXTRA_INITIAL_INTENTS. Removing it from the list first keeps it from being
                // offered twice. With three allowed clients, one is the target and two are extras.
                Intent firstIntent = targetedShareIntents.remove(0);
                chooserIntent = Intent.createChooser(firstIntent, context.getString(R.string.select_torrent_client));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }
        // Null means either no activity handled the template or none of the handlers was on the
        // allowed list, so callers must check for it.
        return null;
    }

    public static boolean isPackageInstalled(final String packageName, final PackageManager packageManager) {
        try {
            // Installation is judged only by whether the lookup succeeds; NameNotFoundException
            // means the package is not installed.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void searchPlayStore(final String query, final Context context) {
        // The query is URL-encoded, so characters such as & or # stay part of the search terms.
        Uri uri = Uri.parse("market://search?q=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(context, R.string.alert_playstore_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The URL is trimmed before parsing, so stray leading or trailing spaces do not end up in the
     * Uri. No handler check is made, so an ActivityNotFoundException reaches the caller.
     */
    public static void openUrl(final String url, Activity context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.trim()));
        context.startActivity(intent);
    }

    public static void openInPlayStore(final Context context, final String packageName) {
        try {
            // The market: scheme is tried first. If nothing handles it, the same package page
            // opens over https in whatever app handles web links.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openCustomTab(final String url, final Activity activity) {
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTab = builder.build();
        // The theme color is read here and used as the toolbar color below.
        final int color = ThemeUtils.getThemeColor(activity);
        // The extra is added after build, to the built intent that the launch uses.
        customTab.intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", color);
        customTab.launchUrl(activity, Uri.parse(url));
    }
}
