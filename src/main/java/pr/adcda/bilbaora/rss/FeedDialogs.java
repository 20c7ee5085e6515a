/*
 * Shows a parsed feed's title and link so the user can confirm saving it; only the title can be
 * edited. newInstance stores the Feed in the arguments as a Parcelable, and onAttach keeps the
 * activity as the RssFeedListener. onCreateDialog fills the shared input layout from the feed. The
 * OK button hands both texts to onFeedSaved, while cancel closes without a call.
 */
package pr.adcda.bilbaora.rss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import pr.adcda.bilbaora.rss.data.Feed;

public final class FeedDialogs extends DialogFragment {
    private RssFeedListener listener;

    public static FeedDialogs newInstance(Feed item) {
        Bundle bundle = new Bundle();
        FeedDialogs dialog = new FeedDialogs();
        bundle.putParcelable("feed", item);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (RssFeedListener) activity;
        } catch (ClassCastException exception) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Feed feed = getArguments().getParcelable("feed");
        View view = getActivity().getLayoutInflater().inflate(com.apps.tsengine.R.layout.input_rss_layout, null);
        final TextInputEditText titleInput = view.findViewById(com.apps.tsengine.R.id.edtInputRssFeedTitle);
        final TextInputEditText urlInput = view.findViewById(com.apps.tsengine.R.id.edtInputRssFeedUrl);
        // The URL field is shown but cannot be edited
        urlInput.setClickable(false);
        urlInput.setFocusable(false);
        // Clearing focus whenever the field gains it is a second guard on top of
        // setFocusable(false), so nothing can be typed into the link.
        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.clearFocus();
                }
            }
        });
        titleInput.setText(feed.title);
        // feed.link is the channel link parsed from the XML, so this is what onFeedSaved receives
        // as the URL.
        urlInput.setText(feed.link);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        return builder.setTitle(getString(com.apps.tsengine.R.string.input_rss_dialog_title)).setPositiveButton(getString(com.apps.tsengine.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Both texts are read at click time. The URL field cannot be edited, so it carries
                // feed.link back unchanged.
                listener.onFeedSaved(titleInput.getText().toString(), urlInput.getText().toString());
            }
        }).setNeutralButton(getString(com.apps.tsengine.R.string.cancel), null).create();
    }

    public interface RssFeedListener {
        void onFeedSaved(String title, String url);
    }
}
