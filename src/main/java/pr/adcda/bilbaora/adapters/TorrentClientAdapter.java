/*
 * Draws each resolved client's icon and label from the package manager into a reused or newly
 * inflated row. It checks the row whose position equals selectedPosition, so after that field
 * changes the list must be redrawn for the mark to move.
 */
package pr.adcda.bilbaora.adapters;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.apps.tsengine.R;

import java.util.ArrayList;

/**
 * Rows of installed torrent clients with their icon and label; the row at selectedPosition is marked.
 */
public final class TorrentClientAdapter extends ArrayAdapter<ResolveInfo> {
    /**
     * The marked row, -1 for none.
     */
    public int selectedPosition = -1;
    private final int layoutRes;

    public TorrentClientAdapter(Activity activity, int layoutRes, ArrayList<ResolveInfo> clients) {
        super(activity, layoutRes, clients);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context is cast to Activity for its layout inflater, so the adapter must be
            // built with an Activity, as the constructor requires.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(layoutRes, parent, false);
        }
        PackageManager packageManager = getContext().getPackageManager();
        ResolveInfo client = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(client.loadIcon(packageManager));
        CheckedTextView label = convertView.findViewById(R.id.text1);
        label.setText(client.loadLabel(packageManager));
        // Set on every bind, because a reused row may still carry the mark from another position.
        label.setChecked(position == selectedPosition);
        return convertView;
    }
}
