/*
 * Shows the open-source notice: it loads an HTML string resource into a TextView and makes the
 * links in that text open on tap.
 */
package com.draviria.apple1.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.apple1.phone.R;

public class OpenSourceFragment extends Fragment {

    public OpenSourceFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.open_source_fragment, container, false);
        TextView text = (TextView) layout.findViewById(R.id.open_source_text);
        // The string is parsed as HTML so its anchors turn into link spans; LinkMovementMethod is
        // what makes those spans react to taps.
        text.setText(Html.fromHtml(getString(R.string.open_source_text)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setLinksClickable(true);
        return layout;
    }
}
