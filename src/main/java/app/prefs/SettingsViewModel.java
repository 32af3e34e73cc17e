/*
 * Reads and writes the app's settings in a SharedPreferences instance: plain getters return a
 * stored value or a fixed default, and saveSettings copies a whole settings form in one edit. It
 * also keeps the ordered list of medical steps. defaultMedSteps defines five steps; the first two
 * always run, and the other three are saved as one comma-joined string that records the order and
 * enabled flag the user chose. getEnabledMedSteps builds the run order from both parts, and
 * navigateToNextStep uses that order to move from one step screen to the next, or to the finish
 * screen. No state is held besides the preferences, so every read goes back to them.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.lifecycle.ViewModel;

import app.bluetooth.UsbScaleReader;
import app.model.MedStep;
import app.res.DrawableIds;
import app.ui.binding.SettingsFormBinding;

import androidx.navigation.NavController;

import com.google.android.material.textfield.TextInputLayout;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class SettingsViewModel extends ViewModel {
    private final SharedPreferences prefs;

    public SettingsViewModel(SharedPreferences sp) {
        this.prefs = sp;
    }

    /**
     * Rebuilds the configurable steps from the saved string. Each step's id comes from the default
     * step with the same name, so the saved text only decides the order and the enabled flags.
     */
    private final List<MedStep> readMedSteps() {
        List defaults = defaultMedSteps();
        // For the five defaults, mapCapacity gives 7, which is then raised to the minimum of 16.
        int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(defaults, 10)), 16);
        LinkedHashMap defaultsByName = new LinkedHashMap(capacity);
        for (Object obj : defaults) {
            defaultsByName.put(((MedStep) obj).getName(), obj);
        }
        // Null means the steps have never been saved, and the code falls through to the defaults
        // below.
        String saved = this.prefs.getString("med_steps_fragments", null);
        if (saved != null) {
            List entries = StringsKt.split(saved, new String[]{","}, false, 0);
            if (entries != null) {
                ArrayList steps = new ArrayList(CollectionsKt.collectionSizeOrDefault(entries, 10));
                Iterator it = entries.iterator();
                while (it.hasNext()) {
                    // Each saved entry holds the step name at index 1 and its enabled flag at index 2.
                    List parts = StringsKt.split((String) it.next(), new String[]{":"}, false, 0);
                    MedStep medStep = (MedStep) defaultsByName.get(parts.get(1));
                    // A saved name with no default step (e.g. one renamed since) has no id and is
                    // left out.
                    if (medStep == null) continue;
                    // The name and flag come from the saved entry. parseBoolean gives true only
                    // for "true" in any letter case, so any other text disables the step.
                    steps.add(new MedStep(medStep.getId(), (String) parts.get(1), Boolean.parseBoolean((String) parts.get(2))));
                }
                // The saved order is kept, so this list is in the user's chosen run order.
                return steps;
            }
        }
        // Nothing saved yet: all default steps after the first two.
        return CollectionsKt.slice(defaultMedSteps(), RangesKt.until(2, defaultMedSteps().size()));
    }

    /**
     * Each step is written with its own toString, and -1 means no truncation. readMedSteps can
     * only read the result back if that text splits on ":" with the name at index 1 and the flag
     * at index 2.
     */
    private final void saveMedSteps(List<MedStep> list) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("med_steps_fragments", CollectionsKt.joinToString(list, ",", "", "", -1, "...", null)).apply();
    }

    public final boolean isSaveToGallery() {
        return this.prefs.getBoolean("save_to_gallery_switch", false);
    }

    public final String getSkudUri() {
        return String.valueOf(this.prefs.getString("skud_uri", ""));
    }

    public final float getSleepTime() {
        // Stored as a long by saveSettings and widened to float on return; the default is 5.
        return this.prefs.getLong("sleep_time", 5L);
    }

    public final List<String> getTelegramChatIds() {
        // An empty setting splits into a list holding one empty string, not into an empty list.
        return StringsKt.split(String.valueOf(this.prefs.getString("telegram_chat_id", "")), new String[]{","}, false, 0);
    }

    public final boolean isTelegramLocationEnabled() {
        return this.prefs.getBoolean("telegram_location_switch", false);
    }

    public final boolean isTelegramEnabled() {
        return this.prefs.getBoolean("telegram_switch", false);
    }

    /**
     * Returns the same value as isTelegramEnabled.
     */
    public final boolean getTelegramEnabled() {
        return isTelegramEnabled();
    }

    public final String getTesterMac() {
        return String.valueOf(this.prefs.getString("tester_mac", ""));
    }

    public final boolean isVerticalMirror() {
        return this.prefs.getBoolean("vertical_mirror_switch", false);
    }

    /**
     * Every control is written into one editor, and the single apply at the end stores them in
     * memory together and writes them to disk in the background.
     */
    public final void saveSettings(SettingsFormBinding binding) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean("telegram_switch", binding.materialSwitch11.isChecked());
        editor.putBoolean("telegram_location_switch", binding.materialSwitch10.isChecked());
        editor.putBoolean("save_to_gallery_switch", binding.materialSwitch9.isChecked());
        editor.putBoolean("few_photos_switch", binding.materialSwitch5.isChecked());
        editor.putBoolean("card_auth_switch", binding.materialSwitch4.isChecked());
        editor.putBoolean("recognition_switch", binding.materialSwitch8.isChecked());
        editor.putBoolean("no_auth_switch", binding.materialSwitch7.isChecked());
        editor.putBoolean("excess_check", binding.checkBox.isChecked());
        editor.putBoolean("auto_sync", binding.materialSwitch2.isChecked());
        editor.putBoolean("auto_skud_resend", binding.materialSwitch1.isChecked());
        editor.putBoolean("auto_telegram_resend", binding.materialSwitch3.isChecked());
        editor.putBoolean("vertical_mirror_switch", binding.materialSwitch12.isChecked());
        editor.putBoolean("hide_status_bars_switch", binding.materialSwitch6.isChecked());
        editor.putString("skud_uri", StringsKt.trim(String.valueOf(binding.inputEditText4.getText())).toString());
        editor.putString("tester_mac", StringsKt.trim(String.valueOf(binding.inputEditText5.getText())).toString());
        editor.putString("addit_info", StringsKt.trim(String.valueOf(binding.inputEditText1.getText())).toString());
        // The slider value is divided by 10 before it is stored, so a slider at 4 stores 0.4,
        // which matches the default in getMarkSize.
        editor.putFloat("mark_size", binding.slider3.getValue() / 10);
        // The float slider values here are cut down to whole longs, so 15.7 becomes 15; the
        // matching getters read them back with getLong.
        editor.putLong("block_ent_time", (long) binding.slider1.getValue());
        editor.putLong("sleep_time", (long) binding.slider6.getValue());
        editor.putFloat("face_dist", binding.slider2.getValue());
        editor.putLong("page_count", (long) binding.slider4.getValue());
        editor.putFloat("reset_time", binding.slider5.getValue());
        editor.apply();
    }

    /**
     * Empty text stores the default of 85. Values outside 0 to 100, such as 120 or -5, also become
     * 85, while 0 and 100 are kept. Text that is not a number makes parseFloat throw
     * NumberFormatException.
     */
    public final void setApiScore(String apiScoreText) {
        float score = apiScoreText.length() > 0 ? Float.parseFloat(apiScoreText) : 85.0f;
        if (score > 100.0f || score < 0.0f) {
            score = 85.0f;
        }
        this.prefs.edit().putFloat("api_score", score).apply();
    }

    /**
     * Empty text or a negative number such as -1 stores 0.15. Zero and any positive value are
     * stored as given, with no upper bound.
     */
    public final void setExcessValue(String excessValueText) {
        float value = 0.15f;
        float parsed = excessValueText.length() > 0 ? Float.parseFloat(excessValueText) : 0.15f;
        if (!(parsed < 0.0f)) {
            value = parsed;
        }
        this.prefs.edit().putFloat("excess_value", value).apply();
    }

    /**
     * Keeps only fields whose EditText exists and holds text, trims each one, and stores them in
     * field order joined by commas. For example, " 123 ", an empty field and "456" give "123,456".
     * A field of only spaces passes the length check and stores an empty id.
     */
    public final void setTelegramChatIds(List<? extends TextInputLayout> chatIdEditTexts) {
        Collection chatIds = new ArrayList();
        Iterator it = chatIdEditTexts.iterator();
        while (it.hasNext()) {
            TextInputLayout textInputLayout = (TextInputLayout) it.next();
            EditText editText = textInputLayout.getEditText();
            boolean hasText = false;
            if (editText != null) {
                CharSequence text = editText.getText();
                if (text != null && text.length() > 0) {
                    hasText = true;
                }
            }
            if (hasText) {
                EditText chatIdEditText = textInputLayout.getEditText();
                String chatId = String.valueOf(chatIdEditText != null ? chatIdEditText.getText() : null);
                chatIds.add(StringsKt.trim(chatId).toString());
            }
        }
        this.prefs.edit().putString("telegram_chat_id", CollectionsKt.joinToString(chatIds, ",", "", "", -1, "...", IdentityTransform.INSTANCE)).apply();
    }

    public final void updateTelegramChatIds(List<? extends TextInputLayout> chatIdEditTexts) {
        setTelegramChatIds(chatIdEditTexts);
    }

    public final List<MedStep> getMedSteps() {
        // Parses the preferences again on each call, so it reflects the latest save.
        return readMedSteps();
    }

    public final List<MedStep> currentItems() {
        // Returns the same list as getMedSteps.
        return getMedSteps();
    }

    public final boolean isNoAuth() {
        return this.prefs.getBoolean("no_auth_switch", false);
    }

    public final boolean isRecognition() {
        return this.prefs.getBoolean("recognition_switch", false);
    }

    public final boolean isCardAuth() {
        return this.prefs.getBoolean("card_auth_switch", false);
    }

    public final boolean isFewPhotos() {
        return this.prefs.getBoolean("few_photos_switch", false);
    }

    public final boolean isHideStatusBars() {
        return this.prefs.getBoolean("hide_status_bars_switch", false);
    }

    public final float getBlockEntTime() {
        // Stored as a long and returned as a float; the default is 15.
        return this.prefs.getLong("block_ent_time", 15L);
    }

    public final float getMarkSize() {
        return this.prefs.getFloat("mark_size", 0.4f);
    }

    public final float getFaceDist() {
        return this.prefs.getFloat("face_dist", 0.3f);
    }

    public final float getPageCount() {
        // Stored as a long and returned as a float; the default is 30.
        return this.prefs.getLong("page_count", 30L);
    }

    public final float getResetTime() {
        return this.prefs.getFloat("reset_time", 10.0f);
    }

    public final float getApiScore() {
        return this.prefs.getFloat("api_score", 85.0f);
    }

    public final String getExcessValue() {
        // The value is returned as text, so the default gives "0.15".
        return String.valueOf(this.prefs.getFloat("excess_value", 0.15f));
    }

    public final boolean isExcessCheck() {
        return this.prefs.getBoolean("excess_check", false);
    }

    public final boolean isAutoSync() {
        return this.prefs.getBoolean("auto_sync", false);
    }

    public final boolean isAutoSkudResend() {
        return this.prefs.getBoolean("auto_skud_resend", false);
    }

    public final boolean isAutoTelegramResend() {
        return this.prefs.getBoolean("auto_telegram_resend", false);
    }

    /**
     * The index counts within the configurable steps from getMedSteps, not within the enabled run
     * order. An index out of range changes nothing and saves nothing.
     */
    public final void setMedStepEnabled(int index, boolean enabled) {
        List<MedStep> mutableList = CollectionsKt.toMutableList(getMedSteps());
        if (index >= 0 && index < mutableList.size()) {
            MedStep medStep = mutableList.get(index);
            mutableList.set(index, new MedStep(medStep.getId(), medStep.getName(), enabled));
            saveMedSteps(mutableList);
        }
    }

    public final void swapMedSteps(int from, int to) {
        List<MedStep> mutableList = CollectionsKt.toMutableList(getMedSteps());
        // Collections.swap throws IndexOutOfBoundsException if either index is out of range, and
        // in that case nothing is saved.
        Collections.swap(mutableList, from, to);
        saveMedSteps(mutableList);
    }

    /**
     * Finds the position of stepId in the enabled run order and opens the step after it. With run
     * order auth, question, thermometer, tonometer, a stepId of thermometer gives index 2, so the
     * tonometer at index 3 opens next. The tonometer gives 4, which equals the size, so the finish
     * screen opens. An id that is not found gives -1, so the first step opens.
     */
    public final void navigateToNextStep(NavController navController, int stepId) {
        Iterator<MedStep> it = getEnabledMedSteps().iterator();
        int index = 0;
        while (true) {
            if (!it.hasNext()) {
                index = -1;
                break;
            } else if (it.next().getId() == stepId) {
                break;
            } else {
                index++;
            }
        }
        int nextIndex = index + 1;
        if (nextIndex != getEnabledMedSteps().size()) {
            // Posts an empty string to the shared data of UsbScaleReader before the next step
            // opens; postValue delivers it on the main thread later.
            UsbScaleReader.Companion.getSharedData().postValue("");
            // Pops back to the steps root but keeps that root, so step screens do not stack up on
            // the back stack.
            navController.popBackStack(DrawableIds.medStepsRootFragment, false);
            navController.navigate(getEnabledMedSteps().get(nextIndex).getId());
            return;
        }
        navController.popBackStack(DrawableIds.medStepsRootFragment, false);
        navController.navigate(DrawableIds.finishFragment);
    }

    public final List<MedStep> getEnabledMedSteps() {
        // The first two default steps always run, followed by the enabled saved steps.
        List fixedSteps = CollectionsKt.slice(defaultMedSteps(), new IntRange(0, 1));
        Iterable medSteps = getMedSteps();
        Collection enabledSteps = new ArrayList();
        for (Object next : medSteps) {
            if (((MedStep) next).isEnabled()) {
                enabledSteps.add(next);
            }
        }
        // Returns a new list. For example, with the thermometer disabled, the run order is auth
        // and question, then the alcotest and tonometer in their saved order.
        return CollectionsKt.plus(fixedSteps, enabledSteps);
    }

    public final String getLanguage() {
        return String.valueOf(this.prefs.getString("language", "ru"));
    }

    public final String getAdditInfo() {
        return String.valueOf(this.prefs.getString("addit_info", ""));
    }

    /**
     * Builds a new list on each call. Its order decides which two steps always run first and which
     * three can be configured.
     */
    public final List<MedStep> defaultMedSteps() {
        return CollectionsKt.listOf(new MedStep[]{new MedStep(DrawableIds.authFragment, "Авторизация", true), new MedStep(DrawableIds.questionFragment, "Вопрос", true), new MedStep(DrawableIds.thermometerFragment, "Термометр", true), new MedStep(DrawableIds.alcotestFragment, "Алкотестирование", true), new MedStep(DrawableIds.tonometerFragment, "Тонометр", true)});
    }
}
