/*
 * Text field for entering a radio frequency. Edits are filtered so that only digits, a decimal
 * point or deletions get in. When focus leaves the field, the text is parsed, passed through the
 * current radio's frequency checker and rewritten as a whole number of hertz.
 */
package ntc.gui;

import javafx.scene.control.TextField;

import ntc.gui.utils.FrequencyParser;
import ntc.radio.Radio;
import ntc.radio.RadioDescriptor;

public class FrequencyTextField extends TextField {
	private final static String POINT = ".";
	
	public FrequencyTextField() {
		// normalize the entered frequency when the field loses focus
		focusedProperty()
				.addListener((observable, oldValue, newValue) -> {
					// Only focus loss triggers normalization; gaining focus (newValue true) does
					// nothing.
					if (newValue) { return; }
					
					RadioDescriptor d = Radio.getDescriptor();
					RadioDescriptor.FrequencyChecker checker = d.getFrequencyChecker();
					
					try {
						double hz = FrequencyParser.toHz(getText(), d.getFreqLow(), d.getFreqHigh());
						System.out.println(hz);
						hz = checker.check(hz);
						String f_hz = FrequencyParser.hzToFormat(FrequencyParser.HZ, (int)hz);
						setText(f_hz);
					} 
					catch (IllegalArgumentException iae) {
						// Any IllegalArgumentException, including NumberFormatException, resets
						// the field to the radio's low limit as adjusted by the checker.
						setText(Integer.toString((int)checker.check(d.getFreqLow())));
					}
				});

	}

	public static boolean isNumeric(String text) {
		return text.matches("\\d+(\\.\\d+)?");
	}
	
	/**
	 * Checks only the inserted chunk, not the field's resulting text, and start and end are not
	 * used. For example "12.5" and "." pass, while "a" and "-3" fail.
	 */
	private boolean isInputCorrect(int start, int end, String text) {
		if(text.isEmpty()) {
			return true;
		} else if(text.matches("[a-z]")) {
			return false;
		} else if(text.contentEquals(POINT)) {
			return true;
		} else if(!isNumeric(text)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void replaceSelection(String text) {
		if (isInputCorrect(0, 0, text)) {
			super.replaceSelection(text);
		}
	}

	@Override
	public void replaceText(int start, int end, String text) {
		if (isInputCorrect(start, end, text)) {
			super.replaceText(start, end, text);
		}
	}


}
