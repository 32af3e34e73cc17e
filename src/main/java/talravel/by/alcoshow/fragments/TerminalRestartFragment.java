/*
 * Edits a weekly restart schedule kept in the private settings preferences, made of seven weekday
 * check boxes and a time field. onCreateView inflates the layout and loads the preferences.
 * onViewCreated rebuilds the check-box list in Monday-to-Sunday order, ticks the stored days and
 * shows the stored time. onStop writes the current selection back. A box's position in checkBoxes
 * is what maps it to a day number, so loading and saving both depend on that order. Tapping the
 * time field opens a 24-hour clock picker, and the confirmed value is written into the field.
 */
package talravel.by.alcoshow.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.android.material.transition.MaterialFadeThrough;

import app.res.ThemeIds;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.ui.binding.FilterOptionsBinding;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TerminalRestartFragment extends Fragment {
    /**
     * Set in onCreateView and read in onViewCreated and onStop.
     */
    private @Nullable SharedPreferences preferences;
    private @Nullable FilterOptionsBinding binding;

    /**
     * Filled in onViewCreated with index 0 as Monday through index 6 as Sunday; the day number is
     * index + 1.
     */
    private final List<CheckBox> checkBoxes = new ArrayList<>();


    // Consumes every touch so the field opens the time picker instead of editing text
    private static boolean handleTouch(MaterialTimePicker picker, TerminalRestartFragment fragment, View view, MotionEvent event) {
        // Only the initial press opens the picker; move and up events reach the true return
        // without doing anything.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            picker.show(fragment.requireActivity().getSupportFragmentManager(), "TIME_PICKER");
            // Runs when the user confirms in the picker, copying the chosen time into the field.
            picker.addOnPositiveButtonClickListener(view1 -> {
                TerminalRestartFragment.setTimeText(picker, fragment, view1);
            });
        }
        return true;
    }

    private static void setTimeText(MaterialTimePicker picker, TerminalRestartFragment fragment, View view) {
        // Zero-pads both parts to two digits, so hour 7 and minute 5 become "07:05", the same
        // shape as the stored default "00:00".
        String formattedTime = String.format("%02d:%02d", picker.getHour(), picker.getMinute());

        FilterOptionsBinding safeBinding1 = fragment.binding;
        if (safeBinding1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        safeBinding1.editText.setText(formattedTime);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Fade-through is the transition used when this fragment enters.
        setEnterTransition(new MaterialFadeThrough());

        final FilterOptionsBinding binding = FilterOptionsBinding.inflate(inflater, container, false);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(...)");
        this.binding = binding;

        // Preferences are set here so that onViewCreated, which runs afterwards, can read them.
        final SharedPreferences preferences = requireContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(preferences, "getSharedPreferences(...)");
        this.preferences = preferences;

        FilterOptionsBinding safeBinding1 = binding;
        if (safeBinding1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        final ConstraintLayout root = safeBinding1.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
        return root;
    }

    // Saves the checked weekdays (1 = Monday, "0" when none) and the restart time
    @Override
    public void onStop() {
        super.onStop();

        List<CheckBox> checkedBoxes = new ArrayList<>();
        for (CheckBox box : this.checkBoxes) {
            if (box.isChecked()) {
                checkedBoxes.add(box);
            }
        }
        Collection<Integer> dayNumbers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(checkedBoxes, 10));
        for (CheckBox box : checkedBoxes) {
            // Each checked box becomes its position plus one; with Tuesday and Friday checked
            // (indexes 1 and 4) this gives [2, 5].
            dayNumbers.add(checkBoxes.indexOf(box) + 1);
        }
        // Joined with commas and no prefix, suffix or limit (-1), so every day appears, e.g.
        // "2,5".
        String sdays = CollectionsKt.joinToString(dayNumbers, ",", "", "", -1, "...", null);
        FilterOptionsBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        // The time is saved as typed, apart from trimmed surrounding whitespace; no format check
        // happens here.
        String stime = StringsKt.trim(String.valueOf(binding.editText.getText())).toString();

        if (sdays.isEmpty()) {
            sdays = "0";
        }

        SharedPreferences sp = this.preferences;
        if (sp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
        }

        // Each key is written with its own apply call, which queues the write to disk without
        // blocking onStop.
        sp.edit().putString("restart_days", sdays).apply();

        sp = this.preferences;
        if (sp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
        }

        sp.edit().putString("restart_time", stime).apply();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences preferences = this.preferences;

        if (preferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
        }

        // Splits the stored list on commas; the default "0" yields the single entry "0".
        List<String> days = StringsKt.split(String.valueOf(preferences.getString("restart_days", "0")), new String[]{","}, false, 0);
        SharedPreferences sp = this.preferences;
        if (sp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
        }

        String time = String.valueOf(sp.getString("restart_time", "00:00"));

        List<CheckBox> checkboxList = checkBoxes;
        // Clearing first matters because onViewCreated runs again each time the view is recreated.
        // Without it the list would grow past seven boxes and the index-to-day mapping would
        // break.
        checkboxList.clear();

        FilterOptionsBinding binding1 = this.binding;
        if (binding1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox monCheck = binding1.monCheck;
        Intrinsics.checkNotNullExpressionValue(monCheck, "monCheck");
        checkboxList.add(monCheck);

        FilterOptionsBinding binding2 = this.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox tueCheck = binding2.tueCheck;
        Intrinsics.checkNotNullExpressionValue(tueCheck, "tueCheck");
        checkboxList.add(tueCheck);

        FilterOptionsBinding binding3 = this.binding;
        if (binding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox wedCheck = binding3.wedCheck;
        Intrinsics.checkNotNullExpressionValue(wedCheck, "wedCheck");
        checkboxList.add(wedCheck);

        FilterOptionsBinding binding = this.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox thuCheck = binding.thuCheck;
        Intrinsics.checkNotNullExpressionValue(thuCheck, "thuCheck");
        checkboxList.add(thuCheck);

        FilterOptionsBinding binding7 = this.binding;
        if (binding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox friCheck = binding7.friCheck;
        Intrinsics.checkNotNullExpressionValue(friCheck, "friCheck");
        checkboxList.add(friCheck);

        FilterOptionsBinding binding6 = this.binding;
        if (binding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox satCheck = binding6.satCheck;
        Intrinsics.checkNotNullExpressionValue(satCheck, "satCheck");
        checkboxList.add(satCheck);

        FilterOptionsBinding binding5 = this.binding;
        if (binding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        MaterialCheckBox sunCheck = binding5.sunCheck;
        Intrinsics.checkNotNullExpressionValue(sunCheck, "sunCheck");
        checkboxList.add(sunCheck);

        for (String day : days) {
            // Each entry must be an integer from 0 to 7. "0" gives index -1 and is skipped, and
            // "3" ticks Wednesday at index 2. Non-numeric text makes parseInt throw
            // NumberFormatException, and a value above 7 would throw IndexOutOfBoundsException on
            // the seven-box list.
            int index = Integer.parseInt(day) - 1;
            if (index >= 0) {
                this.checkBoxes.get(index).setChecked(true);
            }
        }

        FilterOptionsBinding binding8 = this.binding;
        if (binding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        binding8.editText.setText(time);
        // The picker uses 24-hour format with clock-face input and starts at the current hour and
        // minute at the time it is built.
        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
        builder.setTimeFormat(TimeFormat.CLOCK_24H);
        builder.setHour(LocalTime.now().getHour());
        builder.setMinute(LocalTime.now().getMinute());
        builder.setTitleText("Выберите время");
        builder.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK);
        builder.setTheme(ThemeIds.DEFAULT_THEME);
        // One picker instance is built per view and reused for every tap on the field.
        final MaterialTimePicker picker = builder.build();
        Intrinsics.checkNotNullExpressionValue(picker, "build(...)");

        FilterOptionsBinding binding9 = this.binding;
        if (binding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        View.OnTouchListener onTouchListener = (view1, event) -> {
            return handleTouch(picker, this, view1, event);
        };

        // This touch listener replaces normal text editing on the field; see handleTouch.
        binding9.editText.setOnTouchListener(onTouchListener);
    }
}
