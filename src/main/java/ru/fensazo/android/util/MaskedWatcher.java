package ru.fensazo.android.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.ParseException;
import java.util.regex.Pattern;

import ru.fensazo.android.fragment.LoginFragment;

public class MaskedWatcher implements TextWatcher {
  private String mask;
  String lastValue = "";
  String textBefore = "";

  public MaskedWatcher(String mask) {
    this.mask = mask;
  }

  @Override
  public void afterTextChanged(Editable s) {
    MaskedFormatter formatter;
    boolean cut = false;
    String str = s.toString();
    if (str.equals(lastValue))
      return;
    try {
      String digits = mask;
      formatter = new MaskedFormatter(digits);
      formatter.setValueContainsLiteralCharacters(false);
      MaskedFormatter MF = formatter;
      char placeholder = '\u0001';
      formatter.setPlaceholderCharacter(placeholder);
      digits = MF.valueToString(str);
      int invokedValue1 = digits.indexOf((int)placeholder);
      try {
        digits = digits.substring(0, invokedValue1);
        if (digits.charAt(digits.length() - 1) == mask.charAt(digits.length() - 1))
          digits = digits.substring(0, digits.length()-1);
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int i = 0; i < digits.length(); i++) {
        char c = digits.charAt(i);
        char m = mask.charAt(i);
        if(m == '#' && !Character.isDigit(c)) {
          cut = true;
        }
        if ((m != '#') && (m != c)) {
          cut = true;
        }
      }
      lastValue = digits;
      if (!digits.startsWith(LoginFragment.prefix)) {
        // make the text start with the login prefix, dropping a partial or misplaced one
        String subs = LoginFragment.prefix.substring(0, LoginFragment.prefix.length() - 1);
        if (digits.startsWith(subs))
          digits = digits.replaceAll(Pattern.quote(subs), "");
        else {
          digits = digits.replaceAll(Pattern.quote(LoginFragment.prefix), "");
        }
        digits = LoginFragment.prefix + digits;
      }
      if (!s.toString().equals(digits)) {
        int length = s.length();
        if (cut) {
          digits = textBefore;
        }
        s.replace(0, length, digits);
      }
    } catch (ParseException pe) {
      String digits = removeCharAt(str, pe.getErrorOffset());
      s.replace(0, s.length(), digits);
    }

  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    textBefore = s.toString();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public static String removeCharAt(String s, int pos) {
    StringBuffer buf = new StringBuffer(s.length() - 1);
    buf.append(s.substring(0, pos)).append(s.substring(pos + 1));
    return buf.toString();
  }
}
