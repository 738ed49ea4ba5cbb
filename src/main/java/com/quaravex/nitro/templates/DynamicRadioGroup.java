/*
 * Builds a radio-button selector from a content map that describes the options, a settings
 * property and layout hints. setContent reads the named settings property, or a default, to choose
 * the preselected key. It turns each option entry into a radio button tagged with its key. It then
 * lays the buttons out in one row, in one column, or across several nested RadioGroups. Style
 * setters must be called before setContent, because each button is styled as it is created. Check
 * changes reach an OnGroupCheckedChangeListener with the update-immediately flag and the property,
 * and getSelectedKey reads the chosen key back from the button tags.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.FontRes;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicRadioGroup extends RadioGroup implements DynamicView, OnGroupCheckedChangeListener {

    /**
     * Keys and values looked up in the map passed to setContent. ORIENTATION takes VERTICAL or
     * HORIZONTAL; any other value lets the screen width and the option count pick the layout.
     */
    public static final String SELECTED_ITEM = "selectedItem";
    public static final String OPTIONS_PER_COLUMN = "optionsPerColumn";
    public static final String VERTICAL = "VERTICAL";
    public static final String HORIZONTAL = "HORIZONTAL";
    /**
     * Buttons per nested group when the content gives no optionsPerColumn value.
     */
    public static final int MAX_OPTIONS_PER_LINE = 3;
    public static final String ORIENTATION = "orientation";
    public static final String OPTIONS = "options";
    public static final String SETTING_KEY = "settingKey";
    public static final String SELECTED_OPTION = "selectedOption";
    public static final String DEFAULT_OPTION = "defaultOption";
    public static final String UPDATE_IMMEDIATELY = "updateImmediately";

    /**
     * Set from the content and passed unchanged with every check change, together with
     * mUpdateProperty.
     */
    private boolean mUpdateImmediately;
    private OnGroupCheckedChangeListener mOnGroupCheckedChangeListener;
    /**
     * Settings property named by settingKey; its value preselects a button, and it stays null when
     * the lookup throws.
     */
    private Property<String> mUpdateProperty;

    /**
     * Works before or after setContent, because the check listeners read this field at each
     * change; setContent fills it with this view only while it is still null.
     */
    public void setOnGroupCheckedChangeListener(OnGroupCheckedChangeListener onGroupCheckedChangeListener){
        mOnGroupCheckedChangeListener = onGroupCheckedChangeListener;
    }
    /**
     * Every button built by setContent, in sorted option order; the layout code adds the buttons
     * from here.
     */
    private List<RadioButton> radioButtons = new ArrayList<>();

    /**
     * Color resource ids; tinting applies only when both are non-null.
     */
    private Integer selectedColor;
    private Integer unChecked;
    private Integer fontResource;
    private Integer fontSize;
    /**
     * Nested groups of the multi-line layouts, kept index-aligned with listenerList so that each
     * group's own listener can be restored.
     */
    private List<RadioGroup> radioGroups = new ArrayList<>();

    // we need to keep radio group listeners to be able to reset them
    private List<RadioGroup.OnCheckedChangeListener> listenerList = new ArrayList<>();

    public DynamicRadioGroup(Context context) {
        super(context);
    }

    public DynamicRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setContent(Object content) {
        // Non-map content is ignored and the view is left as it is.
        if(!(content instanceof  HashMap)) return;
        HashMap contentMap = (HashMap) content;

        if(contentMap.containsKey(UPDATE_IMMEDIATELY)){
            mUpdateImmediately = Utils.getBooleanValue(contentMap.get(UPDATE_IMMEDIATELY),false);
        }

        // String.valueOf turns a missing setting key into the text "null", so the lookup below
        // always gets a non-null name.
        String key = String.valueOf(contentMap.get(SETTING_KEY));

        String selectedOption = null;
        // A failed lookup is only logged; selectedOption then stays null, so the default below can
        // still apply.
        try {
            String propToLookFor = key != null ? key.trim() : null;
            mUpdateProperty = (Property<String>) Utils.getPropertyFromObject(
                    NitroApplication.getInstance().getSettingsManager(), propToLookFor);

            if(mUpdateProperty != null)
                selectedOption = mUpdateProperty.value();
        } catch (Exception e) {
            LoggerManager.error(e, "cant locate the property with name %s for the check box", key);
        }

        // The stored setting wins; the default is used only when there is no property or its value
        // is empty.
        if(TextUtils.isEmpty(selectedOption) && contentMap.containsKey(DEFAULT_OPTION)){
            selectedOption = String.valueOf(contentMap.get(DEFAULT_OPTION)); // set to default option if specified
        }
        // The chosen option is written back into the caller's map, then read again as text, so a
        // null becomes "null" and matches no ordinary key.
        contentMap.put(SELECTED_OPTION, selectedOption);
        selectedOption = String.valueOf(contentMap.get(SELECTED_OPTION));

        HashMap<String, HashMap<String, String>> options = getOptions(contentMap.get(OPTIONS));

        // TreeMap orders the option groups by their string keys, so "1", "10" and "2" come out in
        // that order, not numerically.
        TreeMap<String, HashMap<String, String>> sortedOptions = new TreeMap<>(options);

        for (HashMap<String, String> option : sortedOptions.values()) {
            // Every entry of each option group becomes one button: the entry key becomes its tag,
            // and the value becomes the name of its text.
            for (Map.Entry<String, String> entryOption : option.entrySet()) {
                radioButtons.add(createRadioButton(selectedOption, entryOption));
            }
        }

        int screenSize = getResources().getConfiguration().screenWidthDp;

        int optionsPerColumn = MAX_OPTIONS_PER_LINE;
        if(contentMap.containsKey(OPTIONS_PER_COLUMN)){
            // A value that is not an integer throws NumberFormatException here, after the buttons
            // are already built.
            optionsPerColumn = Integer.valueOf( String.valueOf(contentMap.get(OPTIONS_PER_COLUMN)));
        }
        if(VERTICAL.equals(contentMap.get(ORIENTATION))) {
            //create Vertical Layout
            setOrientation(LinearLayout.VERTICAL);
            for (RadioButton rb : radioButtons){
                addView(rb);
            }
            // The lambda reads mOnGroupCheckedChangeListener at each change, so the fallback set
            // on the next line is in place before any tap.
            setOnCheckedChangeListener((group, checkedId) -> mOnGroupCheckedChangeListener.onCheckedChanged(group,checkedId, mUpdateImmediately,mUpdateProperty));
            setOnGroupCheckChangeListener();

        }else if (HORIZONTAL.equals(contentMap.get(ORIENTATION))) {
            
            // HORIZONTAL means columns: the outer group runs horizontally, and each nested group
            // stacks up to optionsPerColumn buttons vertically.
            createRadioGroupMultipleLines(options, optionsPerColumn, true);
            setOnGroupCheckChangeListener();

        }else if(screenSize < 700 && options.size() > optionsPerColumn){   // if screen size not large and there are more than optionsPerColumn options create layout with multiple lines

            // Screens under 700 dp wide with more option groups than optionsPerColumn get rows;
            // options.size() counts option groups, not buttons. For example, 360 dp, 5
            // single-entry groups and 3 per row give rows of 3 and 2.
            createRadioGroupMultipleLines(options,optionsPerColumn, false);
            setOnGroupCheckChangeListener();

        }else{   // create Layout with a single line
            // Otherwise all buttons sit in one row directly inside this group, so RadioGroup
            // itself keeps them mutually exclusive.
            setOrientation(LinearLayout.HORIZONTAL);
            for (RadioButton rb : radioButtons){
                addView(rb);
            }
            setOnCheckedChangeListener((group, checkedId) -> mOnGroupCheckedChangeListener.onCheckedChanged(group,checkedId, mUpdateImmediately,mUpdateProperty));
            setOnGroupCheckChangeListener();
        }

    }

    private void setOnGroupCheckChangeListener() {
        if(mOnGroupCheckedChangeListener == null){
            mOnGroupCheckedChangeListener = this;
        }
    }

    /**
     * Splits radioButtons into consecutive nested RadioGroups of at most optionsPerColumn buttons
     * and adds them to this view; 7 buttons at 3 per group give groups of 3, 3 and 1. A RadioGroup
     * keeps only its direct buttons exclusive, so each nested group's listener clears the other
     * groups.
     */
    private void createRadioGroupMultipleLines(HashMap<String, HashMap<String,String>> options, int optionsPerColumn, boolean isHorizontal) {
        int index = 0;

        setOrientation(isHorizontal?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); // group the radio buttons into several radio group layouts with at most optionsPerColumn options each

        while (index < radioButtons.size() ){
            RadioGroup radioGroup = new RadioGroup(getContext());
            radioGroup.setOrientation(isHorizontal?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
            radioGroups.add(radioGroup);

            // all radio groups should have the same OnCheckedChangeListener except the childs should reset the others radio groups on selection
            RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
                // The outer listener hears every change, including the -1 sent when a group is
                // cleared, before the other groups are reset.
                if (mOnGroupCheckedChangeListener != null)
                    mOnGroupCheckedChangeListener.onCheckedChanged(group, checkedId,mUpdateImmediately, mUpdateProperty);
                if (checkedId == -1) {
                    return;
                }
                for(int i = 0; i < radioGroups.size(); i++){
                    if(radioGroups.get(i) != group){ // reset the selection of other radio groups
                        // Detaching the listener first stops clearCheck from running this lambda
                        // for that group and passing its -1 to the outer listener; the listener at
                        // the same index is then put back.
                        radioGroups.get(i).setOnCheckedChangeListener(null);
                        radioGroups.get(i).clearCheck();
                        radioGroups.get(i).setOnCheckedChangeListener(listenerList.get(i));
                    }
                }
            };
            radioGroup.setOnCheckedChangeListener(listener);
            listenerList.add(listener);

            int counter = 0;
            while (index < radioButtons.size()) {

                radioGroup.addView(radioButtons.get(index));
                index++;
                counter++;
                // counter is at least one when compared, so an optionsPerColumn of zero or less
                // never matches and every button lands in one group.
                if (counter == optionsPerColumn) {
                    break;
                }
            }
            addView(radioGroup);
        }
    }

    private RadioButton createRadioButton(String selectedOption, Map.Entry<String, String> option) {
        String key = option.getKey();
        String value = option.getValue();

        AppCompatRadioButton radioButton = (AppCompatRadioButton) LayoutInflater.from(getContext()).inflate(R.layout.dynamic_radio_button, null);
        radioButton.setText(NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(value));
        // A unique id lets the group track the checked button and lets getSelectedKey find it with
        // findViewById; the tag keeps the option key.
        radioButton.setId(View.generateViewId());
        radioButton.setTag(key);

        setButtonColor(radioButton);
        setButtonTextStyle(radioButton);
        // check if the value of current option equals to selected item's value, then set the button as checked
        if (key.equals(selectedOption)) {
            // Preselects the button whose key equals the stored or default option, compared as
            // exact strings.
            radioButton.setChecked(true);
        }
        return radioButton;
    }

    private void setButtonColor(AppCompatRadioButton radioButton) {
        // setButtonTintList needs API 21, so older devices keep the default look.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (selectedColor != null && unChecked != null) {
            // A state list uses the first entry whose states match, so a checked button gets
            // selectedColor and any other state gets unChecked, for both the circle and the text.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked}, // checked
                            new int[]{-android.R.attr.state_checked}, // unchecked
                    },
                    new int[]{
                            ContextCompat.getColor(getContext(), selectedColor),
                            ContextCompat.getColor(getContext(), unChecked)
                    }
            );

            radioButton.setButtonTintList(colorStateList);
            radioButton.setTextColor(colorStateList);
        }

        radioButton.invalidate();
    }

    private void setButtonTextStyle(AppCompatRadioButton radioButton){
        if(fontResource != null){
            radioButton.setTypeface(ResourcesCompat.getFont(getContext(), fontResource));
        }
        if(fontSize != null){
            // getDimension already returns pixels, so the size is applied in px and is not scaled
            // a second time.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(fontSize));
        }
    }

    /**
     * The unchecked color comes first, then the selected color; like the other style setters, this
     * affects only buttons built by a later setContent call.
     */
    public void setButtonColors(@ColorRes int unChecked, @ColorRes int selectedColor) {
        this.unChecked = unChecked;
        this.selectedColor = selectedColor;
    }

    public void setButtonTypeface(@FontRes int fontResource) {
        this.fontResource = fontResource;
    }

    public void setFontSize(@DimenRes int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Returns the tag of the checked button, first among direct children (row and vertical
     * layouts), then among the nested groups; returns null when nothing is checked.
     */
    public String getSelectedKey() {
        // check the buttons added directly to this group
        if (this.getCheckedRadioButtonId() != -1)
            return (String) this.findViewById(this.getCheckedRadioButtonId()).getTag();
        // check the inner radio groups
        if (radioGroups != null) {
            for (RadioGroup radioGroup : radioGroups) {
                if (radioGroup.getCheckedRadioButtonId() != -1)
                    return (String) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()).getTag();
            }
        }
        return null;
    }

    /**
     * Accepts options either as a map or as text that Utils.toMap parses into one; any other type
     * fails the cast.
     */
    private HashMap getOptions(Object options) {
        if (options instanceof String)
            return Utils.toMap(String.valueOf(options));
        return ((HashMap) options);
    }
}
