/*
 * A linear layout that inflates view_loss_stat into itself and shows two text lines, a large one
 * and a small one, always set together through setText.
 */
package com.zaldavio.store.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;

public class ScareStatsView extends LinearLayout {

    private TextView largeTextView;
    private TextView smallTextView;

    public ScareStatsView(Context context) {
        super(context);
        // Every constructor inflates before grabViews, because the two TextViews are looked up by
        // ID among the inflated children and would be null otherwise.
        inflate(context, R.layout.view_loss_stat, this);
        grabViews();
    }

    public ScareStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_loss_stat, this);
        grabViews();
    }

    public ScareStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_loss_stat, this);
        grabViews();
    }

    public ScareStatsView(Context context, String large, String small) {
        super(context);
        inflate(context, R.layout.view_loss_stat, this);
        grabViews();
        // Text can only be set here after grabViews has filled both fields.
        setText(large, small);
    }

    public void setText(String large, String small) {
        largeTextView.setText(large);
        smallTextView.setText(small);
    }

    /**
     * Takes string resource IDs, resolved by TextView.setText(int), instead of literal text.
     */
    public void setText(int large, int small) {
        largeTextView.setText(large);
        smallTextView.setText(small);
    }

    private void grabViews() {
        largeTextView = (TextView) findViewById(R.id.big);
        smallTextView = (TextView) findViewById(R.id.small);
    }
}
