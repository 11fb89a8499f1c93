package com.rennevo.privara.utils;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Класс для создания "RadioButton" на основе ToggleButtons.
 */
public class ToggleButtonsGroup implements OnCheckedChangeListener {

	/**
	 * Сохранение ссылки на оригинальный Listener.
	 */
	private OnCheckedChangeListener mListenet = null;
	
	/**
	 * Ссылка на группу кнопок (ToggleButtons)
	 */
	private ArrayList<ToggleButton> mButtons = new ArrayList<ToggleButton>();

	/**
	 * Only one listener is kept; a later call replaces the earlier one. It is told of user checks
	 * and of unchecks that leave another button checked.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListenet = listener;
	}
	
	/**
	 * Добавление кнопки в группу
	 * @param b
	 */
	public void addButton(ToggleButton b) {
		// The group takes over each button's own listener, so any listener set on the button
		// before this call is replaced.
		b.setOnCheckedChangeListener(this);
		mButtons.add(b);
	}

	/**
	 * Получение текущей нажатой кнопки.
	 * @return null - не одна из кнопок не нажата.
	 */
	public ToggleButton getSelectedButton() {
		for (ToggleButton btn : mButtons) {
			if (btn.isChecked()) {
				return btn;
			}
		}
		return null;
	}
	
	/**
	 * Установка текущей нажатой кнопки.
	 */
	public void setSelectedButton(ToggleButton btn) {
		for (ToggleButton b : mButtons) {
			// Buttons are matched by view id, so buttons sharing an id are all checked together.
			if (b.getId() == btn.getId()) {
				b.setChecked(true);
			} else {
				b.setChecked(false);
			}
		}
	}
	
	/**
	 * Событие нажатия радиокнопок. Если нажата новая кнопка, то остальные отжимаются.
	 * Если отжимается кнопка и больше ни одна другая не нажата, то кнопка не отжимается.
	 * В результате одна из кнопок всегда остаётся нажатой.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Checking one button unchecks the others. Each of those unchecks re-enters this method
		// with isChecked false, and they are forwarded because the new button is already checked.
		if (isChecked) {
			uncheckOtherButtons(button.getId());
			if (mListenet != null) {mListenet.onCheckedChanged(button, isChecked); }
		} else {
			// An uncheck that would leave nothing checked is undone, so once any button is checked
			// one always stays checked. The listener is not told of that uncheck.
			if (!anyButtonChecked()) {
				button.setChecked(true);
			} else {
				if (mListenet != null) {mListenet.onCheckedChanged(button, isChecked); }
			}
		}
	}

	/**
	 * Проверка на то, что хотя бы одна кнопка нажата.
	 */
	private boolean anyButtonChecked() {
		for (ToggleButton btn : mButtons) {
			if (btn.isChecked()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Уберает нажатые состояния из всех кнопок, кроме заданной.
	 * @param selectedButtonId id кнопки, состояние которой нужно оставить прежним.
	 */
	private void uncheckOtherButtons(int selectedButtonId) {
		for (ToggleButton btn : mButtons) {
			if (btn.getId() != selectedButtonId) {
				btn.setChecked(false);
			}
		}
	}

}
