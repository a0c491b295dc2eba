/*
 * A Form holding one TextField, whose text readValue turns into an int within minValue..maxValue.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NumberInputForm extends Form {
  private TextField input;
  private int minValue;
  private int maxValue;

  NumberInputForm(String title, TextField input, int minValue, int maxValue) {
    super(title);
    this.input = input;
    this.minValue = minValue;
    this.maxValue = maxValue;
    append(input);
  }

  // Returns the entered number, or -1 if it is not a number in range.
  public final int readValue() {
    int value = 0;
    try {
      value = Integer.parseInt(this.input.getString());
    } catch (Exception e) {
       value = -1;
    }
    // Parse failures are already -1; this check turns any number outside the range into -1 as
    // well.
    if (value < this.minValue || value > this.maxValue) {
      value = -1;
    }
    return value;
  }
}
