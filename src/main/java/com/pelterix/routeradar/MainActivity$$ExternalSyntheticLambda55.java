/*
 * Click listener that carries a MainActivity, eight maps, a LegacyHttp.Form, a boolean, a string
 * and a LinearLayout, all fixed at construction. On each click it forwards everything except the
 * activity, in constructor order, together with the clicked view, to one of the activity's
 * methods.
 */
package com.pelterix.routeradar;

import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda55 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Map f$1;
    public final /* synthetic */ Map f$2;
    public final /* synthetic */ Map f$3;
    public final /* synthetic */ Map f$4;
    public final /* synthetic */ Map f$5;
    public final /* synthetic */ Map f$6;
    public final /* synthetic */ Map f$7;
    public final /* synthetic */ Map f$8;
    public final /* synthetic */ LegacyHttp.Form f$9;
    public final /* synthetic */ boolean f$10;
    public final /* synthetic */ String f$11;
    public final /* synthetic */ LinearLayout f$12;

    /**
     * Argument order matters here: the eight Map parameters share one type, so swapping two still
     * compiles but delivers them to the wrong positions in the activity's method.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda55(MainActivity mainActivity, Map map, Map map2, Map map3, Map map4, Map map5, Map map6, Map map7, Map map8, LegacyHttp.Form form, boolean z, String str, LinearLayout linearLayout) {
        this.f$0 = mainActivity;
        this.f$1 = map;
        this.f$2 = map2;
        this.f$3 = map3;
        this.f$4 = map4;
        this.f$5 = map5;
        this.f$6 = map6;
        this.f$7 = map7;
        this.f$8 = map8;
        this.f$9 = form;
        this.f$10 = z;
        this.f$11 = str;
        this.f$12 = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$renderForm$93$com_pelterix_routeradar_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
