/*
 * Shows FAQ entries as question and answer rows, taking each entry's title as the question and its
 * description as the answer. Recycled rows are reused through a holder stored in the view tag, and
 * getView requests no images from the base class's cache.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.model.ContentItem;

import java.util.List;

public class FaqAdapter extends BitmapCacheAdapter {

    public FaqAdapter(Context context, int textViewResourceId, List<ContentItem> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching gives the row layout parameters from
            // the list, while the list itself adds the view.
            view = layoutInflater.inflate(R.layout.faq_list_item, parent, false);

            FaqViewHolder viewHolder = new FaqViewHolder();
            viewHolder.questionText = (TextView) view.findViewById(R.id.faq_question);
            viewHolder.answerText = (TextView) view.findViewById(R.id.faq_answer);

            view.setTag(viewHolder);
        }

        ContentItem faq = items.get(position);
        FaqViewHolder viewHolder = (FaqViewHolder) view.getTag();

        viewHolder.questionText.setText(faq.getTitle());
        viewHolder.answerText.setText(faq.getDescription());

        return view;
    }

    private static class FaqViewHolder {
        TextView questionText;

        TextView answerText;
    }
}
