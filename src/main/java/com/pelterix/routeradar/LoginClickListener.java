/*
 * Click listener that holds a MainActivity, a CredentialStore, an EditText, a CheckBox and a
 * Button, all fixed when it is constructed.
 */
package com.pelterix.routeradar;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CredentialStore store;
    public final EditText password;
    public final CheckBox remember;
    public final Button login;

    public LoginClickListener(MainActivity activity, CredentialStore store, EditText password, CheckBox remember, Button login) {
        this.activity = activity;
        this.store = store;
        this.password = password;
        this.remember = remember;
        this.login = login;
    }

    @Override
    public final void onClick(View view) {
        // Each click hands the four captured objects and the clicked view to the activity's
        // matching method, which does all of the work.
        this.activity.onLoginClick(this.store, this.password, this.remember, this.login, view);
    }
}
