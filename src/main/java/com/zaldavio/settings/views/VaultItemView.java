/*
 * List row for one vault that shows its password as the title and its item count, with an error
 * icon whose tap shows a toast. Every constructor inflates vaults_list_item into this layout and
 * then applies the stored title and count, so the view references are ready before any setter
 * runs. Each setTitle call checks the title again: an empty title shows one error, and under the
 * PIN login type a non-numeric title shows another.
 */
package com.zaldavio.settings.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.VaultyPreferences;

public class VaultItemView extends RelativeLayout {
    /**
     * Rows built through the XML constructors keep this empty title and so start with the
     * empty-password error showing.
     */
    private String title = "";
    private int itemsInVault;
    private TextView passwordTextView;
    private TextView itemsTextView;
    private ImageView errorIcon;

    public VaultItemView(Context context) {
        super(context);
        setup();
    }

    public VaultItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public VaultItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public VaultItemView(Context context, String title, int itemsInVault) {
        super(context);
        this.title = title;
        this.itemsInVault = itemsInVault;
        setup();
    }

    /**
     * Each call replaces the click listener, so the toast shows the latest message. The icon is
     * hidden again only by showErrorIfAny.
     */
    public void setError(final int messageId) {
        errorIcon.setVisibility(VISIBLE);
        errorIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Toast.makeText(getContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setItemsInVault(int itemsInVault) {
        itemsTextView.setText(String.valueOf(itemsInVault));
    }

    public void setTitle(String title) {
        this.title = title;
        passwordTextView.setText(title);
        showErrorIfAny(title);
    }

    public void showErrorIfAny(String title) {
        if (title.equals("")) {
            setError(R.string.vaults_toast_cannot_empty_pass);
        } else {
            // A PIN password type requires a numeric vault password
            if (Settings.getPasswordType(getContext()) == VaultyPreferences.LoginTypes.PIN) {
                try {
                    // "1234" and "-5" pass, while "12a4" and "99999999999", which is too large for
                    // an int, are both rejected as not PIN-type.
                    Integer.parseInt(title);
                } catch (NumberFormatException e) {
                    setError(R.string.vaults_toast_must_be_pin_type);
                    // Returning here keeps the icon visible instead of falling through to hide it.
                    return;
                }
            }
            errorIcon.setVisibility(GONE);
        }
    }

    private void setup() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.vaults_list_item, this);
        passwordTextView = (TextView) findViewById(R.id.title);
        itemsTextView = (TextView) findViewById(R.id.item_count);
        errorIcon = (ImageView) findViewById(R.id.error);

        // Runs after the lookups above because setTitle and setItemsInVault write into those
        // views.
        setTitle(title);
        setItemsInVault(itemsInVault);
    }
}
