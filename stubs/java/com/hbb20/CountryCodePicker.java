// Stand-in for the country code picker view of com.hbb20:ccp (served here only for AndroidX, which clashes
// with support 28): shows the selected country and its calling code; a tap, while clickable, opens a list.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends TextView {
    public enum Language { ENGLISH, FRENCH }

    // name code, calling code, English name, French name
    private static final String[] COUNTRIES = ("BE,32,Belgium,Belgique;BJ,229,Benin,Bénin;CM,237,Cameroon,Cameroun;"
            + "CA,1,Canada,Canada;CD,243,DR Congo,RD Congo;CI,225,Côte d'Ivoire,Côte d'Ivoire;FR,33,France,France;"
            + "GA,241,Gabon,Gabon;GH,233,Ghana,Ghana;KE,254,Kenya,Kenya;ML,223,Mali,Mali;NG,234,Nigeria,Nigeria;"
            + "SN,221,Senegal,Sénégal;ZA,27,South Africa,Afrique du Sud;CH,41,Switzerland,Suisse;TG,228,Togo,Togo;"
            + "GB,44,United Kingdom,Royaume-Uni;US,1,United States,États-Unis").split(";");
    private String[] selected = COUNTRIES[COUNTRIES.length - 1].split(",");
    private Language language = Language.ENGLISH;
    private boolean ccpClickable = true;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCountryForNameCode(Locale.getDefault().getCountry());
        setOnClickListener(v -> {
            if (!ccpClickable) return;
            String[] names = new String[COUNTRIES.length];
            for (int i = 0; i < names.length; i++) names[i] = label(COUNTRIES[i].split(","));
            new AlertDialog.Builder(getContext()).setItems(names, (dialog, which) -> {
                selected = COUNTRIES[which].split(",");
                setText(label(selected));
            }).show();
        });
        setText(label(selected));
    }

    private String label(String[] country) {
        return country[language == Language.FRENCH ? 3 : 2] + " (" + country[0] + ") +" + country[1];
    }

    public void changeLanguage(Language language) {
        this.language = language;
        setText(label(selected));
    }

    /** An unknown code keeps the current country. */
    public void setCountryForNameCode(String nameCode) {
        for (String country : COUNTRIES) {
            if (nameCode != null && country.startsWith(nameCode.toUpperCase(Locale.US) + ",")) selected = country.split(",");
        }
        setText(label(selected));
    }

    public String getSelectedCountryNameCode() { return selected[0]; }

    public String getSelectedCountryCode() { return selected[1]; }

    /** The calling code, then the digits of a registered number field: none is registered here. */
    public String getFullNumber() { return selected[1]; }

    public void setCcpClickable(boolean ccpClickable) { this.ccpClickable = ccpClickable; }
}
