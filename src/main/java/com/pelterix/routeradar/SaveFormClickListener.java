/*
 * Click listener that carries a MainActivity, eight maps, a LegacyHttp.Form, a boolean, a string
 * and a LinearLayout, all fixed at construction. On each click it forwards everything except the
 * activity, in constructor order, together with the clicked view, to one of the activity's
 * methods.
 */
package com.pelterix.routeradar;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

public final class SaveFormClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Map<String, EditText> texts;
    public final Map<String, Spinner> spinners;
    public final Map<String, List<String>> selectValues;
    public final Map<String, CheckBox> checks;
    public final Map<String, String> checkValues;
    public final Map<String, RadioGroup> radios;
    public final Map<String, List<String>> radioValues;
    public final Map<String, String> hidden;
    public final LegacyHttp.Form form;
    public final boolean post;
    public final String pageUrl;
    public final LinearLayout result;

    /**
     * Argument order matters here: some of the Map parameters share one type, so swapping two of
     * them still compiles but delivers them to the wrong positions in the activity's method.
     */
    public SaveFormClickListener(MainActivity activity, Map<String, EditText> texts, Map<String, Spinner> spinners,
                                 Map<String, List<String>> selectValues, Map<String, CheckBox> checks,
                                 Map<String, String> checkValues, Map<String, RadioGroup> radios,
                                 Map<String, List<String>> radioValues, Map<String, String> hidden,
                                 LegacyHttp.Form form, boolean post, String pageUrl, LinearLayout result) {
        this.activity = activity;
        this.texts = texts;
        this.spinners = spinners;
        this.selectValues = selectValues;
        this.checks = checks;
        this.checkValues = checkValues;
        this.radios = radios;
        this.radioValues = radioValues;
        this.hidden = hidden;
        this.form = form;
        this.post = post;
        this.pageUrl = pageUrl;
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onSaveFormClick(this.texts, this.spinners, this.selectValues, this.checks, this.checkValues, this.radios, this.radioValues, this.hidden, this.form, this.post, this.pageUrl, this.result, view);
    }
}
