/*
 * Click listener that holds a MainActivity, a CredentialStore, an EditText, a CheckBox and a
 * Button, all fixed when it is constructed.
 */
package com.pelterix.routeradar;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda128 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ CredentialStore f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ CheckBox f$3;
    public final /* synthetic */ Button f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda128(MainActivity mainActivity, CredentialStore credentialStore, EditText editText, CheckBox checkBox, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = credentialStore;
        this.f$2 = editText;
        this.f$3 = checkBox;
        this.f$4 = button;
    }

    @Override
    public final void onClick(View view) {
        // Each click hands the four captured objects and the clicked view to the activity's
        // matching method, which does all of the work.
        this.f$0._lambda$pageSession$68$com_pelterix_routeradar_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
