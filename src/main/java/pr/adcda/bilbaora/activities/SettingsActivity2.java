/*
 * Shows the app's settings screen: the activity applies the saved theme, hosts one preference
 * fragment and reconnects a restored provider dialog to it. The fragment loads the preference XML,
 * fills summaries from stored search settings and wires click and change listeners that open
 * dialogs, write preferences and launch other screens. The concurrent-search flag and the provider
 * preference's active state are kept in step, because single-provider selection only applies while
 * concurrent search is off. Results from the provider dialog come back through the fragment's
 * onActivityResult under a shared request code, which refreshes the provider summary.
 */
package pr.adcda.bilbaora.activities;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.util.ArrayList;
import java.util.List;

import pr.adcda.bilbaora.adapters.TorrentClientAdapter;
import pr.adcda.bilbaora.customs.DisabledAppearancePreference;
import pr.adcda.bilbaora.db.DatabaseHelper;
import pr.adcda.bilbaora.dialogs.ProviderDialogFragment;
import pr.adcda.bilbaora.settings.AppLauncher;
import pr.adcda.bilbaora.settings.AppPreferences;
import pr.adcda.bilbaora.settings.SearchPreferences;
import pr.adcda.bilbaora.settings.ThemeUtils;

public class SettingsActivity2 extends ThemedPreferenceActivity {

   /**
    * Preference fragment holding the actual settings UI. Its fields carry state between the
    * listeners created in onCreate and the dialogs they open.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public static class SettingsFragment extends PreferenceFragment {

      /**
       * The provider preference.
       */
      private DisabledAppearancePreference providerPreference;
      /**
       * The list of installed torrent clients
       */
      ArrayList<ResolveInfo> torrentClients;
      /**
       * Currently selected client in the list
       */
      int selectedClientIndex = -1;
      /**
       * Dialog chooose theme selected theme number
       */
      int selectedThemeIndex;

