/*
 * A keypad laid out from number_pad that edits a target EditText. setup wires every view one level
 * inside each row to a shared listener, which appends the button's label, removes the last
 * character, or clears the text. setEditText must be called before any key is pressed, since the
 * listener uses the field directly.
 */
package com.zaldavio.vault.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zaldavio.lightspeed.R;

public class NumberPadView extends LinearLayout{

    EditText editText;

    OnClickListener numberClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();
            if(id==R.id.num_pad_delete)
                delete();
            else if(id==R.id.num_pad_clear)
                clear();
            else{
                // Every key other than delete and clear must be a Button, since its label is what
                // gets appended.
                Button b = (Button)v;
                editText.append(b.getText().toString());
            }
        }
    };

    public NumberPadView(Context context) {
        super(context);
        setup(context);
    }

    public NumberPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NumberPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    private void clear() {
        this.editText.setText("");
    }

    private void delete() {
        // Empty text is left alone; otherwise only the last character goes, so "123" becomes "12".
        if(editText.getText().length()>0)
            editText.getText().delete(editText.getText().length()-1, editText.getText().length());
    }

    private void setOnClickListener(){
        int numberOfKids = this.getChildCount();
        for(int i = 0; i < numberOfKids; i++) {
            // Each top-level child is cast to a ViewGroup, so the layout must hold only row
            // containers; views nested deeper than a row's direct children get no listener.
            ViewGroup kid = (ViewGroup) getChildAt(i);
            int numberOfGrandkids = kid.getChildCount();
            for(int j=0; j< numberOfGrandkids; j++){
                View grandkid = kid.getChildAt(j);
                grandkid.setOnClickListener(numberClickListener);
            }
        }
    }
    private void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.number_pad, this);
        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);

        this.setOnClickListener();
    }
}
