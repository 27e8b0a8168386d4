/*
 * Case-insensitive type-ahead for a combo box. Typed characters build a search pattern, and the
 * first item whose text contains that pattern is chosen, searching from the current item and
 * wrapping around. The pattern is kept between keystrokes: Escape clears it and Backspace shortens
 * it. findNext reuses the same pattern to step to the next or previous match without wrapping.
 */
package seltevo.billing.module.common;

import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class BGKeySelectionManager implements JComboBox.KeySelectionManager
{
  private String pattern= null;

  @Override
  public int selectionForKey(char ch, ComboBoxModel model) {
    // Stays 0 when nothing is selected or the selected object is not found by identity in the
    // model, so the search then starts at the first item.
    int currentSelection= 0;

    Object selectedItem= model.getSelectedItem();
    if (selectedItem != null) {
        int c= model.getSize();
      for(int i= 0; i < c; i++) {
        if (selectedItem == model.getElementAt(i)) {
          currentSelection= i;
          break;
        }
      }
    }

    if (ch == KeyEvent.VK_ESCAPE) {
      pattern= null;
      return -1;
    } else if (!Character.isDefined(ch)) return -1;
    else if (ch == KeyEvent.VK_BACK_SPACE) {
      if (pattern != null && pattern.length() > 1) pattern= pattern.substring(0,pattern.length() - 1);
      else if (pattern != null && pattern.length() == 1) {
        // Deleting the last character drops the pattern, so the next key starts a new one.
        pattern= null;
        return -1;
      }
      else return -1;
    } else if (pattern == null) pattern= "" + ch;
    else pattern+= ch;
    pattern= pattern.toLowerCase();

    return find(model,currentSelection);
  }

  public final int find(ComboBoxModel model, int currentSelection) {
    String v;
    Object elem;
    int c= model.getSize();

    // Starting at the current item itself keeps the selection while a longer pattern still
    // matches, e.g. pattern "ab" with current item "Abc" at index 1 returns 1. Items with empty
    // text never match.
    for(int i= currentSelection; i < c; i++) {
      if ((elem= model.getElementAt(i)) != null && elem.toString() != null) {
        v= elem.toString().toLowerCase();
        if (v.length() > 0 && v.indexOf(pattern) >= 0) return i;
      }
    }
    // Wraps to the top and stops at the starting item.
    for(int i= 0; i <= currentSelection; i++) {
      if ((elem= model.getElementAt(i)) != null && elem.toString() != null) {
        v= elem.toString().toLowerCase();
        if (v.length() > 0 && v.indexOf(pattern) >= 0) return i;
      }
    }
    return -1;
  }

  public final int findNext(ComboBoxModel model, boolean down) {
    String v;
    Object elem;
    // With no selection, the downward search starts at index 0 and the upward search finds
    // nothing.
    int currentSelection= -1;

    Object selectedItem= model.getSelectedItem();
    if (selectedItem != null) {
        int c= model.getSize();
      for(int i= 0; i < c; i++) {
        if (selectedItem == model.getElementAt(i)) {
          currentSelection= i;
          break;
        }
      }
    }

    if (down) {
      currentSelection++;
      int c= model.getSize();
      for(int i= currentSelection; i < c; i++) {
        if ((elem= model.getElementAt(i)) != null && elem.toString() != null) {
          v= elem.toString().toLowerCase();
          if (v.length() > 0 && v.indexOf(pattern) >= 0) return i;
        }
      }
    } else {
      currentSelection--;
      for(int i= currentSelection; i >= 0; i--) {
        if ((elem= model.getElementAt(i)) != null && elem.toString() != null) {
          v= elem.toString().toLowerCase();
          if (v.length() > 0 && v.indexOf(pattern) >= 0) return i;
        }
      }
    }
    return -1;
  }

  public String getPattern() {
    return pattern;
  }

}