      /**
       * Updates the torrent providers summary
       */
      private void updateProviderSummary() {
         // Builds a comma-separated list of the names of the selected providers. For ids {1, 4}
         // named "A" and "B", the loop yields "A, B, " and the substring call trims the trailing
         // ", " to give "A, B".
         String summary = "";
         // With no selected providers the summary is still empty, so substring(0, -2) throws. The
         // catch then logs it and the summary stays empty, and a failed provider lookup ends up
         // the same way.
         try {
            // The selected ids are read from preferences again on each pass, both for the bound
            // and for the element.
            for (int i = 0; i < SearchPreferences.getSelectedProviderIds(getActivity()).length; i++) {
               summary += DatabaseHelper.getInstance(getActivity()).getProviderById(
                     SearchPreferences.getSelectedProviderIds(getActivity())[i]).name + ", ";
            }
            summary = summary.substring(0, summary.length() - 2);
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Runs even after an exception, so the preference always gets a summary, possibly an
         // empty one.
         providerPreference.setSummary(summary);
      }

      /**
       * Loads the supported torrent clients installed on the
       * user's device and updates the default client summary
       *
       */
      final void loadTorrentClients() {
         // Rebuilt from scratch on every call, so repeated calls after the default changes do not
         // pile up entries.
         torrentClients = new ArrayList<>();
         // A magnet VIEW intent is used only as a probe: any activity able to open such a link is
         // treated as a candidate torrent client.
         Intent intent = new Intent(Intent.ACTION_VIEW);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.setData(Uri.parse(
               "magnet:?xt=urn:btih:cd45dbf7e17267362dab3adc76320038abc710b9"));
         List<ResolveInfo> resolveList = getActivity().getPackageManager().queryIntentActivities(
               intent, PackageManager.MATCH_DEFAULT_ONLY);
         // Keeps only resolved activities whose package name appears in the configured list of
         // supported clients, so the dialog never offers an unsupported app.
         if (resolveList.size() > 0) {
            for (ResolveInfo info : resolveList) {
               Intent specific = (Intent) intent.clone();
               specific.setPackage(info.activityInfo.packageName);
               // Only add it if it is one of the supported clients
               String[] clients = AppPreferences.getTorrentClients(getActivity());
               for (int i = 0; i < clients.length; i++) {
                  if (info.activityInfo.packageName.equals(clients[i])) {
                     torrentClients.add(info);
                  }
               }
            }
         }
         // Resets the summary to "none" first, so it stays that way when no installed client
         // matches the saved default.
         findPreference("default_torrent_client_key").setSummary(R.string.none);
         // When the saved default package is found, its position becomes selectedClientIndex and
         // its label becomes the summary. If it is not found, selectedClientIndex keeps its
         // previous value.
         for (int i = 0; i < torrentClients.size(); i++) {
            if (SearchPreferences.getDefaultTorrentClient(getActivity()) != null &&
                  SearchPreferences.getDefaultTorrentClient(getActivity()).equals(
                        torrentClients.get(i).activityInfo.packageName)) {
               selectedClientIndex = i;
               findPreference("default_torrent_client_key").setSummary(
                     torrentClients.get(i).loadLabel(getActivity().getPackageManager()));
            }
         }
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Only the provider dialog's result matters here, because selecting providers changes the
         // summary text.
         if (requestCode == PROVIDER_DIALOG_REQUEST_CODE) {
            updateProviderSummary();
         }
      }

      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // The preferences must be inflated before any findPreference call below, or those lookups
         // would find nothing.
         addPreferencesFromResource(R.xml.pref_general);

         /*
         If no default client has been set already, the "Default
          * client" text will show up. Otherwise, the name of the
          * client will appear in its place.
          */
         loadTorrentClients();

         // Kept in a field because the concurrent-search listener, the provider click handler and
         // updateProviderSummary all change it.
         providerPreference = (DisabledAppearancePreference) findPreference(
               "torrent_search_provider2");

         /*
         Theme choosing
          */

         findPreference("pref_choose_theme").setOnPreferenceClickListener(
               new OnPreferenceClickListener() {
                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                     android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                           ThemeUtils.getAlertDialogStyleResId(getActivity()));
                     LayoutInflater inflater = getActivity().getLayoutInflater();
                     final View dialogView = inflater.inflate(R.layout.dialog_choose_theme, null);
                     // Six colour swatches, one per base theme. The themes array holds the six
                     // light styles followed by their six dark twins in the same order, so index i
                     // + 6 is the dark form of index i.
                     final int[] drawables = {
                           R.drawable.oval_theme1, R.drawable.oval_theme2, R.drawable.oval_theme3,
                           R.drawable.oval_theme4, R.drawable.oval_theme5, R.drawable.oval_theme6};
                     int[] themes = {
                           R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3, R.style.AppTheme4,
                           R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme1Dark,
                           R.style.AppTheme2Dark, R.style.AppTheme3Dark, R.style.AppTheme4Dark,
                           R.style.AppTheme5Dark, R.style.AppTheme6Dark};
                     int currentTheme = ThemeUtils.getThemeResId(getActivity());
                     LinearLayout rootLayout = dialogView.findViewById(
                           R.id.dialogThemeMainLayout);
                     final SwitchCompat switchTheme = dialogView.findViewById(
                           R.id.switchTheme);
                     // Creates one round, padded, centred swatch per colour and adds it to the
                     // dialog's horizontal layout.
                     rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                     final ImageView[] ovalThemes = new ImageView[drawables.length];
                     for (int i = 0; i < drawables.length; i++) {
                        ovalThemes[i] = new ImageView(getActivity());

                        int spacing = (int) getResources().getDimension(
                              R.dimen.theme_circe_setting_margin);
                        ovalThemes[i].setPadding(spacing, spacing, spacing, spacing);
                        int ovalSize = (int) getResources().getDimension(
                              R.dimen.theme_circe_setting_size);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ovalSize,
                              ovalSize);
                        params.gravity = Gravity.CENTER;
                        params.setMargins(spacing, spacing, spacing, spacing);
                        ovalThemes[i].setLayoutParams(params);

                        ovalThemes[i].setBackgroundResource(drawables[i]);
                        final int themeIndex = i;
                        // Tapping a swatch puts a check mark on it, clears every other swatch and
                        // records its position in selectedThemeIndex, which the OK handler reads.
                        ovalThemes[i].setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                              for (int j = 0; j < ovalThemes.length; j++) {
                                 if (j == themeIndex) {
                                    ovalThemes[j].setImageResource(
                                          R.drawable.ic_action_navigation_check);
                                    selectedThemeIndex = j;
                                 } else {
                                    ovalThemes[j].setImageResource(0);
                                 }
                              }
                           }
                        });
                        rootLayout.addView(ovalThemes[i]);
                     }

                     /*
                     Set theme selection
                     */
                     selectedThemeIndex = 0;
                     for (int i = 0; i < themes.length; i++) {
                        if (themes[i] == currentTheme) {
                           selectedThemeIndex = i;
                        }
                     }

                     // Turns an index into the twelve themes into a swatch index plus a dark flag.
                     // For example AppTheme3Dark sits at index 8, which becomes swatch 2 with the
                     // switch checked.
                     if (selectedThemeIndex >= drawables.length) {
                        selectedThemeIndex = selectedThemeIndex - drawables.length;
                        switchTheme.setChecked(true);
                     } else {
                        switchTheme.setChecked(false);
                     }

                     ovalThemes[selectedThemeIndex].setImageResource(
                           R.drawable.ic_action_navigation_check);

                     builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                           // Saves the full theme index (swatch index plus 6 when the dark switch
                           // is on) together with that swatch's light and dark colours. Swatch 2
                           // with dark on saves theme 8 and the colours at position 2 of both
                           // arrays.
                           ThemeUtils.saveThemePrefs((switchTheme.isChecked() ? drawables.length +
                                 selectedThemeIndex : selectedThemeIndex), getResources().getIntArray(
                                 R.array.theme_colors)[selectedThemeIndex], getResources().getIntArray(
                                 R.array.theme_colors_dark)[selectedThemeIndex], getActivity());
                           // Restarts from the splash screen with the task cleared, so every
                           // screen is rebuilt under the newly saved theme.
                           Intent intent = new Intent(getActivity(), SplashActivity.class);
                           intent.setFlags(
                                 Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                       | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           startActivity(intent);
                           getActivity().finish();
                        }
                     });

                     builder.setNegativeButton(R.string.cancel, null);
                     builder.setCancelable(true);
                     builder.setView(dialogView);
                     builder.create();
                     builder.show();

                     return false;
                  }
               });

         /*
         Setting the on preference click method
          */
         findPreference("default_torrent_client_key").setOnPreferenceClickListener(
               new OnPreferenceClickListener() {
                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                     // With no supported client installed there is nothing to choose, so a toast
                     // replaces the dialog.
                     if (torrentClients.size() == 0) {
                        Toast.makeText(getActivity(), R.string.no_torrent_clients_on_this_device,
                              Toast.LENGTH_SHORT).show();
                        return false;
                     }
                     // Recomputes which list entry matches the stored default before the dialog
                     // opens, so the adapter can mark it.
                     for (int i = 0; i < torrentClients.size(); i++) {
                        if (SearchPreferences.getDefaultTorrentClient(getActivity()) != null &&
                              SearchPreferences.getDefaultTorrentClient(getActivity()).equals(
                                    torrentClients.get(i).activityInfo.packageName)) {
                           selectedClientIndex = i;
                        }
                     }
                     android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                           getActivity(), ThemeUtils.getAlertDialogStyleResId(getActivity()));
                     ListView listView = new ListView(getActivity());
                     listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                     final TorrentClientAdapter adapter = new TorrentClientAdapter(getActivity(),
                           R.layout.torrent_clients_list_item, torrentClients);
                     listView.setAdapter(adapter);
                     listView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                     builder.setTitle(R.string.choose_default_torrent_client);

                     // This button clears the stored default and reloads, so the summary goes back
                     // to "none" and the index to -1.
                     builder.setNegativeButton(R.string.no_default_client_ask_me_every_time,
                           new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 SearchPreferences.saveDefaultTorrentClient(null, getActivity());
                                 loadTorrentClients();
                                 selectedClientIndex = -1;
                              }
                           });

                     builder.setCancelable(true);
                     builder.setView(listView);
                     final android.support.v7.app.AlertDialog alertDialog = builder.create();
                     alertDialog.show();
                     // A tap saves that client's package as the default, reloads the list so the
                     // summary shows its label, and closes the dialog.
                     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                              long id) {
                           adapter.selectedPosition = position;
                           adapter.notifyDataSetChanged();
                           SearchPreferences.saveDefaultTorrentClient(
                                 torrentClients.get(position).activityInfo.packageName,
                                 getActivity());
                           loadTorrentClients();
                           alertDialog.dismiss();
                        }
                     });

                     // Passes the current default's position, or -1 for none, to the adapter for
                     // the list it shows.
                     adapter.selectedPosition = selectedClientIndex;
                     return false;
                  }
               });

         // Returning false stops the framework from storing the value itself. This listener writes
         // the flag, updates the checkbox and toggles the provider preference itself, either at
         // once or after a confirmation.
         findPreference("concurrent_search").setOnPreferenceChangeListener(
               new OnPreferenceChangeListener() {
                  @Override
                  public boolean onPreferenceChange(Preference preference, final Object newValue) {

                     // The stored value is still the old one here. When it is off, the user is
                     // turning concurrent search on, and that step needs confirmation. Cancel
                     // leaves everything unchanged.
                     if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                           "concurrent_search", false)) {
                        new android.support.v7.app.AlertDialog.Builder(getActivity(),
                              ThemeUtils.getAlertDialogStyleResId(getActivity())).setTitle(getString(
                              R.string.concurrent_setting_title)).setMessage(
                              getString(R.string.concurrent_search_alert_message)).setPositiveButton(
                              android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                                    "concurrent_search", (Boolean) newValue).commit();
                              ((CheckBoxPreference) findPreference("concurrent_search")).setChecked(
                                    (Boolean) newValue);
                              // Concurrent search and single-provider choice exclude each other,
                              // so the provider preference is active only while the flag is false.
                              providerPreference.setActive(!(Boolean) newValue);
                           }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                     } else {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                              "concurrent_search", (Boolean) newValue).commit();
                        ((CheckBoxPreference) findPreference("concurrent_search")).setChecked(
                              (Boolean) newValue);
                        providerPreference.setActive(!(Boolean) newValue);
                     }

                     return false;
                  }
               });

         /*
         Preference rate us
          */
         findPreference("rate_us").setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
               // Tries the store app's market URI first. If no activity handles it, the same
               // details page opens as a web URL.
               final String app_package = getString(R.string.market_packagename);
               try {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id=" + app_package)));
               } catch (ActivityNotFoundException anfe) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + app_package)));
               }
               return false;
            }
         });

         /*
         Preference contact us
         */
         PreferenceCategory category = (PreferenceCategory) findPreference("other_prefs");
         // The contact entry is removed from its category when no support email is configured.
         // Otherwise it opens an email chooser addressed to that email.
         if (AppPreferences.getEmailSupport(getActivity()).length() == 0) {
            category.removePreference(findPreference("contact_us"));
         } else {
            findPreference("contact_us").setOnPreferenceClickListener(
                  new OnPreferenceClickListener() {
                     @Override
                     public boolean onPreferenceClick(Preference preference) {
                        Intent sendto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                              AppPreferences.getEmailSupport(getActivity()), null));
                        startActivity(Intent.createChooser(sendto, "Email"));
                        return false;
                     }
                  });
         }

         /*
         Preference more...
          */
         if (AppPreferences.getWebsite(getActivity()).length() == 0) {
            category.removePreference(findPreference("more"));
         } else {
            findPreference("more").setOnPreferenceClickListener(new OnPreferenceClickListener() {
               @Override
               public boolean onPreferenceClick(Preference preference) {
                  AppLauncher.openUrl(AppPreferences.getWebsite(getActivity()), getActivity());
                  return false;
               }
            });
         }

         findPreference("search_history").setOnPreferenceClickListener(
               new OnPreferenceClickListener() {
                  @Override
                  public boolean onPreferenceClick(Preference preference) {
                     startActivity(new Intent(getActivity(), SearchHistoryActivity.class));
                     return false;
                  }
               });

         /*
         Checking concurrent search to see whether to disable the provider preference
          */
         providerPreference.setActive(!PreferenceManager.getDefaultSharedPreferences(
               getActivity()).getBoolean("concurrent_search", false));
         updateProviderSummary();
         // When active, opens the provider dialog aimed at this fragment so its result refreshes
         // the summary. When inactive, asks whether to turn concurrent search off; on yes it
         // clears the flag, unchecks the box, reactivates the preference and opens the dialog.
         providerPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
               if (providerPreference.getActive()) {
                  ProviderDialogFragment dialogFragment = ProviderDialogFragment.newInstance();
                  dialogFragment.setTargetFragment(SettingsFragment.this, PROVIDER_DIALOG_REQUEST_CODE);
                  dialogFragment.show(getFragmentManager(), PROVIDER_DIALOG_TAG);
               } else {
                  new android.support.v7.app.AlertDialog.Builder(getActivity(),
                        ThemeUtils.getAlertDialogStyleResId(getActivity())).setMessage(getString(R.string.re_enable_single_provider_search_alert_msg)).setNegativeButton(
                        getString(android.R.string.no), null).setPositiveButton(getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                                    "concurrent_search", false).commit();
                              ((CheckBoxPreference) findPreference("concurrent_search")).setChecked(
                                    false);
                              providerPreference.setActive(true);
                              ProviderDialogFragment dialogFragment = ProviderDialogFragment.newInstance();
                              dialogFragment.setTargetFragment(SettingsFragment.this, PROVIDER_DIALOG_REQUEST_CODE);
                              dialogFragment.show(getFragmentManager(), PROVIDER_DIALOG_TAG);
                           }
                        }).show();
               }
               return false;
            }
         });
      }
   }

   /**
    * Request code and tag of the provider dialog fragment
    */
   public static final int PROVIDER_DIALOG_REQUEST_CODE = 957;
   /**
    * Tag under which the provider dialog is shown, so onCreate can find it again after the
    * activity is recreated.
    */
   private static final String PROVIDER_DIALOG_TAG = "ch_pr_df";

   private SettingsFragment settingsFragment;

   @Override
   protected boolean isValidFragment(String fragmentName) {
      if (PreferenceFragment.class.getName().equals(fragmentName)) {
         return true;
      }
      if (SettingsFragment.class.getName().equals(fragmentName)) {
         return true;
      }
      return false;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Must run before super.onCreate so the saved theme is in force when the window and views
      // are created.
      ThemeUtils.applyTheme(this);
      super.onCreate(savedInstanceState);

      android.support.v7.app.ActionBar actionBar = getAppCompatDelegate().getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle("\u2728Release by Jamie'\u2728");
      }

      // A new fragment replaces whatever fills the content area, and the field keeps a reference
      // to it.
      settingsFragment = new SettingsFragment();
      getFragmentManager().beginTransaction().replace(android.R.id.content,
            settingsFragment).commit();

      /* Restoring the provider dialog fragment if any */
      ProviderDialogFragment providerDialogFragment = (ProviderDialogFragment) getFragmentManager().findFragmentByTag(
            PROVIDER_DIALOG_TAG);
      if (providerDialogFragment != null) {
         providerDialogFragment.setTargetFragment(settingsFragment,
               PROVIDER_DIALOG_REQUEST_CODE);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      // The toolbar's home arrow, enabled above, goes up to the parent screen. Other items are
      // left to the superclass.
      if (menuItem.getItemId() == android.R.id.home) {
         NavUtils.navigateUpFromSameTask(this);
         return true;
      }
      return super.onOptionsItemSelected(menuItem);
   }
}
