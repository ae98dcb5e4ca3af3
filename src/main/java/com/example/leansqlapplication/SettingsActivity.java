package com.example.leansqlapplication;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

public class SettingsActivity extends BaseActivity {

    // Константы для сохранения настроек
    public static final String PREFS_NAME = "AppSettings";
    public static final String THEME_KEY = "Theme";
    private static final String FONT_SIZE_KEY = "FontSize"; // Ключ для настройки размера шрифта
    private static final float DEFAULT_FONT_SIZE = 16f; // Значение по умолчанию

    private Switch themeSwitch; // Переключатель между темной и светлой темами
    private Button instructionButton; // Кнопка для инструкции
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Инициализация SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Инициализация UI-компонентов
        themeSwitch = findViewById(R.id.theme_switch);
        instructionButton = findViewById(R.id.instruction_button);

        // Загрузка текущих настроек из SharedPreferences
        loadSettings();

        // Обработчик изменения состояния переключателя темы (темная/светлая темы)
        themeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The listener is attached after loadSettings, so restoring the stored state does not
            // fire it.
            setTheme(isChecked); // Устанавливаем новую тему
            // setTheme has already stored this value, so this writes the same state a second time.
            saveThemeSetting(isChecked); // Сохраняем состояние темы в SharedPreferences
        });

        // Обработчик нажатия на кнопку инструкции
        instructionButton.setOnClickListener(v -> showInstructionDialog());
    }

    // Метод показа диалогового окна с инструкцией
    private void showInstructionDialog() {
        new AlertDialog.Builder(this) // Создание диалога
                .setTitle(R.string.instruction_title) // Заголовок
                .setMessage(R.string.instruction_message) // Сообщение
                .setPositiveButton(R.string.instruction_button, null) // Кнопка закрытия
                .show(); // Показать диалог
    }

    // Метод загрузки сохранённых настроек
    private void loadSettings() {
        // With nothing stored this is false, so the first launch uses the light theme.
        boolean isDarkTheme = sharedPreferences.getBoolean(THEME_KEY, false); // Получаем состояние темы
        themeSwitch.setChecked(isDarkTheme); // Устанавливаем состояние переключателя
        setTheme(isDarkTheme); // Устанавливаем соответствующую тему

        // Чтение сохранённого размера шрифта (значение пока не используется)
        sharedPreferences.getFloat(FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
    }

    // Метод сохранения состояния темы
    private void saveThemeSetting(boolean isDarkTheme) {
        SharedPreferences.Editor editor = sharedPreferences.edit(); // Получаем редактор SharedPreferences
        editor.putBoolean(THEME_KEY, isDarkTheme); // Сохраняем состояние (true — темная тема)
        editor.apply(); // Применяем изменения
    }

    // Метод установки темы приложения
    private void setTheme(boolean isDarkTheme) {
        saveThemeSetting(isDarkTheme); // Сохраняем переданное состояние
        // AppCompat may recreate running activities when this mode changes.
        AppCompatDelegate.setDefaultNightMode(isDarkTheme ?
                AppCompatDelegate.MODE_NIGHT_YES : // Темная тема
                AppCompatDelegate.MODE_NIGHT_NO // Светлая тема
        );
        // setChecked notifies the listener only when the state changes, so passing the value the
        // switch already holds does not loop back here.
        themeSwitch.setChecked(isDarkTheme);
    }

    /**
     * Only a finishing stop reapplies the mode from the switch; the preference is not written
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Устанавливаем тему приложения при выходе
        if (isFinishing()) { // Проверяем, завершается ли Activity
            // Меняем тему в зависимости от состояния переключателя
            AppCompatDelegate.setDefaultNightMode(themeSwitch.isChecked() ?
                    AppCompatDelegate.MODE_NIGHT_YES :
                    AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
