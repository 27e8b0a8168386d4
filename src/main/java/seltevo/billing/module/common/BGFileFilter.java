/*
 * A Swing file chooser filter that accepts every directory, and a file only if its lower-cased
 * name ends with one of the "|"-separated suffixes in ext.
 */
package seltevo.billing.module.common;

import java.io.File;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

public class BGFileFilter extends FileFilter
{
  private String ext = null;
  private String descr = null;

  public BGFileFilter(String pExt, String pDescr)
  {
    ext = pExt;
    descr = pDescr;
  }

  public boolean accept(File file)
  {
    if (file == null)
    {
      return false;
    }

    if (file.isDirectory())
    {
      return true;
    }

    // Example: ext ".csv|.txt" accepts "Report.CSV" because only the file name is lower-cased. A
    // suffix written in upper case never matches, and a suffix "csv" without a dot also accepts
    // "mycsv". A null ext accepts directories only.
    if(file.isFile() && ext != null){
      String fileName = file.getName().toLowerCase();
      StringTokenizer st = new StringTokenizer(ext, "|");
      while(st.hasMoreTokens()){
        String curentExt = st.nextToken();
        if(fileName.endsWith(curentExt)){
          return true;
        }
      }
    }

    return false;
  }

  public String getDescription()
  {
    // A null description becomes an empty string.
    return descr == null ? "" : descr;
  }
}
