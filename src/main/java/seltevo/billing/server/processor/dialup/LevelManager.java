/*
 * Keeps a table of per-contract levels in a static map, loaded once from the file ./levels when
 * the class is initialised. updateLevels parses text made of lines of the form "id<TAB>level",
 * swaps in a new map, and can write the raw text back to the same file. getLevel answers 0 for any
 * contract with no positive level.
 */
package seltevo.billing.server.processor.dialup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class LevelManager {
    private static final Logger log = Logger.getLogger(LevelManager.class);

    private static final String LEVELS_FILE_NAME = "./levels";

    /**
     * Never changed in place: updateLevels builds a fresh map and swaps it in, so a reader sees
     * either the whole old table or the whole new one.
     */
    private static Map<Integer, Integer> levels = new HashMap<>();

    static {
        try {
            File file = new File(LEVELS_FILE_NAME);
            // A missing file is not an error; the table stays empty and every level is 0.
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte data[] = Utils.readByBlock(fis);
                fis.close();
                updateLevels(new String(data, "ISO8859-1"), false);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static int getLevel(int cid) {
        Integer result = levels.get(cid);
        return (result != null ? result : 0);
    }

    public static void updateLevels(String values, boolean save) {
        Map<Integer, Integer> newLevels = new HashMap<>();

        StringTokenizer st = new StringTokenizer(values, "\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int pos = token.indexOf('\t');
            // pos > 0 rejects lines with no tab or an empty id. For example, "15\t2" maps 15 to 2,
            // while "15\t0" and "\t2" are skipped.
            if (pos > 0) {
                int cid = Utils.parseInt(token.substring(0, pos));
                int level = Utils.parseInt(token.substring(pos + 1));

                if (cid > 0 && level > 0) {
                    newLevels.put(cid, level);
                }


            }
        }

        levels = newLevels;

        if (save) {
            try {
                FileOutputStream fos = new FileOutputStream(LEVELS_FILE_NAME);
                // The raw input text is saved, including any lines that were skipped, so the next
                // load parses the same text again.
                fos.write(values.getBytes("ISO8859-1"));
                fos.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
